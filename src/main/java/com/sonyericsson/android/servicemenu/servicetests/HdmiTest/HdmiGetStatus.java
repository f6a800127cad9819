/*
 * Shows the HDMI link status reported by the control service on the hdmi_status screen, and stays
 * bound to the service only while the activity is started. When the base class reports the binding
 * as connected, it calls doHdmiOperation. That method fetches the raw status bytes and, if the
 * reply is accepted, hands them to displayHDMIStatus. displayHDMIStatus picks six single bytes and
 * passes each to a display method that maps a small code to a string resource in its own TextView.
 * The same refresh runs again through updateHdmiStatus whenever the service signals turn-on
 * completion or a disconnect.
 */
package com.sonyericsson.android.servicemenu.servicetests.HdmiTest;

import android.os.Bundle;
import android.widget.TextView;

import com.sonyericsson.android.servicemenu.R;

public class HdmiGetStatus extends HdmiTestsBase {

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.hdmi_status);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binding here pairs with the unbind in onStop, so coming back to the screen binds again
        // and triggers a fresh status read on connection.
        bindHdmiService();
    }

    @Override
    protected void onStop() {
        super.onStop();

        unbindHdmiService();
    }


    /**
     * Reads fixed offsets 9 through 14, so the array must hold at least 15 bytes; offsets 0 to 7
     * are never read and byte 8 is only checked in doHdmiOperation.
     */
    private void displayHDMIStatus(final byte[] statusarray) {
        byte powerstatus = statusarray[14];
        byte cecstatus = statusarray[13];
        byte hdcpstatus = statusarray[12];
        byte tmdsstatus = statusarray[11];
        byte rsenstatus = statusarray[10];
        byte hpdstatus = statusarray[9];

        displayPowerStatus(powerstatus);
        displayCecStatus(cecstatus);
        displayHdcpStatus(hdcpstatus);
        displayTmdsStatus(tmdsstatus);
        displayRsenStatus(rsenstatus);
        displayHpdStatus(hpdstatus);
    }

    /**
     * Codes 0 to 3 each select a string; any other value hits the empty default and leaves
     * whatever text the view already held.
     */
    private void displayPowerStatus(final byte powerstatus) {
        final TextView hdmiStatusTextView = (TextView)findViewById(R.id.hdmi_power_status_value);

        switch (powerstatus) {
        case 0:
            hdmiStatusTextView.setText(getString(R.string.hdmi_status_power_off_txt));
            break;
        case 1:
            hdmiStatusTextView.setText(getString(R.string.hdmi_status_power_active_txt));
            break;
        case 2:
            hdmiStatusTextView.setText(getString(R.string.hdmi_status_power_standby_txt));
            break;
        case 3:
            hdmiStatusTextView.setText(getString(R.string.hdmi_status_power_sleep_txt));
            break;
        default:
        }
    }

    /**
     * Same pattern with five codes, 0 to 4: a byte of 2 sets the idle string, while 5 leaves the
     * view unchanged.
     */
    private void displayCecStatus(final byte cecstatus) {
        final TextView hdmiStatusTextView = (TextView)findViewById(R.id.hdmi_cec_status_value);

        switch (cecstatus) {
        case 0:
            hdmiStatusTextView.setText(getString(R.string.hdmi_status_cec_off_txt));
            break;
        case 1:
            hdmiStatusTextView.setText(getString(R.string.hdmi_status_cec_standby_txt));
            break;
        case 2:
            hdmiStatusTextView.setText(getString(R.string.hdmi_status_cec_idle_txt));
            break;
        case 3:
            hdmiStatusTextView.setText(getString(R.string.hdmi_status_cec_active_txt));
            break;
        case 4:
            hdmiStatusTextView.setText(getString(R.string.hdmi_status_cec_inactive_txt));
            break;
        default:
        }
    }

    /**
     * The HDCP, TMDS, RSEN and HPD displays below accept only 0 and 1, each naming one of two
     * strings; any other byte changes nothing.
     */
    private void displayHdcpStatus(final byte hdcpstatus) {
        final TextView hdmiStatusTextView = (TextView)findViewById(R.id.hdmi_hdcp_status_value);

        switch (hdcpstatus) {
        case 0:
            hdmiStatusTextView.setText(getString(R.string.hdmi_status_hdcp_off_txt));
            break;
        case 1:
            hdmiStatusTextView.setText(getString(R.string.hdmi_status_hdcp_on_txt));
            break;
        default:
        }
    }

    private void displayTmdsStatus(final byte tmdsstatus) {
        final TextView hdmiStatusTextView = (TextView)findViewById(R.id.hdmi_tmds_status_value);

        switch (tmdsstatus) {
        case 0:
            hdmiStatusTextView.setText(getString(R.string.hdmi_status_tmds_off_txt));
            break;
        case 1:
            hdmiStatusTextView.setText(getString(R.string.hdmi_status_tmds_on_txt));
            break;
        default:
        }
    }

    private void displayRsenStatus(final byte rsenstatus) {
        final TextView hdmiStatusTextView = (TextView)findViewById(R.id.hdmi_rsen_status_value);

        switch (rsenstatus) {
        case 0:
            hdmiStatusTextView.setText(getString(R.string.hdmi_status_rsen_low_txt));
            break;
        case 1:
            hdmiStatusTextView.setText(getString(R.string.hdmi_status_rsen_high_txt));
            break;
        default:
        }
    }

    private void displayHpdStatus(final byte hpdstatus) {
        final TextView hdmiStatusTextView = (TextView)findViewById(R.id.hdmi_hpd_status_value);

        switch (hpdstatus) {
        case 0:
            hdmiStatusTextView.setText(getString(R.string.hdmi_status_hpd_low_txt));
            break;
        case 1:
            hdmiStatusTextView.setText(getString(R.string.hdmi_status_hpd_high_txt));
            break;
        default:
        }
    }


    @Override
    protected void doHdmiOperation() {
        byte[] hdmiStatusData = null;
        hdmiStatusData = getHdmiStatus();
        // A null reply, which getHdmiStatus returns after a RemoteException, or a nonzero byte 8
        // skips the display, so the fields keep their previous text.
        if (hdmiStatusData != null && 0 == hdmiStatusData[8]) {
            displayHDMIStatus(hdmiStatusData);
        }
    }

    @Override
    protected void updateHdmiStatus() {
        // Re-reads the whole status block, since the turn-on and disconnect callbacks carry no
        // data of their own.
        doHdmiOperation();
    }
}
