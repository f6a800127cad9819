/*
 * Preference screen for the customization menu; the shared base handles keyguard and keys, and
 * this screen loads its XML preferences.
 */
package com.sonyericsson.android.servicemenu;

import android.os.Bundle;

/**
 * Customisation settings menu.
 */
public class CustomizationMenu extends ServiceMenuBase {
    /** {@inheritDoc} */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.customization_menu);
    }
}
