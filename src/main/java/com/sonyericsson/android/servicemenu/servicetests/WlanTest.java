/*
 * Runs an interactive WLAN service test as an activity: it turns airplane mode off and WLAN on,
 * scans for access points, hands the scan to a WlanScanList sub-activity where the user picks a
 * network, waits for that network to connect and finally requests a user-entered URL. Control
 * moves through broadcasts: onCreate registers WlanBroadcastReceiver. Its WLAN-enabled branch
 * starts the scan, and its scan branch launches the sub-activity. The result arrives in
 * onActivityResult, which arms the connect stage, and the receiver's connected branch then asks
 * for the URL. ScanResultFlg and NetStateBroadcastFlg decide which broadcasts are acted on at each
 * stage. Paths that end the test unregister the receiver and null its field, and onDestroy removes
 * the chosen network and puts WLAN and airplane mode back as they were found.
 */
package com.sonyericsson.android.servicemenu.servicetests;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.sonyericsson.android.servicemenu.Log;
import com.sonyericsson.android.servicemenu.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Builds on ServiceTestsBase, whose disableKeyguardAfterOnPause is called before starting the
 * scan-list activity and before each finish.
 */
public class WlanTest extends ServiceTestsBase {
    /*****************************************************************************
     * Static variables
     ****************************************************************************/
    private static int           RESULT_FAILED = 2;
    /**
     * onActivityResult treats resultCode 2 (RESULT_FAILED) as a connect failure and 3 as an empty
     * scan list, and tests both before the null-data check and the standard RESULT_OK and
     * RESULT_CANCELED codes.
     */
    public  static int           RESULT_EMPTY = 3;
    /*****************************************************************************
     * Private variables
     ****************************************************************************/
    /** The network the test added; none until the scan list returns one. */
    private int                  NetworkID = WifiConfiguration.INVALID_NETWORK_ID;
    /**
     * Counts empty scan-result broadcasts. It starts at 1, and the scan is given up when an empty
     * result arrives while the count is above 3, which is the fourth empty result.
     */
    private int                  ScanResultTries;
    /**
     * Supplicant DISCONNECTED transitions seen during the connect stage; reset to 0 whenever WLAN
     * reports enabled.
     */
    private int                  DisconnectCount;

    /**
     * Set only from a RESULT_OK of the scan list until the first CONNECTED network-state
     * broadcast; both the network-state and the supplicant-state branches of the receiver act only
     * while it is true.
     */
    private boolean              NetStateBroadcastFlg;
    /**
     * WLAN state found at start, read from Settings.Secure.WIFI_ON; onDestroy switches WLAN off
     * again only when this is false.
     */
    private boolean              OldWlanEnabled;
    /**
     * Airplane mode found at start; when true it is switched off in onCreate and switched back on
     * in onDestroy.
     */
    private boolean              OldAirPlaneMode;
    /**
     * Set when a scan is requested and cleared on the first scan-results broadcast, so later scan
     * broadcasts are ignored; an empty result sets it again to wait for the next broadcast.
     */
    private boolean              ScanResultFlg;

    /**
     * Security type returned by the scan list; compared with "WEP" to choose how many disconnects
     * count as failure.
     */
    private String               Security;
    /**
     * SSID returned by the scan list, used only in the connected message.
     */
    private String               SelectSSID;

    private TextView             mTextViewDisplay;
    /**
     * URL entry box, reused as the view of the URL dialog and read later by the HTTP worker
     * thread.
     */
    private EditText             mEditTextUrl;
    private IntentFilter         mIntentFilter;
    private WifiManager          mWifiManager;
    private List<ScanResult>     mScanResults            = null;
    private WlanBroadcastReceiver mWlanBroadcastReceiver = null;

    /**
     * Shown from the WLAN-enabled broadcast until scan results arrive or the user cancels.
     */
    private ProgressDialog       mScanProgressDialog;
    /**
     * Shown from a RESULT_OK of the scan list until connection, a counted disconnect, the timeout
     * or a cancel.
     */
    private ProgressDialog       mConnectProgressDialog;
    /**
     * Connection timeout timer. Null means no timeout is pending, and the runnable posted by the
     * timer checks for that before reporting failure.
     */
    private Timer                mConnectTimer           = null;
    /**
     * Main-thread handler that takes the HTTP result from the worker thread and the timeout
     * runnable from the timer thread, so UI changes are made on the main thread.
     */
    private Handler              mHandler                = null;
    /**
     * Spinner shown while the HTTP request runs; the handler dismisses it and sets it back to
     * null.
     */
    private ProgressDialog       mHttpConnectDialog      = null;

