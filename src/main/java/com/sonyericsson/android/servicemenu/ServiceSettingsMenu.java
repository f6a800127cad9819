/*
 * Preference screen for service settings; the shared base handles keyguard and keys, and this
 * screen loads its XML preferences.
 */
package com.sonyericsson.android.servicemenu;

import android.os.Bundle;

/**
 * Service settings menu.
 */
public class ServiceSettingsMenu extends ServiceMenuBase {
    /** {@inheritDoc} */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.service_settings_menu);
    }
}
