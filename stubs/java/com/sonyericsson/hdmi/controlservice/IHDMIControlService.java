/*
 * Stand-in for the phone's HDMI control service interface, which this machine lacks. It keeps
 * the binder shape the service menu binds to; only local binders are served.
 */
package com.sonyericsson.hdmi.controlservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IHDMIControlService extends IInterface {

    void addListener(IHDMIControlServiceCallbackListener listener) throws RemoteException;

    void removeListener(IHDMIControlServiceCallbackListener listener) throws RemoteException;

    void turnOnStart() throws RemoteException;

    /** Byte 8 is the result (0 is success), bytes 9 to 14 hpd, rsen, tmds, hdcp, cec, power. */
    byte[] getHdmiStatus() throws RemoteException;

    byte[] getEdidData() throws RemoteException;

    int getCurrentState() throws RemoteException;

    /** 0 on success, 1 on a general error, 2 when the sink doesn't support the value. */
    int setAvOutputParam(String name, int value) throws RemoteException;

    abstract class Stub extends Binder implements IHDMIControlService {
        private static final String DESCRIPTOR = IHDMIControlService.class.getName();

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IHDMIControlService asInterface(IBinder binder) {
            return binder == null ? null
                    : (IHDMIControlService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
