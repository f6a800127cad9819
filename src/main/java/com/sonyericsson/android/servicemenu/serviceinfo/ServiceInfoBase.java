package com.sonyericsson.android.servicemenu.serviceinfo;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.sonyericsson.android.servicemenu.ServiceMenu;

/**
 * Base activity for the service info screens
 */
public class ServiceInfoBase extends Activity {

    /**
     * Trigger for specifying if an activity is within a package i.e. Service Menu or not
     */
    protected boolean mIsInPackage = false;

    /**
     * Main Application instance
     */
    protected ServiceMenu mApp = null;

    /**
     * Activity's lifecycle
     * 
     * @param icicle activity icicle
     */
    @Override
    protected void onCreate(final Bundle icicle) {
        // Get Application instance
        mApp = ServiceMenu.getInstance();
        // mApp is set before super.onCreate. Subclasses call super first, so mApp is ready when
        // their own onCreate body runs.
        super.onCreate(icicle);
    }

    /**
     * Disable keyguard
     */
    @Override
    protected void onResume() {
        mApp.disableKeyguard();
        // The flag is reset on each resume, so only a back press during this visit counts.
        mIsInPackage = false;
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The keyguard is enabled again when the screen is paused, unless a back press marked that
        // the user stays within the package.
        if (!mIsInPackage) {
            mApp.enableKeyguard();
        }
        mIsInPackage = false;
        super.onPause();
    }

    /**
     * Consume volume and camera keys; the back key keeps the user within the package
     * 
     * @param keyCode key code
     * @param event KeyEvent
     */
    @Override
    public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // super still runs, so the default key handling, including back, is kept. Volume and
        // camera are then reported as handled.
        boolean ret = super.onKeyDown(keyCode, event);

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                ret = true;
                break;
            case KeyEvent.KEYCODE_BACK:
                // This tells onPause to leave the keyguard disabled.
                mIsInPackage = true;
                break;
            case KeyEvent.KEYCODE_CAMERA:
                ret = true;
                break;
            default:
                break;
        }
        return ret;
    }

    @Override
    public final boolean onKeyUp(final int keyCode, final KeyEvent event) {
        boolean ret = super.onKeyUp(keyCode, event);

        // Only the volume keys are consumed on key up. Camera key up returns whatever super
        // returned.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                ret = true;
                break;
            default:
                break;
        }
        return ret;
    }
}
