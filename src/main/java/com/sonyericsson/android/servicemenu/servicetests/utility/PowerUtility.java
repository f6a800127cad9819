package com.sonyericsson.android.servicemenu.servicetests.utility;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

/** Utility functions for power management. */
public class PowerUtility {

    /** Wake lock handle to prevent phone to go to sleep. */
    static private PowerManager.WakeLock mWakeLock = null;

    /** Wake lock sequence number. A time-out only releases the wake lock
     *  when its sequence number matches this value.
     *  */
    static private int mWakelockSequence = 0;

    /** Handler used to relase the wake lock after a period of time. */
    static private Handler mHandler = new Handler() {
        // Created when the class loads, so it uses the Looper of the thread that first touches
        // PowerUtility. That thread must have a Looper.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // what 1 is a timeout. arg1 holds the sequence number the timeout was scheduled
                // with.
                case 1:
                    handleTimeout(msg.arg1);
                    break;
            }
        }
    };

    /**
     * Acquire wake lock.
     * @param context The application context.
     * @param display Display active or not.
     * @param keyboard Keyboard active or not.
     * @return True if the wake lock could be acquired, false otherwise.
     */
    static public boolean acquire(Context context, boolean display, boolean keyboard) {
        boolean rc = false;

        // -1 means an unsupported combination: keyboard on without display.
        int flags = getFlags(display, keyboard);
        if (flags != -1) {
            rc = true;
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Any lock still held is released first, so this class holds at most one lock at a
            // time.
            if (mWakeLock != null && mWakeLock.isHeld()) {
                release();
            }
            mWakeLock = pm.newWakeLock(flags, "utility.PowerUtility");
            mWakeLock.acquire();
        }

        return rc;
    }

    /** Release the wake lock acquired with the acquire method. */
    static public void release() {
        // The reference is dropped as well, so a second call does nothing.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    /**
     * Calculate the flags for the wake lock.
     * @param display Flags indicating to force screen on or not.
     * @param keyboard Flags indicating to force keyboard on or not.
     * @return Wake lock flags, or -1 if the combination is not supported.
     */
    static private int getFlags(boolean display, boolean keyboard) {
        // Mapping of (display, keyboard): (false, false) gives partial; (true, false) gives screen
        // bright; (true, true) gives full; (false, true) gives -1.
        int flags = -1;
        if (!display && !keyboard) {
            flags = PowerManager.PARTIAL_WAKE_LOCK;
        } else
        if (display && !keyboard) {
            flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK;
        } else
        if (!display && keyboard) {
            flags = -1;
        } else
        if (display && keyboard) {
            flags = PowerManager.FULL_WAKE_LOCK;
        }

        return flags;
    }

    static public void releaseWakeLock() {
        if (mHandler != null) {
            // Pending timeouts are removed before the lock is released.
            mHandler.removeMessages(1);
        }
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    private static void handleTimeout(int sequence) {
        // A timeout whose sequence no longer matches is ignored.
        if (sequence == mWakelockSequence) {
            releaseWakeLock();
        }
    }

}
