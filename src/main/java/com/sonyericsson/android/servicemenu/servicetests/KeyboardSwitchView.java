/*
 * Shows the last two keys pressed in a hardware key test. Each key-down that reaches the view
 * before the input method is first announced to the handler given through SetHandler. It is then
 * mapped to a label: listed key codes get a string resource, printing keys their display label,
 * and other keys nothing. Recognized labels fill a two-slot history kept in two fields and written
 * to two text views, and the first label also replaces the description text. SetHandler must be
 * called before any key reaches the view.
 */
package com.sonyericsson.android.servicemenu.servicetests;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sonyericsson.android.servicemenu.R;

/**
 * Keyboard testing.
 */
public class KeyboardSwitchView extends LinearLayout {
    /** KEYPRESSED. */
    private final int KEYPRESSED = 1;
    /** Handle msgs. */
    private Handler mHandler;
    /** mPressedKey1Str. */
    private String mPressedKey1Str = null;
    /** mPressedKey2Str. */
    private String mPressedKey2Str = null;
    /** Context. */
    private Context myC;


    /**
     * KeyboardSwitchView constructor.
     *
     * @param context
     *            The current context.
     */
    public KeyboardSwitchView(Context context) {
        super(context);
        // Kept for the string lookups in onKeyTest.
        myC = context;
    }

