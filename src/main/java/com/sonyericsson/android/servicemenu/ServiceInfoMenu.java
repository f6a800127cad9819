/*
 * Preference screen for service information; the shared base handles keyguard and keys, and this
 * screen loads its XML preferences.
 */
package com.sonyericsson.android.servicemenu;

import android.os.Bundle;

/**
 * Service info menu.
 */
public class ServiceInfoMenu extends ServiceMenuBase {
    /** {@inheritDoc} */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.service_info_menu);
    }
}
