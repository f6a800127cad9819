package com.sonyericsson.android.servicemenu.servicetests.utility;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Utility functions for the Battery tests.
 */
public class BatteryUtility {

    /**
     * Reads an integer value from the given file.
     * @return The parsed value, or -1 if reading failed.
     */
    public static long GetValue(String fileName) {
        // -1 is returned when the file cannot be opened, is empty (readLine gives null, which
        // parseInt rejects), or holds no plain integer. A file that really contains -1 looks the
        // same as a failure.
        int val = -1;

        // The file is closed even when the text does not parse.
        try (FileReader in = new FileReader(fileName)) {
            String readStr;

            BufferedReader br = new BufferedReader(in);

            // Only the first line is parsed. readLine strips the line end, so "42\n" parses, but "
            // 42" throws and gives -1.
            readStr = br.readLine();
            val = Integer.parseInt(readStr);
            Log.i("utility.BatteryUtility", "read string:" + readStr + "; parsed as int=" + val);

            br.close();
        } catch (IOException e) {
            Log.e("utility.BatteryUtility", "GetValue() I/O exception: " + e);
        } catch (Exception e) {
            Log.e("utility.BatteryUtility", "GetValue() Exception: " + e);
        }
        return val;
    }

    /** Disables charging via drivers.
     */
    public static void SysFS_DisableCharging() {
        try {
            // Writing "1" to this node disables charging. SysFS_EnableCharging writes "0" to the
            // same node.
            FileWriter filewrite = new FileWriter("/sys/class/power_supply/battery/disable_charging");
            String value = "1";
            filewrite.write(value);
            filewrite.close();
        } catch (IOException e) {
            Log.e("utility.BatteryUtility",
                  "SysFS_DisableCharging(): Error during writing '1" +
                  "' to /sys/class/power_supply/battery/disable_charging", e);
        }
    }

    /** Enables charging via drivers.
     */
    public static void SysFS_EnableCharging() {
        try {
            FileWriter filewrite = new FileWriter("/sys/class/power_supply/battery/disable_charging");
            String value = "0";
            filewrite.write(value);
            filewrite.close();
        } catch (IOException e) {
            Log.e("utility.BatteryUtility",
                  "SysFS_DisableCharging(): Error during writing '1" +
                  "' to /sys/class/power_supply/battery/disable_charging", e);
        }
    }

    /** Retrieves battery current consumption from driver.
     * @return current battery consumption in uA.
     */
    public static int SysFS_GetCurrentConsumption() {
        // The cast loses nothing, because GetValue only ever returns int values. -1 still means
        // the read failed.
        return (int) GetValue("/sys/class/power_supply/battery/current_now");
    }
}
