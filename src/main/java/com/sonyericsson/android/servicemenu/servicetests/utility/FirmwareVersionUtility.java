package com.sonyericsson.android.servicemenu.servicetests.utility;

import android.content.Context;

import com.sonyericsson.android.servicemenu.Log;
import com.sonyericsson.android.servicemenu.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Utility class for showing firmware version for components.
 */
public class FirmwareVersionUtility {

    /**
     * Looks for a file containing firmware version info for touch panel.
     * @param context The context to access package information and other global functions.
     * @return Firmware version string, or an error message.
     */
    public static String getTouchFirmwareVersion(Context context) {
        String theFw;

        /* Try from different location (from different devices) */
        File file = new File("/sys/devices/platform/spi_qsd.0/spi0.0/appver");
        // Candidates are tried in this order and the first one that exists is used, even if
        // reading it fails later. If appver exists but cannot be read, the error text is returned
        // and touch_cmd is never tried.
        if (!file.exists()) {
            file = new File("/sys/devices/platform/spi_qsd.0/spi0.0/touch_cmd");
            if (!file.exists()) {
                file = new File("/sys/devices/virtual/input/input2/fwrevision");
                if (!file.exists()) {
                    file = new File("/sys/devices/virtual/input/input1/fwrevision");
                    if (!file.exists()) {
                        // The not-found text differs from the read-error text, so callers can tell
                        // a missing node from a failed read.
                        theFw = context.getString(R.string.sm_touch_firmware_not_found_txt);
                        return theFw;
                    }
                }
            }
        }

        FileReader in;
        try {
            in = new FileReader(file);
            BufferedReader br = new BufferedReader(in);
            // An existing but empty file gives null here, and null is returned instead of an error
            // message.
            theFw = br.readLine();

            br.close();
        } catch (IOException e) {
            Log.e("FirmwareVersionUtility", "getTouchFirmwareVersion() I/O Exception: " + e);
            theFw = context.getString(R.string.sm_touch_firmware_error_txt);
        } catch (Exception e) {
            Log.e("FirmwareVersionUtility", "getTouchFirmwareVersion() Exception: " + e);
            theFw = context.getString(R.string.sm_touch_firmware_error_txt);
        }

        return theFw;
    }

    /**
     * Looks for a file containing firmware version info for fuel guage.
     * @param context The context to access package information and other global functions.
     * @return Firmware version string, or an error message.
     */
    public static String getGuageFirmwareVersion(Context context) {
        String theFw;

        File file_guage =  new File("/sys/class/power_supply/bq27520/fg_cmd");

        // Only one location is checked for the gauge.
        if (!file_guage.exists()) {
            theFw = context.getString(R.string.sm_fuel_guage_firmware_not_found_txt);
        } else {
            FileReader in;
            try {
                in = new FileReader(file_guage);
                BufferedReader br = new BufferedReader(in);
                // An empty file gives null. The tokenizer then throws and the generic catch
                // returns the error text.
                String firmwareVersionRaw = br.readLine();
                br.close();
                theFw = removeInternalProductName(firmwareVersionRaw);
            } catch (IOException e) {
                Log.e("FirmwareVersionUtility", "getGuageFirmwareVersion() I/O Exception: " + e);
                theFw = context.getString(R.string.sm_fuel_guage_firmware_error_txt);
            } catch (Exception e) {
                Log.e("FirmwareVersionUtility", "getGuageFirmwareVersion() Exception: " + e);
                theFw = context.getString(R.string.sm_fuel_guage_firmware_error_txt);
            }
        }

        return theFw;
    }

    /** Removes internal product name from firmware version string.
     *  @param firmwareVersionRaw String to remove product name from.
     *  @return String without internal product name.
     */
    private static String removeInternalProductName(String firmwareVersionRaw) {
        StringBuffer sb = new StringBuffer();
        boolean firstStringFound = false;
        // Tokens are split on whitespace, so runs of spaces or tabs become single spaces in the
        // result.
        StringTokenizer st = new StringTokenizer(firmwareVersionRaw);
        // Exactly one token is dropped: the first that does not start with "0x". The leading "0x"
        // tokens and every token after the dropped one are kept, so "0x12 0x34 ABC v1 v2" becomes
        // "0x12 0x34 v1 v2".
        while (st.hasMoreElements()) {
            String data = st.nextToken();
            if (!firstStringFound) {
            	if (data.startsWith("0x")) {
                    sb.append(data);
                    sb.append(' ');
                } else {
                	// The token that ends the leading "0x" run is not appended. It is the only
                	// token skipped.
                	firstStringFound = true;
                }
            } else {
                sb.append(data);
                sb.append(' ');
            }
        }
        // trim removes the space left after the last token. If no token is kept, the result is
        // empty.
        return sb.toString().trim();
    }
}
