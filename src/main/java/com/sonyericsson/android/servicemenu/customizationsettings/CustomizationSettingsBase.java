/*
 * Base activity for customization screens that keeps the keyguard disabled while they are shown
 * and swallows volume and camera keys. onResume disables the keyguard through the application
 * object. onPause re-enables it unless mIsInPackage says the user is moving within the menu. That
 * flag is cleared on every resume and pause, so it only covers the pause that follows the action
 * which set it.
 */
package com.sonyericsson.android.servicemenu.customizationsettings;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.sonyericsson.android.servicemenu.ServiceMenu;

/**
 * SettingsBase.
 */
public class CustomizationSettingsBase extends Activity {

    /**
     * Set by the Back key; a subclass may set it before a pause to keep the keyguard off.
     */
    protected boolean mIsInPackage = false;
    protected ServiceMenu mApp = null;

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mApp = ServiceMenu.getInstance();
        super.onCreate(savedInstanceState);
    }

    /** {@inheritDoc} */
    @Override
    protected void onResume() {
        mApp.disableKeyguard();
        mIsInPackage = false;
        super.onResume();
    }

    /** {@inheritDoc} */
    @Override
    protected void onPause() {
        if (!mIsInPackage) {
            mApp.enableKeyguard();
        }
        mIsInPackage = false;
        super.onPause();
    }

    /** {@inheritDoc} */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = super.onKeyDown(keyCode, event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Returning true marks volume keys as consumed, whatever the superclass returned.
                ret = true;
                break;
            case KeyEvent.KEYCODE_BACK:
                mIsInPackage = true;
                break;
            // Camera presses are consumed the same way.
            case KeyEvent.KEYCODE_CAMERA:
                ret = true;
                break;
            default:
                break;
        }
        return ret;
    }

    /** {@inheritDoc} */
    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = super.onKeyUp(keyCode, event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                ret = true;
                break;
            default:
                break;
        }
        return ret;
    }
}
