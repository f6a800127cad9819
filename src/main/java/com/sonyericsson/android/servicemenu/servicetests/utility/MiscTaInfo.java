package com.sonyericsson.android.servicemenu.servicetests.utility;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.sonyericsson.android.bootinfoif.IMiscTaService;
import com.sonyericsson.android.bootinfoif.MiscTaAccessFailedException;
import com.sonyericsson.android.bootinfoif.MiscTaServiceWrapper;

/**
 * All state is static, so the single instance from GetInstance shares one binding, context and
 * handler across the process.
 */
public class MiscTaInfo {

    /* private class declarations */
    private static Context sContext = null;
    private static MiscTaServiceWrapper sServiceWrapper = null;
    private static Handler sHandler = null;
    private static MiscTaInfo sMiscTaInfo = null;
    private static boolean sWaitingForConnection = false;
    private static IMiscTaService sMiscService = null;
    private static MiscTaServiceConnection sMiscTaServiceConnection = null;

    /* This is a private constructor */
    private MiscTaInfo(Context context, Handler handler) {
        Init(context, handler);
        sServiceWrapper = new MiscTaServiceWrapper();
    }

    /*
     * Init() should be called every time GetInstance() is called.
     * It won't do any harm to keep server connection alive since
     * it is enough to have one active connection at time.
     * Unbinding other connections from server will make things simple since
     * there is no need to keep pointers to other connections.
     * When Finalize() is called we just unbind from server.
     */
    public void Init(Context context, Handler handler) {
        // While a bind is pending, calls are ignored entirely, including the new context and
        // handler. The connected message goes to the handler stored when that bind started.
        if (!sWaitingForConnection) {
            sContext = context;
            sHandler = handler;
            /* Bind to MiscTA service */
            if (sMiscTaServiceConnection == null && sMiscService == null) {
                sMiscTaServiceConnection = new MiscTaServiceConnection();
                Intent miscTaServiceIntent = new Intent(
                        "com.sonyericsson.android.bootinfoif.IMiscTaService").setPackage("com.sonyericsson.android.bootinfoif");
                // Waits only when the bind was accepted, so a refused bind is tried again.
                sWaitingForConnection = sContext.bindService(miscTaServiceIntent,
                        sMiscTaServiceConnection, Context.BIND_AUTO_CREATE);
            } else if (sMiscTaServiceConnection != null && sMiscService == null) {
                Intent miscTaServiceIntent = new Intent(
                        "com.sonyericsson.android.bootinfoif.IMiscTaService").setPackage("com.sonyericsson.android.bootinfoif");
                sWaitingForConnection = sContext.bindService(miscTaServiceIntent,
                        sMiscTaServiceConnection, Context.BIND_AUTO_CREATE);
            } /* if sMiscService exists and is connected -> do nothing */
        }
    }

    /**
     * Only the first call constructs the instance. Later calls return it without calling Init, so
     * callers must call Init themselves to rebind or change the handler.
     */
    public synchronized static MiscTaInfo GetInstance(Context context, Handler handler) {
        if (sMiscTaInfo == null) {
            sMiscTaInfo = new MiscTaInfo(context, handler);
            return sMiscTaInfo;
        }
        return sMiscTaInfo;
    }

    /* A helper method for finding out if service is connected and waiting */
    public boolean IsConnected() {
        // Connected means only that a non-null interface was received. A pending bind still
        // reports false.
        if (sMiscService == null) {
            return false;
        }
        return true;
    }

    public void Close() {
        UnbindService();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    @Override
    protected void finalize() {
        UnbindService();
    }

    private void UnbindService() {
        if (sMiscTaServiceConnection != null) {
            // Clearing these fields returns the class to the unbound state, so the next Init binds
            // anew. Does nothing if nothing was ever bound.
            sContext.unbindService(sMiscTaServiceConnection);

            sMiscTaServiceConnection = null;
            sMiscService = null;
            sWaitingForConnection = false;
        }
    }

    /**
     * Throws MiscTAServiceIsNotConnected when no service is connected. On a remote or access
     * failure it logs and returns null instead, so callers must handle both outcomes.
     */
    public byte[] readUnit(int unit) throws MiscTAServiceIsNotConnected {
        byte[] data = null;

        try {
            if (sServiceWrapper != null && sMiscService != null) {
                data = sServiceWrapper.readUnit(sMiscService, unit);
            } else {
                Log.w("ServiceMenu", "readUnit(): MiscTA service is not connected");
                throw new MiscTAServiceIsNotConnected();
            }
        } catch (RemoteException e) {
            Log.e("ServiceMenu", "Access to Service failed: " + e);
        } catch (MiscTaAccessFailedException e) {
            Log.e("ServiceMenu", "Error when reading from MiscTA: " + e);
        }
        return data;
    }

    private class MiscTaServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            sMiscService = com.sonyericsson.android.bootinfoif.IMiscTaService.Stub
                    .asInterface(service);
            // A null interface leaves sWaitingForConnection set, so Init keeps ignoring calls
            // until a disconnect or UnbindService.
            if (sMiscService == null) {
                Log.e("ServiceMenu", "sMiscService is null! It means IBinder service == null.");
            } else {
                sWaitingForConnection = false;
            }
            if (sHandler != null) {
                // Message what is 1 and both args are 0. It is sent even when no interface was
                // obtained, so the handler should check IsConnected.
                Message msg = sHandler.obtainMessage(1, 0, 0);
                sHandler.sendMessage(msg);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The connection object is kept, so the next Init takes the rebind branch with it.
            sMiscService = null;
            sWaitingForConnection = false;
        }
    }

    public static class MiscTAServiceIsNotConnected extends Exception {
    }
}
