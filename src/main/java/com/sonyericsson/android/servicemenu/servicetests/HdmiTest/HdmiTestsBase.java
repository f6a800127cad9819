/*
 * Base activity for the HDMI test screens: it starts, stops, binds and unbinds the HDMI control
 * service and wraps its remote calls for subclasses. On connection it registers a callback
 * listener and then calls the subclass's doHdmiOperation. Listener callbacks are posted to a
 * Handler, which runs updateHdmiStatus on turn-on completion and on disconnect. The wrappers call
 * through the service reference set on connection, so they are meant to run after a bind has
 * connected. Each wrapper turns a RemoteException into a log line plus a neutral return value.
 */
package com.sonyericsson.android.servicemenu.servicetests.HdmiTest;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.sonyericsson.android.servicemenu.servicetests.ServiceTestsBase;
import com.sonyericsson.hdmi.controlservice.IHDMIControlService;
import com.sonyericsson.hdmi.controlservice.IHDMIControlServiceCallbackListener;

/**
 * HDMI Menu group
 *
 */
public abstract class HdmiTestsBase extends ServiceTestsBase{

    private IHDMIControlService mHdmiServiceInterface = null;

    // HDMI Service Operation callback
    private final int CALLBACK_TURN_ON_COMPLETED = 1;
    private final int CALLBACK_DISCONNECTED = 2;
    /**
     * Message codes posted by mListener; the CEC code has no branch in the handler and goes to
     * default dispatch.
     */
    private final int CALLBACK_CEC_NOT_SUPPORTED = 3;

    // HDMI Current Status Information
    private final int HDMI_STATE_UNKNOWN = -1;
    /**
     * Only READY and INUSE are consulted, by getEdidData; UNKNOWN is what getCurrentState returns
     * when the remote call fails.
     */
    private final int HDMI_STATE_STATEOFF = 0;
    private final int HDMI_STATE_NOTCONNECTED = 1;
    private final int HDMI_STATE_CONNECTED = 2;
    private final int HDMI_STATE_DISCONNECTED = 3;
    private final int HDMI_STATE_READYFOREDID = 4;
    private final int HDMI_STATE_READY = 5;
    private final int HDMI_STATE_INUSE = 6;

    /**
     * Result codes of setAvOutputParam as compared by subclasses; NO_ERROR is also what
     * setVideoResolution returns when the remote call throws.
     */
    protected final int SETAVOUTPUTPARAM_NO_ERROR = 0;
    protected final int SETAVOUTPUTPARAM_GENERAL_ERROR = 1;
    protected final int SETAVOUTPUTPARAM_NOSUPPORT_ERROR = 2;


    // HDMI_Service start Intent settings
    private final String HDMISERVICEPACKAGENAME = "com.sonyericsson.hdmi.controlservice";
    /**
     * Used both as the component class for start and stop and as the action string for binding.
     */
    private final String HDMISERVICECLASSENAME = "com.sonyericsson.hdmi.controlservice.IHDMIControlService";
    private final String SERVICESTARTOPTION = "com.sonyericsson.hdmi.controlservice.SERVICE_START_OPTION";
    private final String HDMI_SERVICE_ACTION_START = "start";
    private final String HDMI_SERVICE_ACTION_STOP = "stop";


