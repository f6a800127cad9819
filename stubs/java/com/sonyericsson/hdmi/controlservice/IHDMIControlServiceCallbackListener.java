/*
 * Stand-in for the HDMI control service's callback interface (see IHDMIControlService).
 */
package com.sonyericsson.hdmi.controlservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IHDMIControlServiceCallbackListener extends IInterface {

    void onHdmiTurnOnComplete() throws RemoteException;

    void onCECNotSupported() throws RemoteException;

    void onHdmiDisconnected() throws RemoteException;

    /**
     * Attaches no descriptor, so queryLocalInterface on it gives null.
     */
    abstract class Stub extends Binder implements IHDMIControlServiceCallbackListener {

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
