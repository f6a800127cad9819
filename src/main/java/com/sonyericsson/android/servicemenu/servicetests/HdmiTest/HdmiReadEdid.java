/*
 * Reads the display's EDID block through the control service while the activity is started and
 * shows it as one continuous lowercase hex string.
 */
package com.sonyericsson.android.servicemenu.servicetests.HdmiTest;

import android.os.Bundle;
import android.widget.TextView;

import com.sonyericsson.android.servicemenu.R;

public class HdmiReadEdid extends HdmiTestsBase {

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.hdmi_edid_reading);
    }


    @Override
    protected void onStart() {
        super.onStart();

        bindHdmiService();
    }

    @Override
    protected void onStop() {
        unbindHdmiService();
        super.onStop();
    }


    /**
     * OR-ing in 0x100 forces three hex digits, so substring(1) keeps a zero-padded pair: 0x0A
     * becomes "10a" then "0a", and byte -1 masks to 0xff, giving "1ff" then "ff". An empty array
     * gives an empty string.
     */
    private static String getHex(final byte[] raw) {

        if (raw == null) {
            return null;
        } else {
            StringBuilder hex = new StringBuilder(2 * raw.length);

            // two hex digits per byte
            for (byte b : raw)
              hex.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));

            return hex.toString();
        }
    }

    @Override
    protected void doHdmiOperation() {
        TextView hdmiEdidDataTextView = (TextView)findViewById(R.id.hdmi_edid_hex_data);
        byte[] hdmiEdidData = getEdidData();
        // Null comes back when the service is not in the ready or in-use state or a remote call
        // failed; in that case the view keeps its previous text.
        if (hdmiEdidData != null) {
            hdmiEdidDataTextView.setText(getHex(hdmiEdidData));
        }
    }

    @Override
    protected void updateHdmiStatus() {

    }
}