    //  HDMIControlService Connection
    private ServiceConnection mHdmiServiceConnection=new ServiceConnection() {

        @Override
        public void onServiceDisconnected(final ComponentName name) {

            try{
                if (mHdmiServiceInterface != null) {
                    // A failure to unregister is only logged, and the reference is cleared either
                    // way.
                    mHdmiServiceInterface.removeListener(mListener);
                }
            }catch (RemoteException e){
                Log.e("HDMITestsBase",e.toString());
            }

            mHdmiServiceInterface = null;
        }

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            mHdmiServiceInterface = IHDMIControlService.Stub.asInterface(service);
            if (mHdmiServiceInterface != null) {
                try {
                    // Registering before doHdmiOperation means callbacks caused by that operation,
                    // such as turn-on completion, are delivered; if addListener throws, the
                    // operation is skipped.
                    mHdmiServiceInterface.addListener(mListener);
                    doHdmiOperation();
                } catch (RemoteException e) {
                    Log.e("HDMITestsBase",e.toString());
                }
            } else {
                Log.e("HDMITestsBase", "HDMIControlService Bind(onServiceConnected) failed");
            }
        }
    };

    // Callbacks from HDMI control service, forwarded to the handler
    private IHDMIControlServiceCallbackListener mListener = new IHDMIControlServiceCallbackListener.Stub() {

        @Override
        public void onHdmiTurnOnComplete() throws RemoteException {
            // Each callback arrives as a binder call and only posts a message, so updateHdmiStatus
            // and any view work run on the handler's thread.
            handler.sendMessage(handler.obtainMessage(CALLBACK_TURN_ON_COMPLETED));
        }


        @Override
        public void onCECNotSupported() throws RemoteException {
            handler.sendMessage(handler.obtainMessage(CALLBACK_CEC_NOT_SUPPORTED));
        }

        @Override
        public void onHdmiDisconnected() throws RemoteException {
            handler.sendMessage(handler.obtainMessage(CALLBACK_DISCONNECTED));
        }
    };



    // Define Handler
    private Handler handler = new Handler() {
        // Built with no Looper argument in a field initializer, the handler uses the looper of the
        // thread constructing the activity. Overriding dispatchMessage handles the two codes
        // before handleMessage is reached.
        @Override
        public void dispatchMessage(final Message msg) {

            if (msg.what == CALLBACK_TURN_ON_COMPLETED) {
                updateHdmiStatus();
            } else if (CALLBACK_DISCONNECTED == msg.what) {
                updateHdmiStatus();
            } else {
                super.dispatchMessage(msg);
            }
        }
    };


    /**
     * True from a bind call until the matching unbind, so unbindHdmiService can be called again,
     * as HdmiOperationMenu does after its turn-off button, without a second unbindService.
     */
    private boolean mIsBindService;


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    abstract protected void doHdmiOperation();

    abstract protected void updateHdmiStatus();


    /**
     * Start HDMI Control Service
     */
    protected void startHdmiService() {

        Intent i= new Intent();
        i.setPackage(HDMISERVICEPACKAGENAME);
        i.setClassName(HDMISERVICEPACKAGENAME,HDMISERVICECLASSENAME);
        i.setAction(HDMI_SERVICE_ACTION_START);
        // The start-option extra is sent as false along with the "start" action; HdmiOperationMenu
        // calls this before binding.
        i.putExtra(SERVICESTARTOPTION, false);
        startService(i);
    }

    /**
     * Stop HDMI Control Service
     */
    protected void stopHdmiService() {
        Intent i= new Intent();
        i.setPackage(HDMISERVICEPACKAGENAME);
        i.setClassName(HDMISERVICEPACKAGENAME,HDMISERVICECLASSENAME);
        i.setAction(HDMI_SERVICE_ACTION_STOP);
        stopService(i);
    }

    protected void bindHdmiService() {

        try {
            Intent intent = new Intent(HDMISERVICECLASSENAME).setPackage(HDMISERVICEPACKAGENAME);
            // BIND_AUTO_CREATE lets the bind create the service even if nothing started it.
            bindService(intent, mHdmiServiceConnection, Context.BIND_AUTO_CREATE);
            mIsBindService = true;
        } catch (Exception e) {
            Log.e("HDMITestsBase",e.toString());
        }


    }


    /**
     * Removes the listener and unbinds, once per bind.
     */
    protected void unbindHdmiService() {
        try {
            if (mIsBindService) {
                if (mHdmiServiceInterface != null) {
                    mHdmiServiceInterface.removeListener(mListener);
                }
                // An exception from removeListener is caught by the outer handler before
                // unbindService runs, and the flag then stays true.
                unbindService(mHdmiServiceConnection);
                mIsBindService = false;
            }
         } catch (Exception e) {
            Log.e("HDMITestsBase",e.toString());
        }
    }

    protected void turnOnStart() {
        try {
          // The service reports completion later through onHdmiTurnOnComplete, which leads to
          // updateHdmiStatus.
          mHdmiServiceInterface.turnOnStart();
        } catch (RemoteException e) {
            Log.e("HDMITestsBase","HDMIControlService turnOnStart failed");
        }

    }

    protected byte[] getHdmiStatus() {
          byte[] hdmiStatusData = null;

          try {
              hdmiStatusData = mHdmiServiceInterface.getHdmiStatus();
          } catch (RemoteException e) {
              Log.e("HDMITestsBase","HDMIControlService getHdmiStatus RemoteException");
          }

          return hdmiStatusData;
    }

    protected byte[] getEdidData() {

        byte[] hdmiEdidData = null;
        try {
            // Two remote calls: a state of 5 (READY) or 6 (INUSE) allows the EDID read, while any
            // other state, including -1 after a failed query, returns null without asking.
            int currentState = getCurrentState();
            if (currentState == HDMI_STATE_READY || currentState == HDMI_STATE_INUSE) {
                hdmiEdidData = mHdmiServiceInterface.getEdidData();
            }
        } catch (RemoteException e) {
            Log.e("HDMITestsBase","HDMIControlService getEdid failed");
        }
        return hdmiEdidData;
    }

    protected int getCurrentState() {

        int currentState = HDMI_STATE_UNKNOWN;
        try {
            currentState = mHdmiServiceInterface.getCurrentState();
        } catch (RemoteException e) {
            Log.e("HDMITestsBase" ,"HDMIControlService getCurrentState failed");
        }
        return currentState;
    }

    protected int setVideoResolution(final int videoResolution) {

        int result = SETAVOUTPUTPARAM_NO_ERROR;
        try {
            // Passes the code under the "HDMI_VIC" key and returns the service's reply; on a
            // RemoteException the initial 0 stands.
            result = mHdmiServiceInterface.setAvOutputParam("HDMI_VIC",
                    videoResolution);

        } catch (RemoteException e) {
            Log.e("HDMITestsBase","HDMIControlService setVideoFormat failed");
        }
        return result;
    }
}
