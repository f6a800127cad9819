/*
 * Stand-in for the phone's FM receiver library and chip, which this machine lacks. The chip's
 * state (on, tuned frequency, mute) is kept here; state changes are announced with the chip's
 * broadcasts.
 */
package com.ti.fm;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class FmReceiver {

    public static final String ACTION_FM_ENABLED = "com.ti.fm.rx.intent.action.FM_ENABLED";
    public static final String ACTION_FM_DISABLED = "com.ti.fm.rx.intent.action.FM_DISABLED";

    /** Told when the FM service is reachable. */
    public interface ServiceListener {
        void onServiceConnected();

        void onServiceDisconnected();
    }

    private static boolean sEnabled;
    private static int sFrequency;
    private static int sMuteMode;

    private final Context mContext;
    private boolean mCreated;

    /** Connects to the FM service; the listener hears of it on the main thread. */
    public FmReceiver(Context context, final ServiceListener listener) {
        mContext = context;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onServiceConnected();
            }
        });
    }

    public boolean create() {
        mCreated = true;
        return true;
    }

    public boolean enable() {
        if (!mCreated) {
            return false;
        }
        sEnabled = true;
        mContext.sendBroadcast(new Intent(ACTION_FM_ENABLED));
        return true;
    }

    public boolean disable() {
        if (!sEnabled) {
            return false;
        }
        sEnabled = false;
        mContext.sendBroadcast(new Intent(ACTION_FM_DISABLED));
        return true;
    }

    public boolean isEnabled() {
        return sEnabled;
    }

    public boolean tune(int frequency) {
        if (!sEnabled) {
            return false;
        }
        sFrequency = frequency;
        return true;
    }

    public boolean setMuteMode(int mode) {
        sMuteMode = mode;
        return true;
    }

    public boolean destroy() {
        boolean wasCreated = mCreated;
        mCreated = false;
        return wasCreated && !sEnabled;
    }

    public void close() {
        mCreated = false;
    }

    /** The frequency the chip is tuned to. */
    public static int getTunedFrequency() {
        return sFrequency;
    }

    /** The mute mode last set. */
    public static int getMuteMode() {
        return sMuteMode;
    }
}
