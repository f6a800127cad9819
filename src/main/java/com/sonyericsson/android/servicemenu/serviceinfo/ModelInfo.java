package com.sonyericsson.android.servicemenu.serviceinfo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.TextView;

import com.sonyericsson.android.bootinfoif.IMiscTaService;
import com.sonyericsson.android.bootinfoif.MiscTaAccessFailedException;
import com.sonyericsson.android.bootinfoif.MiscTaServiceWrapper;
import com.sonyericsson.android.servicemenu.Log;
import com.sonyericsson.android.servicemenu.R;

/**
 * Model Info. Activity implementation
 */
public class ModelInfo extends ServiceInfoBase {

    /**
     * Debug log tag
     */
    private static final String DEBUG_TAG = "ModelInfo";

    /**
     * MiscTa Service connective interface
     */
    private class MiscTaServiceConnection implements ServiceConnection {
        /**
         * Called when a connection to the Service has been established, with the IBinder of the
         * communication channel to the Service.
         * 
         * @param className component name
         * @param service the IBinder
         */
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            Log.i(DEBUG_TAG, "MiscTaServiceConnection onServiceConnected started");
            // The binder is kept so that onResume can tell whether the service is still connected.
            mMiscService = IMiscTaService.Stub.asInterface(service);

            // displayMiscTaInfo unbinds and clears both fields, so each bind reads the name only
            // once.
            displayMiscTaInfo(mMiscService);

            Log.i(DEBUG_TAG, "MiscTaServiceConnection onServiceConnected finished");
        }

        /**
         * Called when a connection to the Service has been lost. This typically happens when the
         * process hosting the service has crashed or been killed. This does not remove the
         * ServiceConnection itself -- this binding to the service will remain active, and you will
         * receive a call to onServiceConnected when the Service is next running.
         * 
         * @param className component name
         */
        @Override
        public void onServiceDisconnected(final ComponentName className) {
            Log.i(DEBUG_TAG, "MiscTaServiceConnection onServiceDisconnected started");
            // With the service cleared, the next onResume binds again using the connection it
            // still holds.
            mMiscService = null;
            Log.i(DEBUG_TAG, "MiscTaServiceConnection onServiceDisconnected finished");
        }
    }

    /**
     * Misc TA Service Connection instance
     */
    private MiscTaServiceConnection mMiscTaServiceConnection = null;

    /**
     * Misc TA Service used to manage the remote service
     */
    private IMiscTaService mMiscService = null;

    /**
     * Activity's lifecycle
     * 
     * @param icicle activity icicle
     */
    @Override
    public final void onCreate(final Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.model_info);
    }

    /**
     * Bind to the MiscTa service, or show the model info if the service is already connected
     */
    @Override
    protected final void onResume() {
        super.onResume();

        // There are three states. With no connection and no service, bind for the first time. With
        // a connection but no service, the bind is pending or was lost, so bind again with the
        // same connection. Otherwise the service is held, so show the info directly.
        if (mMiscTaServiceConnection == null && mMiscService == null) {
            mMiscTaServiceConnection = new MiscTaServiceConnection();

            // Getting model name using BootInfoIf service MiscTaService
            final Intent miscTaServiceIntent = new Intent(
                    IMiscTaService.class.getName()).setPackage("com.sonyericsson.android.bootinfoif");
            bindService(miscTaServiceIntent, mMiscTaServiceConnection,
                    Context.BIND_AUTO_CREATE);

        } else if (mMiscTaServiceConnection != null && mMiscService == null) {
            final Intent miscTaServiceIntent = new Intent(
                    IMiscTaService.class.getName()).setPackage("com.sonyericsson.android.bootinfoif");
            bindService(miscTaServiceIntent, mMiscTaServiceConnection,
                    Context.BIND_AUTO_CREATE);
        } else {
            displayMiscTaInfo(mMiscService);
        }
    }

    /**
     * At the destruction of activity unbind the service
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();

        // The connection is cleared once the info has been shown. So this unbinds only when the
        // bind has not yet delivered a service.
        if (mMiscTaServiceConnection != null) {
            unbindService(mMiscTaServiceConnection);
        }
    }

    /**
     * Display the information retrieved via MiscTa service
     * 
     * @param service MiscTa service
     */
    private void displayMiscTaInfo(final IMiscTaService service) {
        MiscTaServiceWrapper serviceWrapper = new MiscTaServiceWrapper();
        if (serviceWrapper != null) {
            String modelInfo = null;
            try {
                modelInfo = serviceWrapper.getPhoneName(service);
            } catch (final RemoteException e) {
                Log.e(DEBUG_TAG, "serviceWrapper.getPhoneName() failed:" + e);
            } catch (final MiscTaAccessFailedException e) {
                Log.e(DEBUG_TAG, "serviceWrapper.getPhoneName() failed:" + e);
            }

            // A failed call leaves the value null. A null or empty name both show the unknown
            // text.
            if (isAvailableString(modelInfo) == false) {
                modelInfo = getString(R.string.sm_unknown_txt);
            }

            final TextView modelInfoView = (TextView) findViewById(R.id.ModelInfoValue);
            modelInfoView.setText(modelInfo);
        }

        // Clearing the connection here keeps onDestroy from unbinding a second time. Clearing both
        // fields makes the next onResume start a fresh bind and read the name again.
        unbindService(mMiscTaServiceConnection);
        mMiscTaServiceConnection = null;
        mMiscService = null;
    }

    /**
     * Check the string availability.
     * 
     * @param value Target string.
     * @return true: the string is neither null nor empty<br>
     *         false: the string is null or empty<br>
     */
    private final boolean isAvailableString(final String value) {
        boolean ret = false;

        // Null and "" both give false, and only a non-empty string gives true.
        if (value == null) {
            Log.i(DEBUG_TAG, "isAvailableString finished. (null pointer)");
        } else {
            if (value.equals("")) {
                Log.i(DEBUG_TAG, "isAvailableString finished. (0 length string)");
            } else {
                ret = true;
            }
        }

        return ret;
    }
}
