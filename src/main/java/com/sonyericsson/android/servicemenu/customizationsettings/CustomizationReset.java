/*
 * Screen that binds to the misc TA service. When its reset button is pressed, it sets the active
 * customization through that service and then broadcasts the master-clear action. onResume drives
 * the binding, and the connection callback stores the service interface before wiring the button,
 * so a press before connecting does nothing. mMiscTaServiceConnection and mMiscService together
 * record the binding state. A successful reset clears both fields, so onDestroy does not unbind a
 * second time.
 */
package com.sonyericsson.android.servicemenu.customizationsettings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.sonyericsson.android.bootinfoif.IMiscTaService;
import com.sonyericsson.android.bootinfoif.MiscTaAccessFailedException;
import com.sonyericsson.android.bootinfoif.MiscTaServiceWrapper;
import com.sonyericsson.android.servicemenu.Log;
import com.sonyericsson.android.servicemenu.R;

/**
 * Customization Reset operation that enable customization reset option.
 */
public class CustomizationReset extends CustomizationSettingsBase implements OnClickListener {

    private static final String TAG = "CustomizationReset";

    /**
     * Null until onServiceConnected, and null again after a disconnect or a successful reset;
     * onClick ignores presses while it is null.
     */
    private IMiscTaService mMiscService = null;

    private Button mResetButton;

    /**
     * Non-null while a bind is outstanding; onDestroy unbinds only in that case.
     */
    private MiscTaServiceConnection mMiscTaServiceConnection = null;

    /** {@inheritDoc} */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cmz_reset);

    }

    /** {@inheritDoc} */
    @Override
    protected final void onResume() {
        super.onResume();

        // If connection is not formed then form connection
        if ((mMiscTaServiceConnection == null) && (mMiscService == null)) {
            mMiscTaServiceConnection = new MiscTaServiceConnection();

            Intent miscTaServiceIntent = new Intent(
                    "com.sonyericsson.android.bootinfoif.IMiscTaService").setPackage("com.sonyericsson.android.bootinfoif");

            bindService(miscTaServiceIntent, mMiscTaServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        else if ((mMiscTaServiceConnection != null) && (mMiscService == null)) {
            // Connection exists but the service is not connected yet
            Intent miscTaServiceIntent = new Intent(
                    "com.sonyericsson.android.bootinfoif.IMiscTaService").setPackage("com.sonyericsson.android.bootinfoif");
            bindService(miscTaServiceIntent, mMiscTaServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            displayResetOption();
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (mMiscTaServiceConnection != null) {
            unbindService(mMiscTaServiceConnection);
        }
    }

    /**
     * This is the only place the listener is set, so the button stays inert until the service has
     * connected at least once.
     */
    private void displayResetOption() {
        mResetButton = (Button)findViewById(R.id.resetButton);
        mResetButton.setOnClickListener(this);
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(View v) {
        if (v == mResetButton) {
            MiscTaServiceWrapper serviceWrapper = new MiscTaServiceWrapper();
            if (serviceWrapper != null && mMiscService != null) {
                try {
                    // Call set active cmz to service
                    serviceWrapper.setActiveCmz(mMiscService, "");

                } catch (RemoteException e) {
                    Log.e(TAG, "displayMiscTaInfo() RemoteException " + e);
                    return;
                } catch (MiscTaAccessFailedException e) {
                    Log.e(TAG, "displayMiscTaInfo() MiscTaAccessFailedException " + e);
                    return;
                }
                // Nulling both fields afterwards lets a later onResume bind anew and keeps
                // onDestroy from unbinding the same connection again.
                unbindService(mMiscTaServiceConnection);
                mMiscTaServiceConnection = null;
                mMiscService = null;
                // Sent only once setActiveCmz succeeded; after a failure the service stays bound
                // and the button can be pressed again.
                sendBroadcast(new Intent(
                        "android.intent.action.MASTER_CLEAR"));
            }
        }

    }

    private class MiscTaServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            Log.i(TAG, "MiscTaServiceConnection onServiceConnected started");
            // The proxy is stored before the button is wired, so the first click already finds a
            // non-null service.
            mMiscService = IMiscTaService.Stub.asInterface(service);
            displayResetOption();
            Log.i(TAG, "MiscTaServiceConnection onServiceConnected finished");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.i(TAG, "MiscTaServiceConnection onServiceDisconnected started");
            // The listener stays set, but onClick skips its work until onServiceConnected runs
            // again.
            mMiscService = null;
            Log.i(TAG, "MiscTaServiceConnection onServiceDisconnected finished");
        }
    }

}
