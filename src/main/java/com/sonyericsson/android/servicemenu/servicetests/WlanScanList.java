/*
 * Lets a service-menu test pick a scanned Wi-Fi access point, enter its credentials and join it,
 * then reports the outcome to the calling activity. onCreate gets the scan list from
 * getRefinedScanResult, which also obtains the WifiManager and merges duplicate entries, and shows
 * the SSIDs as a list. The chosen row's capabilities string selects a WEP, WPA2-PSK, WPA-PSK, EAP
 * or open dialog. The WEP and PSK dialogs check the key with isWepKey, isHexWepKey, isSharedKey
 * and isHex, and the EAP dialog builds its configuration from its own spinners and fields. Once a
 * key passes, Connect adds and enables the network and returns NETWORK_ID, SECURITY and SET_SSID
 * extras; every Connect or Cancel button ends the activity with a result code.
 */
package com.sonyericsson.android.servicemenu.servicetests;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.security.KeyStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.sonyericsson.android.servicemenu.Log;
import com.sonyericsson.android.servicemenu.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The WLAN AP Select dialog and Configure the AP's password dialog
 */
public class WlanScanList extends ServiceTestsBase {

    /**
     * Result code for an entered WEP or PSK key that fails the length or format checks; 2 is
     * distinct from Activity.RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell a
     * rejected key from a cancel.
     */
    private static int RESULT_FAILED = 2;
    /**
     * Filtered scan list from getRefinedScanResult, or null when the platform returned no scan
     * results. It is assigned once in onCreate, and every click handler indexes it by the dialog
     * row the user picked.
     */
    private List<ScanResult> mScanResults = null;
    /**
     * One EditText serves as the key entry view of the WEP, WPA2 and WPA dialogs, and each Connect
     * handler reads its text when pressed. Only one of those dialogs opens per run, because each
     * of its buttons finishes the activity.
     */
    private EditText mEditTextPassword;
    /**
     * Set as a side effect of getRefinedScanResult, so it is ready before any Connect handler
     * calls addNetwork or enableNetwork.
     */
    private WifiManager mWifiManager;
    /**
     * Substrings matched against ScanResult.capabilities: index 0 for WEP, 1 for WPA2, 2 for WPA.
     * Because "WPA2" also contains "WPA", the WPA2 test has to stay ahead of the WPA test in
     * onCreate.
     */
    private String[] SecurityMode = {
            "WEP", "WPA2", "WPA"
    };

