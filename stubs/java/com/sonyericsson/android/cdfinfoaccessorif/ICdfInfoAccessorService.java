/*
 * Stand-in for the phone's CDF (customization data) info accessor interface, which this machine
 * lacks. It keeps the binder shape the service menu binds to; only local binders are served.
 */
package com.sonyericsson.android.cdfinfoaccessorif;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ICdfInfoAccessorService extends IInterface {

    String getCdfInfo() throws RemoteException;

    abstract class Stub extends Binder implements ICdfInfoAccessorService {
        private static final String DESCRIPTOR = ICdfInfoAccessorService.class.getName();

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ICdfInfoAccessorService asInterface(IBinder binder) {
            return binder == null ? null
                    : (ICdfInfoAccessorService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