    /*****************************************************************************
     * Public Methods
     ****************************************************************************/
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Get Objects & Services */
        mWifiManager        = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        /* Get Screen objects */
        mTextViewDisplay    = new TextView(this);
        // Prefilled with the scheme, because new URL(...) needs a full URL with a protocol;
        // without one the worker thread catches the exception and reports failure.
        mEditTextUrl        = new EditText(this);
        mEditTextUrl.setWidth(50);
        mEditTextUrl.setText("http://");

        /* Reset variables */
        ScanResultFlg       = false;
        // Start in the pre-scan state; the WLAN-enabled branch sets ScanResultTries to 1 again
        // whenever it starts a scan.
        ScanResultTries     = 1;
        NetStateBroadcastFlg = false;
        DisconnectCount     = 0;

        /* Handler to take tasks from the connect HTTP thread */
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if ((msg.what == 0) || (msg.what == 1)) {
                    if (msg.what == 0) {

                        mTextViewDisplay.append("\n" + getString(R.string.sm_connect_to_txt) + " " + mEditTextUrl.getText() + " " + getString(R.string.sm_connect_ok_txt));
                        mTextViewDisplay.append("\n" + getString(R.string.sm_test_complete_txt));
                    } else {

                        mTextViewDisplay.append("\n" + getString(R.string.sm_connect_to_txt) + " " + mEditTextUrl.getText() + " " + getString(R.string.sm_connect_failed_txt));
                        mTextViewDisplay.append("\n" + getString(R.string.sm_test_stopped_txt));
                    }
                    setContentView(mTextViewDisplay);
                    if (mHttpConnectDialog != null) {
                        mHttpConnectDialog.dismiss();
                        mHttpConnectDialog = null;
                    }
                    // Dropping the receiver here makes this the end of the test; no further WLAN
                    // broadcasts are handled.
                    if (mWlanBroadcastReceiver != null) {
                        unregisterReceiver(mWlanBroadcastReceiver);
                        mWlanBroadcastReceiver = null;
                    }
                } else {
                    super.handleMessage(msg);
                }
            }
        };

        /* Reset the connect timer */
        mConnectTimer   = null;

        /* Setup the Intent Filters */
        mIntentFilter = new IntentFilter();
        // All four actions go to one receiver; which branch acts depends on the action and on the
        // stage flags.
        mIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        mIntentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        mIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mWlanBroadcastReceiver = new WlanBroadcastReceiver();
        // Registered before WLAN is switched on below, so the WIFI_STATE_CHANGED broadcast that
        // starts the scan has a listener.
        registerReceiver(mWlanBroadcastReceiver, mIntentFilter);

        /* Read current state */
        mTextViewDisplay.setText(getString(R.string.sm_enable_wlan_txt) + " ");
        setContentView(mTextViewDisplay);

        try {
            // WIFI_ON equal to 1 means WLAN was on. A missing setting is written as 0 and treated
            // as off, so onDestroy will switch WLAN off again.
            OldWlanEnabled = (Settings.Secure.getInt(getContentResolver(), Settings.Secure.WIFI_ON) == 1);
        } catch (Settings.SettingNotFoundException e) {

            Settings.Secure.putInt(getContentResolver(), Settings.Secure.WIFI_ON, 0);
            OldWlanEnabled = false;
        }

        OldAirPlaneMode = (Settings.Global.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0);

        // Airplane mode is cleared before WLAN is enabled, and ACTION_AIRPLANE_MODE_CHANGED is
        // broadcast with state false to announce the change.
        if (OldAirPlaneMode) {
            Settings.Global.putInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
            Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            intent.putExtra("state", false);
            sendBroadcast(intent);
        }
        /* Enable the WLAN if it was disabled */
        if (!OldWlanEnabled) {
            Log.i("WlanTest", "WLAN Device Disabled");
             /* Enable WLAN */
            try {
                // Only requests the change; the enabled state is reported later by a
                // WIFI_STATE_CHANGED broadcast that the receiver turns into a scan.
                mWifiManager.setWifiEnabled(true);
            } catch (Exception e) {

                // If enabling throws, the test stops here and the receiver is dropped, so no scan
                // is started.
                mTextViewDisplay.append(getString(R.string.sm_failed_txt) + " ");
                mTextViewDisplay.append("\n" + getString(R.string.sm_test_stopped_txt));
                setContentView(mTextViewDisplay);

                if (mWlanBroadcastReceiver != null ){
                    unregisterReceiver(mWlanBroadcastReceiver);
                    mWlanBroadcastReceiver = null;
                }
            }
        }
    }

    /**
     * Called when activity dies
     * Unregisters the receiver, removes the network and restores the wlan and airplane mode
     */
    @Override
    protected final void onDestroy() {
        // Stops the receiver and the timeout first, so neither acts on a finishing activity. It
        // then disables and removes the network and restores WLAN, and only after that restores
        // airplane mode.
        super.onDestroy();

        /* Unregister the Broadcast Receiver */
        if (mWlanBroadcastReceiver != null) {
            unregisterReceiver(mWlanBroadcastReceiver);
            mWlanBroadcastReceiver = null;
        }
        /* Stop the connect timer */
        if (mConnectTimer != null) {
            mConnectTimer.cancel();
            mConnectTimer = null;
        }
        /* Disable the Connection and remove it from the supplicant */
        mWifiManager.disableNetwork(NetworkID);
        mWifiManager.removeNetwork(NetworkID);

        /* Disable WLAN if it was disabled */
        if (!OldWlanEnabled) {
            mWifiManager.setWifiEnabled(false);
        }

        // Blocks the main thread, polling every 250 ms, until WLAN leaves ENABLING or DISABLING,
        // so airplane mode is restored only after the WLAN change above has settled.
        WaitForState();

        if (OldAirPlaneMode) {
            // Mirrors the step in onCreate: writes the setting back to 1 and announces it with
            // state true.
            Settings.Global.putInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
            Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            intent.putExtra("state", true);
            sendBroadcast(intent);
        }
    }

    /**
     * Return method for sub activities
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes are tested in order: the two custom codes, then a missing Intent, then RESULT_OK
        // and RESULT_CANCELED. Any result with null data that is neither 2 nor 3 finishes the
        // activity, whatever its code.
        if (resultCode == RESULT_FAILED) {
            /* Unregister the Broadcast Receiver */
            if (mWlanBroadcastReceiver != null) {
                unregisterReceiver(mWlanBroadcastReceiver);
                mWlanBroadcastReceiver = null;
            }
            mTextViewDisplay.append("\n" + getString(R.string.sm_connect_failed_txt));
            mTextViewDisplay.append("\n" + getString(R.string.sm_test_stopped_txt));
            setContentView(mTextViewDisplay);
            return;

        } else if (resultCode == RESULT_EMPTY) {
            /* Unregister the Broadcast Receiver */
            if (mWlanBroadcastReceiver != null) {
                unregisterReceiver(mWlanBroadcastReceiver);
                mWlanBroadcastReceiver = null;
            }
            // Reports that the scan list had nothing to offer and stops the test without finishing
            // the activity.
            mTextViewDisplay.append("\n" + getString(R.string.sm_no_scan_result_txt));
            mTextViewDisplay.append("\n" + getString(R.string.sm_test_stopped_txt));
            return;

        } else if (data == null) {
            /* Unregister the Broadcast Receiver */
            if (mWlanBroadcastReceiver != null) {
                unregisterReceiver(mWlanBroadcastReceiver);
                mWlanBroadcastReceiver = null;
            }
            // Null data means there is nothing to connect to, so the activity finishes.
            disableKeyguardAfterOnPause();
            finish();

        } else if (resultCode == Activity.RESULT_OK) {

            // Reads the network id, which onDestroy later disables and removes, the security type
            // for the disconnect threshold and the SSID for the success message.
            NetworkID = data.getExtras().getInt("NETWORK_ID");
            Security = data.getExtras().getString("SECURITY");
            SelectSSID = data.getExtras().getString("SET_SSID");

            /* Set Network state brd cast flag to process connection */
            NetStateBroadcastFlg = true;

            /* Display a dialog while we wait for the connection to finish */
            mConnectProgressDialog = new ProgressDialog(this);
            mConnectProgressDialog.setMessage(getString(R.string.sm_connecting_txt));
            mConnectProgressDialog.setCancelable(false);
            mConnectProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            // Cancel ends the connect stage and its timeout and finishes the activity; onDestroy
            // then removes the network.
            mConnectProgressDialog.setButton2("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (mWlanBroadcastReceiver != null) {
                        unregisterReceiver(mWlanBroadcastReceiver);
                        mWlanBroadcastReceiver = null;
                    }
                    mConnectProgressDialog.dismiss();
                    if (mConnectTimer != null) {
                        mConnectTimer.cancel();
                        mConnectTimer = null;
                    }
                    disableKeyguardAfterOnPause();
                    finish();
                }
            });

            mConnectProgressDialog.show();

            /* Start an Exit timer if we have not already done so */
            if (mConnectTimer == null) {
                // 20000 ms timeout. The TimerTask runs on the timer's own thread, so it only posts
                // a Runnable to mHandler, and the dialog and view changes happen on the main
                // thread.
                mConnectTimer = new Timer();
                mConnectTimer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            //Connect timer expired. Connection did not succeed
                            mHandler.post(
                                new Runnable(){
                                        public void run() {
                                            // Dropped when the connect ended or the activity
                                            // went first.
                                            if (mConnectTimer == null) {
                                                return;
                                            }
                                            mConnectTimer.cancel();
                                            mConnectTimer = null;
                                            mConnectProgressDialog.dismiss();
                                            if (mWlanBroadcastReceiver != null) {
                                                unregisterReceiver(mWlanBroadcastReceiver);
                                                mWlanBroadcastReceiver = null;
                                            }

                                            // Reached when 20 s pass without a CONNECTED
                                            // broadcast, a counted disconnect or a cancel; it
                                            // reports failure and stops the test.
                                            mTextViewDisplay.append("\n" + getString(R.string.sm_connect_failed_txt));
                                            mTextViewDisplay.append("\n" + getString(R.string.sm_test_stopped_txt));
                                            setContentView(mTextViewDisplay);
                                        }
                               }
                           );
                        }
                    }, 20000);
             }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            /* Unregister the Broadcast Receiver */
            if (mWlanBroadcastReceiver != null) {
                unregisterReceiver(mWlanBroadcastReceiver);
                mWlanBroadcastReceiver = null;
            }
            // The user left the scan list without a choice, so the activity finishes without
            // connecting.
            disableKeyguardAfterOnPause();
            finish();
        }
    }

    /**
     * Wait while Wlan is disabling or enabling
     */
    public void WaitForState() {

        // Polls getWifiState every 250 ms and returns as soon as the state is anything other than
        // DISABLING or ENABLING, including UNKNOWN. An interrupt is printed and polling continues.
        while (true) {
            if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLING
              || mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
                try {
                    Thread.sleep(250);
                } catch(InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
    }

    /*****************************************************************************
     * Private Methods
     ****************************************************************************/
    /**
     * Wlan Intent Receiver
     * Contains intents to handle the wlan testing
     */
    private class WlanBroadcastReceiver extends BroadcastReceiver {

        /**
         * URL text last read by the HTTP worker thread.
         */
        String              UrlText;
        NetworkInfo.DetailedState NetworkDetailedState;
        SupplicantState     NewSupplicantState;
        /**
         * Last WIFI_STATE_CHANGED value, or WIFI_STATE_UNKNOWN when the extra is absent; -1 only
         * before the first such broadcast.
         */
        int WlanStateResult = -1;

        @Override
        public void onReceive(Context context, Intent intent) {

            // Runs on the main thread for each registered action. Each branch handles one stage
            // and acts only while its stage flag is set, except WIFI_STATE_CHANGED, which is
            // always handled and starts a new scan whenever WLAN reports enabled.
            String action = intent.getAction();

            /*
             * Network State Changed Action Intent fires when connection to access point is made
             * we will open a dialog asking for a URL.
            */
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION) && NetStateBroadcastFlg) {

                /* Get network state from the intent */
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                /* Check that the device has successfully connected to the AP */
                if (info.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {

                    // Cleared at once so later CONNECTED broadcasts and supplicant changes are
                    // ignored, and the URL dialog is shown only once.
                    NetStateBroadcastFlg = false;

                    /* Remove the connect dialog */
                    mConnectProgressDialog.dismiss();

                    /* Remove the connect timer */
                    if (mConnectTimer != null) {
                        mConnectTimer.cancel();
                        mConnectTimer = null;
                    }
                    /* Display connected message */
                    mTextViewDisplay.append("\n" + getString(R.string.sm_connect_to_txt) + " " + SelectSSID +  " " + getString(R.string.sm_success_connect_to_access_point_txt));
                    setContentView(mTextViewDisplay);

                    /* Request an URL Dialog */
                    AlertDialog.Builder dialog = new AlertDialog.Builder(WlanTest.this);
                    dialog.setIcon(0);
                    dialog.setTitle(getString(R.string.sm_connect_to_url_txt));
                    dialog.setView(mEditTextUrl);
                    // Not cancelable, so the dialog is closed only through Connect or Cancel.
                    dialog.setCancelable(false);

                    dialog.setPositiveButton("Connect", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            /* Display a connect dialog */
                            mHttpConnectDialog = new ProgressDialog(WlanTest.this);
                            mHttpConnectDialog.setMessage(getString(R.string.sm_connecting_txt));
                            mHttpConnectDialog.setCancelable(false);
                            mHttpConnectDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            mHttpConnectDialog.show();

                            // The HTTP request runs on a new thread, and its result returns to the
                            // main thread through mHandler.
                            new Thread(new Runnable() {
                                /*
                                 * Process the requested url connection, this is parented by a thread
                                 */
                                public void run() {
                                    connectHttpURL();
                                 }

                                /*
                                 * Opens a connection within the http thread
                                 * Informes the main thread that the test is finished
                                 */
                                private void connectHttpURL() {
                                    HttpURLConnection http;
                                    URL url;
                                    int connectResult = 1;

                                    UrlText = mEditTextUrl.getText().toString();

                                    try {
                                        // Any exception leaves connectResult at 1. That covers a
                                        // malformed URL, a non-HTTP URL that fails the cast and a
                                        // network error. Success only means connect() returned; no
                                        // response code or body is read.
                                        url  = new URL(UrlText);
                                        http = (HttpURLConnection) url.openConnection();
                                        http.setRequestMethod("GET");
                                        http.connect();

                                        http.disconnect();
                                        connectResult = 0;
                                    } catch (Exception e) {
                                        connectResult = 1;
                                    } finally {
                                        /*
                                         * Finished response, always send the handler an
                                         * end message with the result
                                         */
                                        Message msg = new Message();
                                        // what carries the result code, 0 or 1, that the
                                        // main-thread handler switches on.
                                        msg.what    = connectResult;
                                        mHandler.sendMessage(msg);
                                    }
                                }
                            }).start();
                         }
                    });

                    // Cancel skips the URL step and finishes; the connected network is removed in
                    // onDestroy.
                    dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                             if (mWlanBroadcastReceiver != null) {
                                 unregisterReceiver(mWlanBroadcastReceiver);
                                 mWlanBroadcastReceiver = null;
                             }
                             disableKeyguardAfterOnPause();
                             finish();
                         }
                    });
                    dialog.show();
                }

            /*
             * Scan Result Action intent fires when scan result
             * Will start new activity for user to select ssid
             */
            } else if ((action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) && (ScanResultFlg)) {

                /* Disable scan results, stop multiple intents of scan */
                ScanResultFlg = false;
                Log.i("WlanTest", "SCAN RESULTS AVAILABLE ACTION");

                /* Get the results of the scan */
                mScanResults = mWifiManager.getScanResults();

                /* If scan list is empty increase scan counter */
                if ((mScanResults == null) || (mScanResults.size() == 0)) {

                    // Example: empty results at tries 1, 2 and 3 each raise the counter and wait.
                    // An empty result at try 4 reports that no access points were found and stops
                    // the test. No new scan is requested here, so a retry depends on another scan
                    // broadcast arriving.
                    if (ScanResultTries > 3) {

                        mScanProgressDialog.dismiss();

                        if (mWlanBroadcastReceiver != null) {
                            unregisterReceiver(mWlanBroadcastReceiver);
                            mWlanBroadcastReceiver = null;
                        }
                        mTextViewDisplay.append("\n" + getString(R.string.sm_access_points_not_found_txt));
                        mTextViewDisplay.append("\n" + getString(R.string.sm_test_stopped_txt));
                        setContentView(mTextViewDisplay);

                    } else {

                    Log.i("WlanTest", "Empty scan res list at try: " + ScanResultTries);
                    ScanResultTries++;
                    ScanResultFlg = true;
                    }
                } else {

                    /* Remove the dialog and start a new task to select the ssid */
                   mScanProgressDialog.dismiss();

                   mTextViewDisplay.append("\n" + getString(R.string.sm_access_points_found_txt));
                   setContentView(mTextViewDisplay);

                   // Request code 21 is not checked in onActivityResult; only the result code
                   // decides the path.
                   disableKeyguardAfterOnPause();

                   Intent intent1 = new Intent(WlanTest.this, WlanScanList.class);
                   startActivityForResult(intent1, 21);
                }

            /* Supplicant state changes while connecting are shown in the connect dialog */
            } else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION) && NetStateBroadcastFlg) {

                // Maps the supplicant state to a network DetailedState, which chooses the text
                // shown in the connect dialog.
                NewSupplicantState        = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                NetworkDetailedState      = WifiInfo.getDetailedStateOf(NewSupplicantState);

                /* Show current state in dialog */
                if (NetworkDetailedState == NetworkInfo.DetailedState.CONNECTING) {
                    mConnectProgressDialog.setMessage("Connecting");
                    Log.i("WlanTest", "NetworkDetailedState = Connecting");

                } else if (NetworkDetailedState == NetworkInfo.DetailedState.DISCONNECTED) {

                    // Counted only while NetStateBroadcastFlg is set, that is during the connect
                    // stage.
                    DisconnectCount++;
                    mConnectProgressDialog.setMessage("Disconnected");
                    Log.i("WlanTest", "NetworkDetailedState = Disconnected");

                    /* Treat the first disconnect (second one for WEP) as a failed connection */
                    if (((!(Security.equals("WEP"))) && (DisconnectCount == 1)) ||
                        ((Security.equals("WEP")) && (DisconnectCount == 2))) {

                        /* Remove progress dialog */
                        mConnectProgressDialog.dismiss();
                        // Example: with a non-WEP Security the first DISCONNECTED ends the test;
                        // with "WEP" the first is tolerated and the second ends it. The receiver
                        // is unregistered at that point, so later counts are never seen.
                        if (mConnectTimer != null) {
                            mConnectTimer.cancel();
                            mConnectTimer = null;
                        }

                        if (mWlanBroadcastReceiver != null) {
                            unregisterReceiver(mWlanBroadcastReceiver);
                            mWlanBroadcastReceiver = null;
                        }
                        mTextViewDisplay.append("\n" + getString(R.string.sm_connect_failed_txt));
                        mTextViewDisplay.append("\n" + getString(R.string.sm_test_stopped_txt));
                        setContentView(mTextViewDisplay);
                    }

                } else if (NetworkDetailedState == NetworkInfo.DetailedState.DISCONNECTING) {
                    mConnectProgressDialog.setMessage(getString(R.string.sm_disconnected_txt));

                } else if (NetworkDetailedState == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                    mConnectProgressDialog.setMessage(getString(R.string.sm_obtaining_ip_addr_txt));
                }

            /* Receive wlan state */
            } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {

                /* Check if wifi has been turned on */
                WlanStateResult = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                                WifiManager.WIFI_STATE_UNKNOWN);

                // Each ENABLED broadcast resets the disconnect count, starts a fresh scan and
                // shows a new scan dialog.
                if (WlanStateResult == WifiManager.WIFI_STATE_ENABLED) {

                    /* Reset Disconnect count */
                    DisconnectCount = 0;

                    /* Show that wifi is on */
                    mTextViewDisplay.append(getString(R.string.sm_ok_txt));
                    setContentView(mTextViewDisplay);

                    /* Scan for results to get AP's available */
                    mWifiManager.startScan();
                    mTextViewDisplay.append("\n" + getString(R.string.sm_serching_txt));
                    setContentView(mTextViewDisplay);

                    /* Start listening for scan results */
                    ScanResultFlg = true;
                    ScanResultTries = 1;

                    /* Display a dialog while we wait for the scan */
                    mScanProgressDialog = new ProgressDialog(WlanTest.this);
                    mScanProgressDialog.setMessage(getString(R.string.sm_scanning_txt));
                    mScanProgressDialog.setCancelable(false);
                    mScanProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                    // Cancel during scanning drops the receiver and finishes the activity without
                    // choosing a network.
                    mScanProgressDialog.setButton2("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                           if (mWlanBroadcastReceiver != null) {
                               unregisterReceiver(mWlanBroadcastReceiver);
                               mWlanBroadcastReceiver = null;
                           }
                           mScanProgressDialog.dismiss();
                           disableKeyguardAfterOnPause();
                           finish();
                        }
                    });
                    mScanProgressDialog.show();
                }
            }
        }
    }
}
