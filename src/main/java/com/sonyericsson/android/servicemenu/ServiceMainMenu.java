/*
 * Top-level service menu screen that loads its preferences from XML. Unlike the other screens,
 * leaving it with Back lets the keyguard return when it pauses.
 */
package com.sonyericsson.android.servicemenu;

import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Service main menu.
 */
public class ServiceMainMenu extends ServiceMenuBase {
    /** {@inheritDoc} */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.service_main_menu);
    }

    /** {@inheritDoc} */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = super.onKeyDown(keyCode, event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The base handler has just marked Back as a move within the menu. Clearing that
                // flag here makes onPause re-enable the keyguard when this screen is left with
                // Back.
                enableKeyguardAfterOnPause();
                break;
            default:
                break;
        }
        return ret;
    }
}
