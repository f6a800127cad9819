package com.sonyericsson.android.servicemenu.servicetests.utility;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Utility functions for the Connector Test.
 */
public class ConnectorUtility {

    /** Indicates if the Connector Test file system item exists. */
    private static final boolean isConnectorExist;
    static {
        // Checked once, when the class loads. A node that appears later is not seen by
        // SysFS_CheckConnectorExist.
        File f = new File("/sys/devices/platform/fpc-connection-test");
        isConnectorExist = f.exists();
    }
    /**
     * Retrieves a string from the file system.
     * @return The string, or null if failure occurred.
     */
    public static String GetString(String fileName) {
        // Stays null when the file cannot be opened or read, and also when it is empty.
        String str = null;
        FileReader in;

        try {
            in = new FileReader(fileName);
            BufferedReader br = new BufferedReader(in);

            // Only the first line is returned, without its line terminator.
            str = br.readLine();

            br.close();
        } catch (IOException e) {
            Log.e("utility.ConnectorUtility", "GetString() I/O Exception: " + e);
        } catch (Exception e) {
            Log.e("utility.ConnectorUtility", "GetString() Exception: " + e);
        }

        return str;
    }

    /**
     * Check if the Connector Test file system item exists.
     */
    public static boolean SysFS_CheckConnectorExist() {
        return isConnectorExist;
    }

    /**
     * Check input from the camera.
     */
    public static String SysFS_GetCameraStatus() {
        // Returns the raw first line, or null. Callers interpret the text.
        return GetString("/sys/devices/platform/fpc-connection-test/camera");
    }

    /**
     * Check input from the keypad.
     */
    public static String SysFS_GetKeypadStatus() {
        return GetString("/sys/devices/platform/fpc-connection-test/keypad");
    }

    /**
     * Check input from the touch.
     */
    public static String SysFS_GetTouchStatus() {
        return GetString("/sys/devices/platform/fpc-connection-test/touch");
    }
}