    /**
     * KeyboardSwitchView inflated layout.
     *
     * @param context
     *            The current context.
     * @param attrs
     *            AttributeSet
     */
    public KeyboardSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        myC = context;
    }

    /**
     * Setting the handler.
     *
     * @param handler
     *            The handler for messaging
     */
    public void SetHandler(Handler handler) {
        // The stored handler is the target of the KEYPRESSED message sent in onKeyPreIme; calling
        // this again replaces it.
        mHandler = handler;
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // Routes every event to onKeyPreIme instead of the usual child dispatch, so this view
        // handles keys before the input method and reports them as handled.
        return onKeyPreIme(event.getKeyCode(), event);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent keyEvent) {
        // Only key-down events are announced and labelled; key-up and other actions skip this
        // block but still return true as handled.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            // The handler is told first, on every key-down, even for keys onKeyTest cannot label;
            // a handler never set makes this call fail.
            Message msg = mHandler.obtainMessage(KEYPRESSED, null);
            msg.sendToTarget();
            // The result of onKeyTest is not used here; the event counts as handled either way.
            onKeyTest(keyCode, keyEvent);
        }
        return true;
    }

    /**
     * Function to test keys.
     *
     * @param keyCode
     *            The Key Code.
     * @param keyEvent
     *            The keyEvent.
     */
    private final boolean onKeyTest(final int keyCode, final KeyEvent keyEvent) {
        // Both views are looked up on each call, so the inflated layout must contain these ids.
        TextView pressedKey1View = (TextView)findViewById(R.id.PressedKey1);
        TextView pressedKey2View = (TextView)findViewById(R.id.PressedKey2);
        // Stays null for keys with no label, and the shown history is then left untouched.
        String pressedKeyStr = null;

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                pressedKeyStr = myC.getString(R.string.sm_keyx_volume_down_txt);
                break;

            case KeyEvent.KEYCODE_VOLUME_UP:
                pressedKeyStr = myC.getString(R.string.sm_keyx_volume_up_txt);
                break;

            case KeyEvent.KEYCODE_POWER:
                pressedKeyStr = myC.getString(R.string.sm_keyx_on_off_txt);
                break;

            case KeyEvent.KEYCODE_CAMERA:
                pressedKeyStr = myC.getString(R.string.sm_keyx_camera_txt);
                break;

            case KeyEvent.KEYCODE_FOCUS:
                pressedKeyStr = myC.getString(R.string.sm_keyx_auto_focus_txt);
                break;

            case KeyEvent.KEYCODE_ENTER:
                pressedKeyStr = myC.getString(R.string.sm_keyx_enter_txt);
                break;

            case KeyEvent.KEYCODE_SEARCH:
                pressedKeyStr = myC.getString(R.string.sm_keyx_search_txt);
                break;

            case KeyEvent.KEYCODE_DEL:
                pressedKeyStr = myC.getString(R.string.sm_keyx_del_txt);
                break;

            case KeyEvent.KEYCODE_BACK:
                pressedKeyStr = myC.getString(R.string.sm_keyx_back_txt);
                break;

            case KeyEvent.KEYCODE_DPAD_CENTER:
                pressedKeyStr = myC.getString(R.string.sm_keyx_dpad_center_txt);
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                pressedKeyStr = myC.getString(R.string.sm_keyx_dpad_down_txt);
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                pressedKeyStr = myC.getString(R.string.sm_keyx_dpad_left_txt);
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                pressedKeyStr = myC.getString(R.string.sm_keyx_dpad_right_txt);
                break;

            case KeyEvent.KEYCODE_DPAD_UP:
                pressedKeyStr = myC.getString(R.string.sm_keyx_dpad_up_txt);
                break;

            case KeyEvent.KEYCODE_MENU:
                pressedKeyStr = myC.getString(R.string.sm_keyx_menu_txt);
                break;

            case KeyEvent.KEYCODE_SPACE:
                pressedKeyStr = myC.getString(R.string.sm_keyx_space_txt);
                break;

            case KeyEvent.KEYCODE_ALT_LEFT:
                pressedKeyStr = myC.getString(R.string.sm_keyx_blue_button_txt);
                break;

            case KeyEvent.KEYCODE_SHIFT_LEFT:
                pressedKeyStr = myC.getString(R.string.sm_keyx_shift_txt);
                break;

            case KeyEvent.KEYCODE_PICTSYMBOLS:
                pressedKeyStr = myC.getString(R.string.sm_keyx_symbol_key_txt);
                break;

            case KeyEvent.KEYCODE_SWITCH_CHARSET:
                pressedKeyStr = myC.getString(R.string.switch_charset_txt);

            // Codes not listed here show their display label only when they print a character, for
            // example the A key shows "A"; other codes leave the label null.
            default:
                if (keyEvent.isPrintingKey()) {
                    pressedKeyStr = "" + keyEvent.getDisplayLabel();
                }
                break;

            case KeyEvent.KEYCODE_BUTTON_A:
                pressedKeyStr = myC.getString(R.string.sm_keyx_button_a_txt);
                break;

            case KeyEvent.KEYCODE_BUTTON_B:
                pressedKeyStr = myC.getString(R.string.sm_keyx_button_b_txt);
                break;

            case KeyEvent.KEYCODE_BUTTON_X:
                pressedKeyStr = myC.getString(R.string.sm_keyx_button_x_txt);
                break;

            case KeyEvent.KEYCODE_BUTTON_Y:
                pressedKeyStr = myC.getString(R.string.sm_keyx_button_y_txt);
                break;

            case KeyEvent.KEYCODE_BUTTON_L1:
                pressedKeyStr = myC.getString(R.string.sm_keyx_button_l1_txt);
                break;

            case KeyEvent.KEYCODE_BUTTON_R1:
                pressedKeyStr = myC.getString(R.string.sm_keyx_button_r1_txt);
                break;

            case KeyEvent.KEYCODE_BUTTON_START:
                pressedKeyStr = myC.getString(R.string.sm_keyx_button_start_txt);
                break;

            case KeyEvent.KEYCODE_BUTTON_SELECT:
                pressedKeyStr = myC.getString(R.string.sm_keyx_button_select_txt);
                break;
        }
        if (pressedKeyStr != null) {
            // Both slots empty means this is the first recognized key since the view was created,
            // so the description text switches to the pressed-keys heading just once.
            if (mPressedKey1Str == null && mPressedKey2Str == null) {
                TextView keyboardTestDescription = (TextView)findViewById(R.id.KeyboardTestDescription);
                keyboardTestDescription.setText(myC.getString(R.string.sm_pressed_keys_txt));
                mPressedKey1Str = pressedKeyStr;
            } else if (mPressedKey2Str == null) {
                // The second recognized key fills the newer slot, so A then B shows A and B.
                mPressedKey2Str = pressedKeyStr;
            } else {
                // With both slots full the older label is dropped and the newer one moves up:
                // after A, B, C the views show B then C.
                mPressedKey1Str = mPressedKey2Str;
                mPressedKey2Str = pressedKeyStr;
            }
            // After only one key the second slot is still null, so the second view shows nothing.
            pressedKey1View.setText(mPressedKey1Str);
            pressedKey2View.setText(mPressedKey2Str);
        }
        // True only when a label was found; onKeyPreIme ignores this value.
        return (pressedKeyStr != null);
    }
}
