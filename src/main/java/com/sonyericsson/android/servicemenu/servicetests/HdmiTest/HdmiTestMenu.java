/*
 * Shows the HDMI test entries as a preference screen built from the hdmi_test_menu XML resource.
 */
package com.sonyericsson.android.servicemenu.servicetests.HdmiTest;

import android.os.Bundle;

import com.sonyericsson.android.servicemenu.R;
import com.sonyericsson.android.servicemenu.ServiceMenuBase;

public class HdmiTestMenu extends ServiceMenuBase {


    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.hdmi_test_menu);
    }
}
