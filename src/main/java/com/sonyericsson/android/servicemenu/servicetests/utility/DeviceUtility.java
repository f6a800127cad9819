package com.sonyericsson.android.servicemenu.servicetests.utility;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;

/**
 * Utility functions for the device tests.
 */

public class DeviceUtility {

    /** Flight mode off. */
    private static int AIRPLANE_MODE_OFF = 0;
    /** Flight mode on. */
    private static int AIRPLANE_MODE_ON = 1;

    /**
     * Modifies flight mode in device settings.
     * @param context The context to access package information and other global functions.
     */
    public static void flightModeOn(Context context) {
        //Modify flight mode mode in preferences
        Settings.Global.putInt(context.getContentResolver(),
                               Settings.Global.AIRPLANE_MODE_ON,
                               AIRPLANE_MODE_ON);
        //Inform other SW modules about flight mode change
        Intent flightModeIntent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        // The extra carries the new state, so it must agree with the value stored in the setting
        // above.
        flightModeIntent.putExtra("state", true);
        // Sent after the setting is written, so a receiver that reads the setting sees the new
        // value.
        context.sendBroadcast(flightModeIntent);
        Log.i("utility.DeviceUtility", "Setting flight mode on");
    }

    /**
     * Modifies flight mode in device settings.
     * @param context The context to access package information and other global functions.
     */
    public static void flightModeOff(Context context) {
        //Modify flight mode in preferences
        Settings.Global.putInt(context.getContentResolver(),
                               Settings.Global.AIRPLANE_MODE_ON,
                               AIRPLANE_MODE_OFF);
        //Inform other SW modules about flight mode change
        Intent flightModeIntent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        flightModeIntent.putExtra("state", false);
        // Sent after the setting is written, as in flightModeOn.
        context.sendBroadcast(flightModeIntent);
        Log.i("utility.DeviceUtility", "Setting flight mode off");
    }

    /**
     * Turns on vibration for the given time.
     * @param context The context to access package information and other global functions.
     */
    public static void vibratorOn(Context context, long time) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // time is in milliseconds; 1440000 ms is 24 minutes. The call returns at once and the
        // vibration runs on in the background.
        vibrator.vibrate(time);
    }
}
