/*
 * The phone's side of the LED and security driver stand-in (stubs/jni/servicemenu.c): sets what
 * the phone would hold and reads back what the app did to its LEDs.
 */
package com.sonyericsson.driver;

public final class NativeDriver {

    static {
        System.loadLibrary("servicemenu");
    }

    private NativeDriver() {
    }

    /** 0 not rootable, 1 rootable, 2 rooted; the driver starts at -1, unknown. */
    public static native void setRootingStatus(int status);

    /** The key-control entries, one per index of the three arrays. */
    public static native void setKeyCtrlEntries(String[] names, String[] statuses,
            String[] actives);

    /** The colour last set on an LED channel. */
    public static native int getLedColor(int channel);

    public static native boolean isDeviceOpen();
}