    /**
     * Builds the access-point list dialog, or ends at once with WlanTest.RESULT_EMPTY when the
     * scan list is null. The chosen row's capabilities pick one of five nested dialogs. All
     * credential entry, network creation and result reporting happens inside their button
     * handlers, so onCreate returns as soon as the list dialog is shown.
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        List<String> ScanListArray = new ArrayList<String>();
        final String[] ScanList;
        // Created before any dialog so that the same view can be placed in whichever key dialog
        // the user opens; setWidth takes pixels.
        mEditTextPassword = new EditText(this);
        mEditTextPassword.setWidth(50);
        // Has to run before any dialog: besides filtering the scan list, it assigns mWifiManager,
        // which the Connect handlers use.
        mScanResults = getRefinedScanResult();

        // Only a null list from the platform reaches this branch. An empty filtered list goes to
        // the else branch and shows a list with no rows, where Cancel is the only exit.
        if (mScanResults == null) {
            Log.w("WlanScanList", "The WIFI scan result is null");
            setResult(WlanTest.RESULT_EMPTY);
            // finish() does not return from onCreate; the else branch is what keeps the dialog
            // code below from running.
            finish();
        } else {
            int ResultSize = mScanResults.size();
            for (int Count = 0; Count < ResultSize; Count++) {
                // Inserting at index Count is an append, because the list holds exactly Count
                // items at that point. Row i of the dialog therefore maps to mScanResults.get(i),
                // and every click handler relies on that through listnum.
                ScanListArray.addAll(Count, Arrays.asList(new String[] {
                    mScanResults.get(Count).SSID
                }));
                Log.i("WlanScanList", "ScanResult " + Count + " = " + mScanResults.get(Count));
            }

            // Rows show SSIDs only. The same SSID can still appear twice when its entries differ
            // in security type, because getRefinedScanResult merges only on SSID plus getSecurity.
            ScanList = ScanListArray.toArray(new String[0]);
            // Not cancelable, so the back key cannot dismiss it and the user must pick a row or
            // press Cancel. Resources.getText with id 0 falls back to the given default, so the
            // buttons read Connect and Cancel as literal text.
            new AlertDialog.Builder(this).setTitle("Select Access Point")
            .setIcon(0).setCancelable(false).setItems(ScanList,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, final int listnum) {
                            // listnum is the row position and indexes mScanResults directly. The
                            // field is assigned once in onCreate, so the rows and entries stay
                            // aligned for as long as the dialog is open.
                            String capabilities = mScanResults.get(listnum).capabilities;

                            // The raw capabilities, for example [WPA2-PSK-CCMP][ESS], decide which
                            // branch below is taken, so logging them shows why a given dialog
                            // appeared.
                            Log.i("WlanScanList", "Click Scan List capabilities = "
                                    + capabilities);
                            /* This case is checked for WEP security */
                            if (capabilities.contains(SecurityMode[0])) {
                                Log.i("WlanScanList", "Secured is WEP");
                                // All three key dialogs share this shape: a title, the shared
                                // EditText, Connect and Cancel, and no cancel by back key.
                                new AlertDialog.Builder(WlanScanList.this).setIcon(0)
                                        .setCancelable(false)
                                        .setTitle(getString(R.string.sm_security_wep_txt)).
                                        setView(mEditTextPassword).setPositiveButton(
                                                getResources().getText(0, "Connect"),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog,
                                                                            int which) {
                                                        WifiConfiguration Configuration =
                                                                new WifiConfiguration();
                                                        String PasswordText =
                                                            mEditTextPassword.getText()
                                                        .toString();
                                                        // An empty key, or one whose length is not 5, 13, 10
                                                        // or 26, ends the activity with RESULT_FAILED
                                                        // instead of asking again, and no network is added.
                                                        if (TextUtils.isEmpty(PasswordText)
                                                                || !isWepKey(PasswordText)) {
                                                            disableKeyguardAfterOnPause();
                                                            setResult(RESULT_FAILED);
                                                            finish();
                                                        } else {
                                                            // Hex keys are stored unquoted and anything else in
                                                            // double quotes, following WifiConfiguration's rule
                                                            // that a quoted value is literal text. Example:
                                                            // 0123456789 (10 hex digits) is stored as is, while
                                                            // abcde (5 characters) becomes "abcde". A 10- or
                                                            // 26-character key containing a non-hex character is
                                                            // treated as text.
                                                            if (isHexWepKey(PasswordText)) {
                                                                Configuration.wepKeys[0] =
                                                                        PasswordText;
                                                            } else {
                                                                Configuration.wepKeys[0] = "\""
                                                                        + PasswordText + "\"";
                                                            }
                                                            // The SSID is quoted for the same reason as a text
                                                            // key; the BSSID is set from the chosen scan entry
                                                            // as is.
                                                            Configuration.SSID = "\""
                                                                    + mScanResults.get(listnum).
                                                                    SSID + "\"";
                                                            Configuration.BSSID = mScanResults
                                                                    .get(listnum).BSSID;
                                                            // Open and shared-key authentication and both WEP
                                                            // key sizes are all allowed, so one configuration
                                                            // serves WEP-40 and WEP-104 access points. Key
                                                            // management NONE together with wepKeys is how
                                                            // WifiConfiguration expresses static WEP.
                                                            Configuration.allowedAuthAlgorithms
                                                            .set(
                                                                    WifiConfiguration
                                                                    .AuthAlgorithm.
                                                                    OPEN);
                                                            Configuration.allowedAuthAlgorithms
                                                            .set(
                                                                    WifiConfiguration
                                                                    .AuthAlgorithm.
                                                                    SHARED);
                                                            Configuration.allowedGroupCiphers.
                                                            set(WifiConfiguration.GroupCipher.
                                                            WEP40);
                                                            Configuration.allowedGroupCiphers.
                                                            set(WifiConfiguration.GroupCipher.
                                                                    WEP104);
                                                            Configuration.allowedKeyManagement
                                                            .set(
                                                                    WifiConfiguration.KeyMgmt
                                                                    .NONE);
                                                            Configuration.
                                                            allowedPairwiseCiphers.set(
                                                                    WifiConfiguration.PairwiseCipher
                                                                            .NONE);
                                                            Log.i("WlanScanList",
                                                                "Configuration = "
                                                                        + Configuration);

                                                            Intent intent = new Intent();
                                                            // addNetwork returns the new network id, or -1 when
                                                            // the platform rejects the configuration; the value
                                                            // is enabled and passed back in NETWORK_ID exactly
                                                            // as returned.
                                                            int NetworkId =
                                                                mWifiManager.addNetwork(
                                                                        Configuration);
                                                            // With disableOthers set to true, enabling this
                                                            // network also disables the other configured
                                                            // networks, so the device tries this one.
                                                            mWifiManager.enableNetwork(NetworkId,
                                                                    true);
                                                            // The caller receives NETWORK_ID, SECURITY and
                                                            // SET_SSID. SET_SSID is the bare SSID, without the
                                                            // quotes added to the configuration.
                                                            intent.putExtra("NETWORK_ID",
                                                                    NetworkId);
                                                            intent.putExtra("SECURITY", "WEP");
                                                            intent.putExtra(
                                                                    "SET_SSID",
                                                                    mScanResults.get(listnum).SSID);
                                                            // Every button handler in these dialogs calls
                                                            // disableKeyguardAfterOnPause before finish, and
                                                            // sets the result before finish so that it reaches
                                                            // the caller.
                                                            disableKeyguardAfterOnPause();
                                                            setResult(RESULT_OK, intent);
                                                            finish();
                                                        }
                                                    }
                                                }).setNegativeButton(getResources().getText(0, "Cancel"),
                                                new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                    final int which) {
                                                // Cancel here ends the whole activity with
                                                // RESULT_CANCELED rather than going back to the
                                                // access-point list.
                                                disableKeyguardAfterOnPause();
                                                setResult(RESULT_CANCELED);
                                                finish();
                                            }
                                        }).show();
                            } else if (capabilities.contains(SecurityMode[1])
                                        && capabilities.contains("PSK")) {
                                // Reached when capabilities contain both WPA2 and PSK, for example
                                // [WPA-PSK-CCMP][WPA2-PSK-CCMP][ESS]. An entry like
                                // [WPA2-EAP-CCMP] has no PSK, so it skips both PSK branches.
                                Log.i("WlanScanList", "Secured is WPA2/PSK");
                                new AlertDialog.Builder(WlanScanList.this).setIcon(0)
                                        .setCancelable(false)
                                        .setTitle(getString(R.string.sm_security_wpa2_txt)).
                                        setView(mEditTextPassword).setPositiveButton(
                                                getResources().getText(0, "Connect"),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog,
                                                                            int which) {
                                                        WifiConfiguration Configuration =
                                                                new WifiConfiguration();
                                                        String PasswordText =
                                                            mEditTextPassword.getText()
                                                            .toString();
                                                        // A key outside 8 to 64 characters (isSharedKey)
                                                        // ends the activity with RESULT_FAILED, and no
                                                        // network is added.
                                                        if (TextUtils.isEmpty(PasswordText)
                                                                || !isSharedKey(PasswordText)) {
                                                            disableKeyguardAfterOnPause();
                                                            setResult(RESULT_FAILED);
                                                            finish();
                                                        } else {
                                                            // Exactly 64 hex digits are taken as a raw
                                                            // pre-shared key and stored unquoted; any other
                                                            // accepted key is a passphrase and is quoted.
                                                            // Example: password1 becomes "password1", while a
                                                            // 64-character hex string stays bare. A 64-character
                                                            // string with a non-hex character is quoted as a
                                                            // passphrase.
                                                            if (PasswordText.length() == 64
                                                                    && isHex(PasswordText)) {
                                                                Configuration.preSharedKey =
                                                                    PasswordText;
                                                            } else {
                                                                Configuration.preSharedKey = "\""
                                                                        + PasswordText + "\"";
                                                            }
                                                            Configuration.SSID = "\""
                                                                    + mScanResults.get(listnum).
                                                                    SSID + "\"";
                                                            Configuration.BSSID = mScanResults
                                                                    .get(listnum).BSSID;
                                                            // TKIP and CCMP are both allowed as group and
                                                            // pairwise ciphers, so access points using either
                                                            // are accepted. Protocol.RSN selects WPA2; the WPA
                                                            // branch below is the same except that it sets
                                                            // Protocol.WPA.
                                                            Configuration.allowedGroupCiphers.
                                                                set(
                                                                        WifiConfiguration
                                                                                .GroupCipher.
                                                                                TKIP);
                                                            Configuration.
                                                                allowedGroupCiphers.set(
                                                                        WifiConfiguration
                                                                                .GroupCipher.
                                                                                CCMP);
                                                            Configuration.
                                                                allowedKeyManagement.set(
                                                                        WifiConfiguration
                                                                                .KeyMgmt.
                                                                                WPA_PSK);
                                                            Configuration.
                                                                allowedPairwiseCiphers.set(
                                                                        WifiConfiguration.
                                                                                    PairwiseCipher
                                                                                    .TKIP);
                                                            Configuration.
                                                                allowedPairwiseCiphers.set(
                                                                        WifiConfiguration.
                                                                                    PairwiseCipher
                                                                                    .CCMP);
                                                            Configuration.allowedProtocols.
                                                                set(
                                                                        WifiConfiguration.Protocol.
                                                                                RSN);
                                                            Log.i("WlanScanList",
                                                                    "Configuration = "
                                                                        + Configuration);

                                                            Intent intent = new Intent();
                                                            int NetworkId =
                                                                mWifiManager.addNetwork(
                                                                        Configuration);
                                                            mWifiManager.enableNetwork(NetworkId,
                                                                    true);
                                                            intent.putExtra("NETWORK_ID",
                                                                    NetworkId);
                                                            // SECURITY tells the caller which branch produced
                                                            // the network: WEP, WPA2, WPA, EAP or NONE.
                                                            intent.putExtra("SECURITY", "WPA2");
                                                            intent.putExtra(
                                                                        "SET_SSID",
                                                                        mScanResults.get(listnum)
                                                                                .SSID);
                                                            disableKeyguardAfterOnPause();
                                                            setResult(RESULT_OK, intent);
                                                            finish();
                                                        }
                                                    }
                                                }).setNegativeButton(
                                                getResources().getText(0, "Cancel"),
                                                new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                    final int which) {
                                                disableKeyguardAfterOnPause();
                                                setResult(RESULT_CANCELED);
                                                finish();
                                            }
                                        }).show();
                            } else if (capabilities.contains(SecurityMode[2])
                                    && capabilities.contains("PSK")) {

                               // Reached only when capabilities contain WPA and PSK but neither
                               // WEP nor WPA2, for example [WPA-PSK-TKIP][ESS].
                               Log.i("WlanScanList", "Secured is WPA/PSK");
                                new AlertDialog.Builder(WlanScanList.this).setIcon(0)
                                        .setCancelable(false)
                                        .setTitle(getString(R.string.sm_security_wpa_txt)).
                                        setView(mEditTextPassword).setPositiveButton(
                                                getResources().getText(0, "Connect"),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog,
                                                                            int which) {
                                                        WifiConfiguration Configuration =
                                                                new WifiConfiguration();
                                                        String PasswordText =
                                                                    mEditTextPassword.getText().
                                                                                toString();
                                                        // Same 8-to-64 length rule and RESULT_FAILED exit as
                                                        // the WPA2 dialog.
                                                        if (TextUtils.isEmpty(PasswordText)
                                                                    || !isSharedKey(PasswordText)) {
                                                            disableKeyguardAfterOnPause();
                                                            setResult(RESULT_FAILED);
                                                            finish();
                                                        } else {
                                                            if (PasswordText.length() == 64
                                                                    && isHex(PasswordText)) {
                                                                Configuration.preSharedKey =
                                                                PasswordText;
                                                            } else {
                                                                Configuration.preSharedKey = "\""
                                                                        + PasswordText
                                                                          + "\"";
                                                            }
                                                            Configuration.SSID = "\""
                                                                    + mScanResults
                                                                    .get(listnum).SSID + "\"";
                                                            Configuration.BSSID =
                                                                    mScanResults
                                                                    .get(listnum).BSSID;
                                                            Configuration.allowedGroupCiphers
                                                                        .set(
                                                                        WifiConfiguration.
                                                                                GroupCipher.
                                                                                TKIP);
                                                            Configuration.allowedGroupCiphers
                                                                        .set(
                                                                                WifiConfiguration.
                                                                                GroupCipher.
                                                                                CCMP);
                                                            Configuration.allowedKeyManagement
                                                                        .set(
                                                                                WifiConfiguration.
                                                                                KeyMgmt.WPA_PSK);
                                                            Configuration.allowedPairwiseCiphers
                                                                        .set(
                                                                WifiConfiguration.PairwiseCipher.
                                                                                        TKIP);
                                                            Configuration.allowedPairwiseCiphers
                                                                        .set(
                                                                                WifiConfiguration.
                                                                                PairwiseCipher.
                                                                                        CCMP);
                                                            // The only setting that differs from the WPA2
                                                            // branch: Protocol.WPA instead of RSN.
                                                            Configuration.allowedProtocols.set(
                                                                        WifiConfiguration.
                                                                                Protocol.WPA);
                                                            Log.i("WlanScanList",
                                                        "Configuration = " + Configuration);
                                                            Intent intent = new Intent();
                                                            int NetworkId = mWifiManager.
                                                                    addNetwork(Configuration);
                                                            mWifiManager.enableNetwork(NetworkId,
                                                                        true);
                                                            intent.putExtra("NETWORK_ID",
                                                                        NetworkId);
                                                            intent.putExtra("SECURITY", "WPA");
                                                            intent.putExtra("SET_SSID",
                                                                        mScanResults.
                                                                        get(listnum).SSID);
                                                            disableKeyguardAfterOnPause();
                                                            setResult(RESULT_OK, intent);
                                                            finish();
                                                        }
                                                    }
                                                }).setNegativeButton(getResources().getText(0, "Cancel"),
                                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                        final int which) {
                                                disableKeyguardAfterOnPause();
                                                setResult(RESULT_CANCELED);
                                                finish();
                                            }
                                        }).show();
                            } else if (capabilities.contains("EAP")) {
                                // Entries with EAP that matched none of the earlier branches, such
                                // as [WPA2-EAP-CCMP], use a custom dialog that builds the whole
                                // enterprise configuration. Connect here adds a network without
                                // any field check.
                                final WifiEAPDialog eapDialog =
                                        new WifiEAPDialog(WlanScanList.this);
                                // Title and buttons are set before show, which runs
                                // WifiEAPDialog.onCreate and inflates its layout.
                                eapDialog.setTitle(getString(R.string.sm_security_eap_txt));
                                eapDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                                                getResources().getText(0, "Connect"),
                                                new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                    int which) {
                                                // getConfig reads the spinners and text fields found
                                                // in WifiEAPDialog.onCreate, so it only works once
                                                // the dialog has been shown, as it has by the time
                                                // Connect is pressed. Only the SSID and BSSID are
                                                // added here.
                                                WifiConfiguration Configuration =
                                                        eapDialog.getConfig();
                                                Configuration.SSID = "\""
                                                        + mScanResults.get(listnum).SSID
                                                        + "\"";
                                                Configuration.BSSID = mScanResults.
                                                        get(listnum).BSSID;
                                                Log.d("WlanScanList", "Configuration = "
                                                        + Configuration);
                                                Intent intent = new Intent();
                                                int NetworkId = mWifiManager.addNetwork(
                                                                    Configuration);
                                                mWifiManager.enableNetwork(NetworkId, true);
                                                intent.putExtra("NETWORK_ID", NetworkId);
                                                intent.putExtra("SECURITY", "EAP");
                                                intent.putExtra("SET_SSID", mScanResults.
                                                                    get(listnum).SSID);
                                                disableKeyguardAfterOnPause();
                                                setResult(RESULT_OK, intent);
                                                finish();
                                            }
                                });
                                eapDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                                                getResources().getText(0, "Cancel"),
                                                new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                        final int which) {
                                                // Same result as the other Cancel buttons, though
                                                // here setResult comes before
                                                // disableKeyguardAfterOnPause; both still come
                                                // before finish.
                                                setResult(RESULT_CANCELED);
                                                disableKeyguardAfterOnPause();
                                                finish();
                                            }
                                });
                                // Not cancelable, so the dialog is left only through Connect or
                                // Cancel.
                                eapDialog.setCancelable(false);
                                eapDialog.show();
                            } else {
                                // Fallback for any other capabilities, for example [ESS]. No key
                                // is asked for, and the network is added as open.
                                new AlertDialog.Builder(WlanScanList.this).setIcon(0)
                                        .setCancelable(false)
                                        .setTitle(getString(R.string.sm_security_none_txt)).
                                        setPositiveButton(getResources().getText(0, "Connect"), new
                                                DialogInterface
                                                .OnClickListener() {
                                                    public void onClick(DialogInterface dialog, 
                                                                                int which) {
                                                        WifiConfiguration Configuration =
                                                                new WifiConfiguration();
                                                        Log.i("WlanScanList",
                                                                    "listnum = " + listnum);
                                                        Configuration.SSID = "\""
                                                                + mScanResults
                                                                .get(listnum).SSID + "\"";
                                                        Configuration.BSSID = mScanResults
                                                                .get(listnum).BSSID;
                                                        // KeyMgmt.NONE with no WEP key set describes an open
                                                        // network; no auth algorithm or group cipher is set
                                                        // in this branch.
                                                        Configuration.allowedKeyManagement
                                                                .set(
                                                                        WifiConfiguration.
                                                                            KeyMgmt.NONE);
                                                        Configuration.allowedPairwiseCiphers
                                                                .set(
                                                                        WifiConfiguration
                                                                                .PairwiseCipher.
                                                                                NONE);
                                                        Log.i("WlanScanList", "Configuration = "
                                                                        + Configuration);
                                                        Intent intent = new Intent();
                                                        // The id is logged here as well; -1 means the
                                                        // platform refused the configuration.
                                                        int NetworkId = mWifiManager.
                                                                            addNetwork(
                                                                                Configuration);
                                                        Log.i("WlanScanList",
                                                        "addNetwork result = " + NetworkId);
                                                        mWifiManager.enableNetwork(
                                                                    NetworkId, true);
                                                        intent.putExtra("NETWORK_ID",
                                                                    NetworkId);
                                                        intent.putExtra("SECURITY", "NONE");
                                                        intent.putExtra(
                                                                        "SET_SSID",
                                                                        mScanResults.
                                                                        get(listnum).SSID);
                                                        disableKeyguardAfterOnPause();
                                                        setResult(RESULT_OK, intent);
                                                        finish();
                                                    }
                                                }
                                        ).
                                        setNegativeButton(getResources().getText(0, "Cancel"),
                                                new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                        final int which) {
                                                setResult(RESULT_CANCELED);
                                                disableKeyguardAfterOnPause();
                                                finish();
                                            }
                                        }).show();
                            }
                        }
                    }).setNegativeButton(getResources().getText(0, "Cancel"),
                            new DialogInterface.OnClickListener() {
                        // Cancel on the list itself ends the activity with RESULT_CANCELED before
                        // any network is added.
                        public void onClick(DialogInterface dialog, final int which) {
                            disableKeyguardAfterOnPause();
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    }).show();
        }
    }

    /* API to check the WEP Key is correct or not */
    protected boolean isWepKey(String wepKey) {
        // Only the length is tested here; the characters are checked by isHexWepKey, and only for
        // the hex lengths. Example: abcdef (6) is rejected, abcde (5) and 0123456789 (10) are
        // accepted.
        final int len = wepKey.length();

        /*
         * WEP-40 and WEP-104, as ASCII or hex
         */
        if (len == 5 || len == 13 || len == 10 || len == 26) {
            return true;
        }
        return false;
    }

    /* API to check the shared key is correct or not */
    protected boolean isSharedKey(String SharedKey) {
        final int len = SharedKey.length();

        // Accepts lengths 8 through 64 inclusive, covering both a passphrase and a 64-digit hex
        // key; the callers then use isHex to tell them apart. Example: 7 and 65 are rejected, 8
        // and 64 are accepted.
        if (7 < len && len < 65) {
            return true;
        }
        return false;
    }

    /* API to check the hex key is correct or not */
    protected boolean isHexWepKey(String wepKey) {
        // Other lengths return false without scanning the characters, so a 5- or 13-character key
        // is always stored as quoted text.
        final int len = wepKey.length();

        /*
         * WEP-40 and WEP-104 in hex
         */
        if (len == 10 || len == 26) {
            return isHex(wepKey);
        }
        return false;
    }

    /* API to check the key is hex vaild or not */
    protected boolean isHex(String key) {
        // Scans from the last character back and stops at the first one that is not a hex digit;
        // upper- and lower-case A to F both count.
        for (int i = key.length() - 1; i >= 0; i--) {
            final char c = key.charAt(i);
            if (!(c >= '0' && c <= '9' || c >= 'A' && c <= 'F' || c >= 'a' && c <= 'f')) {
                return false;
            }
        }
        return true;
    }

    /* API to get the Refined Scan Result */
    private List<ScanResult> getRefinedScanResult() {
        List<ScanResult> refinedResults = new ArrayList<ScanResult>();
        // Assigns the activity's WifiManager field as a side effect. onCreate calls this before
        // any dialog, which is what makes mWifiManager usable in the Connect handlers.
        mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        // Returns the results the platform already holds from its last scan; this method starts no
        // scan itself.
        List<ScanResult> rawResults = mWifiManager.getScanResults();
        // A null list is passed up as null so that onCreate can end with RESULT_EMPTY; otherwise a
        // list is returned, which may be empty after filtering.
        if (rawResults == null) {
            Log.w("WlanScanList", "The WIFI scan result is null");
            refinedResults = null;
        } else {
            for (final ScanResult result : rawResults) {
                Log.i("WlanScanList", result.toString());
                // Entries with a null or empty SSID, and ad-hoc networks tagged [IBSS], are
                // dropped before merging.
                if (result.SSID == null || result.SSID.length() == 0
                        || result.capabilities.contains("[IBSS]")) {
                    continue;
                }

                // Merges entries that share an SSID and getSecurity type, keeping the stronger
                // signal at the earlier entry's position. Example: Lab/PSK at -70 dBm is listed,
                // then Lab/PSK at -50 dBm arrives; compareSignalLevel(-70, -50) is negative, so
                // the newer entry takes its place. WPA-PSK and WPA2-PSK entries both map to
                // SECURITY_PSK and merge.
                boolean found = false;
                for (int count = 0; count < refinedResults.size(); count++) {
                    final ScanResult refinedResult = refinedResults.get(count);
                    if (refinedResult.SSID.equals(result.SSID)
                            && getSecurity(refinedResult) == getSecurity(result)) {
                        found = true;
                        if (WifiManager.compareSignalLevel(refinedResult.level, result.level) < 0) {
                            // Inserting at count and then removing count+1 replaces the element in
                            // place, so the list length and the loop bound stay the same.
                            refinedResults.add(count, result);
                            refinedResults.remove(count + 1);
                        }
                    }
                }
                // A new SSID and security pair is appended, so list order follows first appearance
                // in the raw results.
                if (!found) {
                    refinedResults.add(result);
                }
            }
        }
        return refinedResults;
    }

    /**
     * Security classes used only to decide which scan entries count as duplicates; the dialog
     * choice in onCreate reads capabilities directly instead.
     */
    private static final int SECURITY_NONE = 0;
    private static final int SECURITY_WEP = 1;
    private static final int SECURITY_PSK = 2;
    private static final int SECURITY_EAP = 3;
    private static final int SECURITY_WAPI = 4;
    private static final int SECURITY_WAPI_CERT = 5;

    /* API to get the security type from the capabilities */
    private static int getSecurity(ScanResult result) {
        // Order matters: WAPI-CERT is tested before WAPI because it contains WAPI, and WEP before
        // PSK and EAP. Example: [WPA2-PSK-CCMP][ESS] gives SECURITY_PSK, and [ESS] gives
        // SECURITY_NONE.
        if (result.capabilities.contains("WAPI-CERT")) {
            return SECURITY_WAPI_CERT;
        } else if (result.capabilities.contains("WAPI")) {
            return SECURITY_WAPI;
        } else if (result.capabilities.contains("WEP")) {
            return SECURITY_WEP;
        } else if (result.capabilities.contains("PSK")) {
            return SECURITY_PSK;
        } else if (result.capabilities.contains("EAP")) {
            return SECURITY_EAP;
        }
        return SECURITY_NONE;
    }

    /* Wifi EAP - Preparing Pop up window to select EAP */
    class WifiEAPDialog extends AlertDialog {

        /**
         * Root of the inflated wlan_dialog layout; the fields below are looked up in it.
         */
        private View mView;
        /**
         * These views stay null until onCreate runs on first show, so getConfig must not be called
         * before the dialog is shown.
         */
        private Spinner mEapMethod;
        private Spinner mPhase2;
        private Spinner mEapCaCert;
        private Spinner mEapUserCert;
        private TextView mEapIdentity;
        private TextView mEapAnonymous;
        private TextView mPassword;

        /**
         * Only passes the context on; the layout is built later, in onCreate.
         */
        public WifiEAPDialog(Context context) {
            super(context);
        }

        @Override
            protected void onCreate(Bundle savedInstanceState) {
            // The view is set before super.onCreate, which is where AlertDialog lays out its
            // content from what has been set so far.
            mView = getLayoutInflater().inflate(R.layout.wlan_dialog, null);
            setView(mView);
            setInverseBackgroundForced(true);

            mEapMethod = (Spinner) mView.findViewById(R.id.method);
            mPhase2 = (Spinner) mView.findViewById(R.id.phase2);
            mEapCaCert = (Spinner) mView.findViewById(R.id.ca_cert);
            mEapUserCert = (Spinner) mView.findViewById(R.id.user_cert);
            mEapIdentity = (TextView) mView.findViewById(R.id.identity);
            mEapAnonymous = (TextView) mView.findViewById(R.id.anonymous);
            mPassword = (TextView) mView.findViewById(R.id.password);

            // Each certificate spinner lists the entries stored under its prefix, after an
            // unspecified entry at position 0.
            loadCertificates(mEapCaCert, "CACERT_");
            loadCertificates(mEapUserCert, "USRPKEY_");
            super.onCreate(savedInstanceState);
        }

        /**
         * Position 0 is always the wifi_unspecified entry, which getConfig reads as no
         * certificate. Example: two stored names a and b give [unspecified, a, b]. A null or empty
         * result leaves just the unspecified entry.
         */
        private void loadCertificates(Spinner spinner, String prefix) {
            // getConfig later writes a prefix back in front of the selected name, for example
            // CACERT_ plus the name.
            final String[] certs = KeyStore.getInstance().saw(prefix);
            final Context context = getContext();
            final String unspecified = context.getString(R.string.wifi_unspecified);
            String[] array;
            if (certs == null || certs.length == 0) {
                array = new String[] {unspecified};
            } else {
                array = new String[certs.length + 1];
                array[0] = unspecified;
                System.arraycopy(certs, 0, array, 1, certs.length);
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    context, android.R.layout.simple_spinner_item, array);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
        }

        /* get the configuration to establish the AP to connect */
        public WifiConfiguration getConfig() {
            // Builds a new WPA-EAP and IEEE 802.1X configuration from the dialog's current
            // selections; the caller sets the SSID and BSSID.
            WifiConfiguration config = new WifiConfiguration();

            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);

            // The EAP method id is the position of the selected label in
            // WifiEnterpriseConfig.Eap.strings, so the method spinner has to list those same
            // strings. A label that is not in the array gives -1.
            config.enterpriseConfig.setEapMethod(Arrays.asList(WifiEnterpriseConfig.Eap.strings)
                    .indexOf(mEapMethod.getSelectedItem()));

            // Position 0 means no phase 2; the list follows WifiEnterpriseConfig.Phase2's order.
            config.enterpriseConfig.setPhase2Method(mPhase2.getSelectedItemPosition());
            config.enterpriseConfig.setFieldValue(WifiEnterpriseConfig.CA_CERT_KEY, (mEapCaCert.getSelectedItemPosition() == 0) ? "" : "keystore"
                    + ":" + "//CACERT_" + mEapCaCert.getSelectedItem());
            // One user-certificate choice sets two fields: the client certificate under USRCERT_
            // and the private key under USRPKEY_, the prefix its spinner was loaded from.
            config.enterpriseConfig.setFieldValue(WifiEnterpriseConfig.CLIENT_CERT_KEY, (mEapUserCert.getSelectedItemPosition() == 0) ? ""
                    : "keystore://USRCERT_" + mEapUserCert.getSelectedItem());
            config.enterpriseConfig.setFieldValue(WifiEnterpriseConfig.PRIVATE_KEY_ID_KEY, (mEapUserCert.getSelectedItemPosition() == 0) ? ""
                    : "keystore://USRPKEY_" + mEapUserCert.getSelectedItem());

            // Empty identity fields are stored as empty strings rather than left unset.
            config.enterpriseConfig.setFieldValue(WifiEnterpriseConfig.IDENTITY_KEY, (mEapIdentity.length() == 0)
                    ? "" : mEapIdentity.getText().toString());
            config.enterpriseConfig.setFieldValue(WifiEnterpriseConfig.ANON_IDENTITY_KEY, (mEapAnonymous.length() == 0)
                    ? "" : mEapAnonymous.getText().toString());

            // The password is written only when one was typed; otherwise the field keeps whatever
            // the new WifiEnterpriseConfig holds.
            if (mPassword.length() != 0) {
                config.enterpriseConfig.setFieldValue(WifiEnterpriseConfig.PASSWORD_KEY, mPassword.getText().toString());
            }
            return config;
        }
    }
}
