/*
 * Provides the common base activity for the service tests. It disables the keyguard through the
 * ServiceMenu instance on resume and enables it again on pause. The mIsInPackage flag skips the
 * re-enable for one pause. The flag is set by the Back key or by disableKeyguardAfterOnPause, and
 * every resume and pause clears it again. The base also consumes the volume and camera keys.
 */
package com.sonyericsson.android.servicemenu.servicetests;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.sonyericsson.android.servicemenu.ServiceMenu;

/**
 * Activity base for service menu tests.
 */
public class ServiceTestsBase extends Activity {
    private boolean mIsInPackage = false;
    private ServiceMenu mApp = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The instance is fetched before super.onCreate, so it is ready for onResume.
        mApp = ServiceMenu.getInstance();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        mApp.disableKeyguard();
        mIsInPackage = false;
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (!mIsInPackage) {
            mApp.enableKeyguard();
        }
        mIsInPackage = false;
        super.onPause();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // super runs first, so Back still finishes the activity after the flag is set below.
        boolean ret = super.onKeyDown(keyCode, event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                ret = true;
                break;
            case KeyEvent.KEYCODE_BACK:
                // Leaving by Back marks the next pause as staying in the package, so the keyguard
                // is not re-enabled.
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
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        boolean ret = super.onKeyUp(keyCode, event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                ret = true;
                break;
        }
        return ret;
    }

    /**
     * Subclasses call this just before starting another screen so the coming pause keeps the
     * keyguard disabled.
     */
    protected final void disableKeyguardAfterOnPause() {
        mIsInPackage = true;
    }
}
