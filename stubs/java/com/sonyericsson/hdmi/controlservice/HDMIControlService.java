/*
 * Stand-in for the phone's HDMI control service and its HDMI chip. A run or a test plugs in a
 * sink (its EDID, the video codes it takes, whether it speaks CEC); the service turns the output
 * on for it, reports its status and calls its listeners back.
 */
package com.sonyericsson.hdmi.controlservice;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HDMIControlService extends IHDMIControlService.Stub {

    public static final int STATE_OFF = 0;
    public static final int STATE_NOTCONNECTED = 1;
    public static final int STATE_DISCONNECTED = 3;
    public static final int STATE_READY = 5;

    private final List<IHDMIControlServiceCallbackListener> mListeners =
            new ArrayList<IHDMIControlServiceCallbackListener>();
    private int mState = STATE_OFF;
    private byte[] mEdid = null;
    private final Set<Integer> mSinkVics = new HashSet<Integer>();
    private boolean mSinkCec;
    private int mVic = 0;

    /** Plugs in a sink with this EDID, taking these video codes. */
    public synchronized void plugSink(byte[] edid, boolean cec, int... vics) {
        mEdid = edid.clone();
        mSinkCec = cec;
        mSinkVics.clear();
        for (int vic : vics) {
            mSinkVics.add(vic);
        }
    }

    /** Pulls the sink out; a running output reports the disconnection. */
    public void unplugSink() throws RemoteException {
        boolean wasOn;
        synchronized (this) {
            mEdid = null;
            wasOn = mState == STATE_READY;
            if (wasOn) {
                mState = STATE_DISCONNECTED;
            }
        }
        if (wasOn) {
            for (IHDMIControlServiceCallbackListener listener : listeners()) {
                listener.onHdmiDisconnected();
            }
        }
    }

    /** The video code last set, 0 when none. */
    public synchronized int getVideoCode() {
        return mVic;
    }

    @Override
    public synchronized void addListener(IHDMIControlServiceCallbackListener listener) {
        mListeners.add(listener);
    }

    @Override
    public synchronized void removeListener(IHDMIControlServiceCallbackListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void turnOnStart() throws RemoteException {
        boolean connected;
        synchronized (this) {
            connected = mEdid != null;
            mState = connected ? STATE_READY : STATE_NOTCONNECTED;
        }
        if (connected) {
            for (IHDMIControlServiceCallbackListener listener : listeners()) {
                if (!mSinkCec) {
                    listener.onCECNotSupported();
                }
                listener.onHdmiTurnOnComplete();
            }
        }
    }

    @Override
    public synchronized byte[] getHdmiStatus() {
        boolean plugged = mEdid != null;
        boolean on = mState == STATE_READY;
        byte[] status = new byte[15];
        status[9] = (byte) (plugged ? 1 : 0);
        status[10] = (byte) (plugged ? 1 : 0);
        status[11] = (byte) (on ? 1 : 0);
        status[12] = (byte) (on ? 1 : 0);
        status[13] = (byte) (on && mSinkCec ? 3 : 0);
        status[14] = (byte) (on ? 1 : 0);
        return status;
    }

    @Override
    public synchronized byte[] getEdidData() {
        return mEdid == null ? null : mEdid.clone();
    }

    @Override
    public synchronized int getCurrentState() {
        return mState;
    }

    @Override
    public synchronized int setAvOutputParam(String name, int value) {
        if (!"HDMI_VIC".equals(name) || mState != STATE_READY) {
            return 1;
        }
        if (!mSinkVics.contains(value)) {
            return 2;
        }
        mVic = value;
        return 0;
    }

    private synchronized List<IHDMIControlServiceCallbackListener> listeners() {
        return new ArrayList<IHDMIControlServiceCallbackListener>(mListeners);
    }
}
