/*
 * Lets the user type a duration in milliseconds and, on each menu or volume key press, restarts
 * the vibrator for that long; the vibrator service is fetched on resume and cancelled and dropped
 * on pause.
 */
package com.sonyericsson.android.servicemenu.servicetests;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.widget.EditText;

import com.sonyericsson.android.servicemenu.R;

/**
 * Vibrates for the entered time when the menu or a volume key is pressed.
 */
public class VibratorTest extends ServiceTestsBase {

    private Vibrator mVibrator = null;

    private EditText mEditText;

    /** {@inheritDoc} */
    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.vibrator_test);
        mEditText = (EditText) findViewById(R.id.vibrator_test_input);
        // The field starts at 3000 ms, the same value used when the typed text cannot be parsed.
        mEditText.setText(Integer.toString(3000));
    }

    /** {@inheritDoc} */
    @Override
    protected final void onResume() {
        mVibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        super.onResume();
    }

    /** {@inheritDoc} */
    @Override
    protected final void onPause() {
        mVibrator.cancel();
        mVibrator = null;
        super.onPause();
    }

    /** {@inheritDoc} */
    @Override
    public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The base class handles the key first and its result is returned unchanged, so vibration
        // is only a side effect.
        boolean ret = super.onKeyDown(keyCode, event);
        if (KeyEvent.KEYCODE_MENU == keyCode ||
                KeyEvent.KEYCODE_VOLUME_DOWN == keyCode ||
                KeyEvent.KEYCODE_VOLUME_UP == keyCode) {
            int vibratorTime = 3000;
            String selectedText = mEditText.getText().toString();
            try {
                vibratorTime = Integer.parseInt(selectedText);
            } catch (NumberFormatException e) {
                // Empty or non-numeric text, e.g. "3s", falls back to 3000 and is written back so
                // the field shows the value used.
                vibratorTime = 3000;
                mEditText.setText(Integer.toString(3000));
            }
            // Cancelling first ends any running vibration, so each press starts a fresh one of the
            // new length.
            mVibrator.cancel();
            mVibrator.vibrate(vibratorTime);
        }
        return ret;
    }

}
