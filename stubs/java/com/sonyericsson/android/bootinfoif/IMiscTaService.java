/*
 * Stand-in for the phone's MiscTA (trim area) service interface, which this machine lacks. It
 * keeps the binder shape the service menu binds to; only local binders are served.
 */
package com.sonyericsson.android.bootinfoif;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMiscTaService extends IInterface {

    /** Returns the unit's bytes, or null when the trim area has no such unit. */
    byte[] readUnit(int unit) throws RemoteException;

    void writeUnit(int unit, byte[] data) throws RemoteException;

    abstract class Stub extends Binder implements IMiscTaService {
        private static final String DESCRIPTOR = IMiscTaService.class.getName();

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMiscTaService asInterface(IBinder binder) {
            return binder == null ? null : (IMiscTaService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
