package com.sonyericsson.android.servicemenu.servicetests.utility;

import android.content.Context;
import android.hardware.display.IDisplayManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** Utility functions for the Backlight tests. */
public class BacklightUtility {
    /** Sets current value for the backlight.
     *  @param context Context object.
     *  @param value Backlight strength.
     */
    public static void setBrightness(Context context, int value) {
        //Set the value for normal Android screen brightness setting
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
                               value);
        // The setting is stored before the display service is looked up, so it is kept even when
        // that service is missing or its call fails. The call below applies the value to the
        // screen right away.
        IDisplayManager displayManager = IDisplayManager.Stub.asInterface(ServiceManager
                .getService(Context.DISPLAY_SERVICE));
        try {
            if (displayManager != null) {
                // No range check is done here. The same value goes to both the setting and the
                // display service.
                displayManager.setTemporaryBrightness(Display.DEFAULT_DISPLAY, value / 255f);
            } else {
                Log.e("utility.BacklightUtility", "BacklightUtility::setBrightness() IDisplayManager is null.");
            }
        } catch (RemoteException doe) {
            Log.e("utility.BacklightUtility", "BacklightUtility::setBrightness() failed.");
        }
    }

    /** Writes the backlight value to sysfs.
     *  @param value Backlight strength.
     *  @return true if the value was written, false otherwise.
     */
    public static boolean SysFS_SetBrightness(int value) {
        // Starts as true. Only an IOException while opening or writing turns it to false.
        boolean returnValue = true;
        try {
            //Write to sysfs
            FileWriter fileWriter = new FileWriter("/sys/class/semc/lm3530-led/brightness");
            // Written as decimal text, so 128 becomes "128", with no trailing newline.
            String strValue = Integer.toString(value);
            fileWriter.write(strValue);
            fileWriter.close();
        } catch (IOException e) {
            returnValue = false;
            Log.e("utility.BacklightUtility",
                  "SysFS_BacklightON() Error during writing '0" +
                  "' to /sys/class/semc/lm3530-led/brightness :" + e);
        }
        return returnValue;
    }

    /** Returns current value for the backlight.
     *  @param context Context object.
     *  @return Backlight current strength.
     */
    public static int getBrightness(Context context) {
        // 255 is returned when the setting has never been written. It is a default, not a value
        // read from the device.
        int currentVal = 255; //Default value if settings not found
        try {
            currentVal = Settings.System.getInt(context.getContentResolver(),
                                                Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
        }

        return currentVal;
    }

    /** Turns OFF light sensor.
     *  @return true if successful, false otherwise.
     */
    public static boolean SysFS_TurnOffLightSensor() {
        boolean returnValue = true;
        try {
            //sysfs call to turn off light sensor
            FileWriter fileWriteSensor = new FileWriter("/sys/class/semc/lm3530-led/config");
            // Written as the literal text shown, not as a number. The turn-on call writes to the
            // same config node and differs only in this value.
            String strValueSensor = "0x1200";
            fileWriteSensor.write(strValueSensor);
            fileWriteSensor.close();
        } catch (IOException e) {
            returnValue = false;
            Log.e("utility.BacklightUtility",
                   "SysFS_TurnOffLightSensor() Error during writing '1800" +
                   "' to /sys/class/semc/lm3530-led/config :" + e);
        }
        return returnValue;
    }

    /** Turns ON light sensor.
     *  @return true if successful, false otherwise.
     */
    public static boolean SysFS_TurnOnLightSensor() {
        boolean returnValue = true;
        try {
            // sysfs call to turn on light sensor
            FileWriter fileWriteSensor = new FileWriter("/sys/class/semc/lm3530-led/config");
            String strValueSensor = "0x1205";
            fileWriteSensor.write(strValueSensor);
            fileWriteSensor.close();
        } catch (IOException e) {
            returnValue = false;
            Log.e("utility.BacklightUtility",
                   "SysFS_TurnOnLightSensor: Error during writing '1805" +
                   "' to /sys/class/semc/lm3530-led/config :" + e);
        }
        return returnValue;
    }

    /** Is music light file system available.
     *  @return true if file system exists, false otherwise.
     */
    public static boolean isMusicLightExists() {
        // Only checks that the node exists. It is never opened or read here.
        File file = new File("/sys/class/leds/music-light/brightness");
        return file.exists();
    }
}
