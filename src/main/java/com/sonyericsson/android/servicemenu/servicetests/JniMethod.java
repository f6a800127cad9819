package com.sonyericsson.android.servicemenu.servicetests;

import android.util.Log;

/**
 * Load library and native methods
 */

public final class JniMethod {

    static {
        try {
            // A load failure is only logged. Any native call below then throws
            // UnsatisfiedLinkError.
            System.loadLibrary("servicemenu"); //Loads the library
        } catch (UnsatisfiedLinkError e) {
            Log.e("JniMethod", "Load library servicemenu failed!");
        }
    }

    /**
     * Constructor
     */
    private JniMethod() {

    }

    /**
     * Finalize device
     *
     * @param id - The available port ID.
     */
    public static native void finalizeDevice(final int id);

    /**
     * Get Key control verify
     *
     * @param data - The storage string data to use.
     * @param item - The VolDwn or VolUp or Menu.
     * @param type - The Single or Long.
     * @return The verification result.
     */
    public static native int getKeyCtrlVerify(final String[] data,
            final String[] item, final String[] type);

    /**
     * Get the rooting status
     *
     * @return the rooting status.
     */
    public static native int getRootingStatus();

    /**
     * Initialize device
     *
     * @return the available port ID.
     */
    public static native int initDevice();

    /**
     * Set the RGB color
     *
     * @param id - the available ID to use.
     * @param rgb
     *            the available RGB color.
     * @param brightness
     *            the available bright.
     * @param gamma
     *            the available gamma value.
     * @param clock
     *            the available clock.
     * @param line
     *            the available key lines.
     * @param extra
     *            an additional value passed to the native code.
     * @return
     *            the available value.
     */
    public static native int setRGBColor(final int id, final int rgb,
            final int brightness, final int gamma, final int clock, final int line,
            final int extra);

}
