/*
 * Robolectric tests drive the service menu's WLAN screen from start to finish. Each test opens the
 * screen and fakes the Wi-Fi state and scan-result broadcasts, then picks an access point in the
 * WlanScanList dialog and hands the list's result back to the screen. It then checks the text the
 * screen shows and the networks added to the shadow WifiManager. wire() turns Wi-Fi off before
 * each test and starts a loopback HTTP server that answers 200 with no body, for the screen to
 * fetch; stopServer() shuts it down afterwards. The helpers depend on one another: scan, then
 * scanList, then connect, then returnResult, each using the dialog or request the step before left
 * behind.
 */
package com.sonyericsson.android.servicemenu.servicetests;

import static com.sonyericsson.android.servicemenu.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.security.KeyStore;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.sonyericsson.android.servicemenu.ServiceMenuStart;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WlanScreensTest {

    /**
     * The application's WifiManager; its Robolectric shadow records the networks the list adds, so
     * tests look them up by the NETWORK_ID the list returns.
     */
    private WifiManager mWifi;
    private HttpServer mServer;

    @Before
    public void wire() throws Exception {
        ServiceMenuStart.wire();
        mWifi = (WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts off so that scan() can assert the WLAN screen turns it on by itself, and
        // the first test can assert it is off again after destroy.
        mWifi.setWifiEnabled(false);
        // Port 0 lets the system pick a free port, which the tests read back through getAddress();
        // a backlog of 0 means the system default.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", exchange -> {
            // A length of -1 tells HttpServer that the response has no body, so the exchange ends
            // right after the 200 status.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        mServer.start();
    }

    @After
    public void stopServer() {
        mServer.stop(0);
    }

    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Running idle() after each broadcast lets the screen handle it before the caller asserts
        // on the shown text.
        idle();
    }

    private static ScanResult accessPoint(String ssid, String bssid, String capabilities,
            int level) {
        // Only these four fields are set; every other ScanResult field keeps its default.
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.capabilities = capabilities;
        result.level = level;
        return result;
    }

    private static String shown(Activity activity) {
        // Reads the first child of the content view as a TextView, so this helper depends on the
        // screen's log being that first child; any other view there would throw
        // ClassCastException.
        return ((TextView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content))
                .getChildAt(0)).getText().toString();
    }

    /** Opens the WLAN test and lets the phone turn Wi-Fi on and find these access points. */
    private ActivityController<? extends Activity> scan(ScanResult... found) throws Exception {
        ActivityController<? extends Activity> wlan = ServiceMenuStart.open("WLAN");
        // Checked right after opening, since wire() left Wi-Fi off, so this proves the screen
        // enables it.
        assertTrue(mWifi.isWifiEnabled());
        // The enabled state is broadcast before the scan results, matching the log order "Enabling
        // WLAN… OK" then "Searching…".
        broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        // The varargs are copied into a List for setScanResults; a call with no arguments gives an
        // empty list, which the last test uses for the case with no access points.
        List<ScanResult> results = new ArrayList<ScanResult>();
        for (ScanResult result : found) {
            results.add(result);
        }
        shadowOf(mWifi).setScanResults(results);
        broadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        return wlan;
    }

    /** Starts the access point list the WLAN test asked for. */
    private static Activity scanList(Activity wlan, ShadowActivity.IntentForResult[] request) {
        // The one-element array acts as an out parameter, so the caller gets back both the list
        // activity and the request it must later pass to returnResult.
        request[0] = shadowOf(wlan).getNextStartedActivityForResult();
        // The list is built from the intent the WLAN screen sent, so whatever extras the screen
        // put on it reach the list.
        Activity list = Robolectric.buildActivity(WlanScanList.class, request[0].intent).setup()
                .get();
        idle();
        return list;
    }

    /** Chooses an access point, types the key and presses Connect. */
    private static void connect(Activity list, int index, String key) {
        // The latest dialog here is the network list; once the item is clicked, the latest dialog
        // becomes that network's key dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A null key skips typing; the tests pass null for open networks.
        if (key != null) {
            ((EditText) shadowOf(dialog).getView()).setText(key);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void returnResult(Activity wlan, ShadowActivity.IntentForResult request,
            Activity list) {
        // Passes the list's result code and intent to the WLAN screen, as the system would once
        // the list finishes.
        shadowOf(wlan).receiveResult(request.intent, shadowOf(list).getResultCode(),
                shadowOf(list).getResultIntent());
        idle();
    }

    private static void waitForText(Activity activity, String end) throws Exception {
        // Polls for up to 10 s in 50 ms steps, because the URL fetch completes later and not
        // within one idle(). On timeout it returns quietly, and the caller's assertion then
        // reports the text that was shown.
        long until = System.currentTimeMillis() + 10000;
        while (!shown(activity).endsWith(end) && System.currentTimeMillis() < until) {
            Thread.sleep(50);
            idle();
        }
    }

    @Test
    public void wlanTestConnectsToTheChosenNetworkAndOpensTheUrl() throws Exception {
        // Airplane mode is switched on first, so the test can check that opening the screen turns
        // it off and closing it puts it back.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 1);
        // There are two "Lab" entries with different BSSIDs, one with an empty SSID and one with
        // [IBSS]. The expected list is just "Lab", "Guest": the empty-SSID and IBSS entries are
        // left out, and Lab appears once, carrying the BSSID of its -40 entry rather than the -80
        // one.
        ActivityController<? extends Activity> controller = scan(
                accessPoint("Lab", "00:11:22:33:44:01", "[WPA2-PSK-CCMP][ESS]", -80),
                accessPoint("", "00:11:22:33:44:02", "[ESS]", -30),
                accessPoint("Lab", "00:11:22:33:44:03", "[WPA2-PSK-CCMP][ESS]", -40),
                accessPoint("Cell", "00:11:22:33:44:04", "[IBSS]", -30),
                accessPoint("Guest", "00:11:22:33:44:05", "[ESS]", -60));
        Activity wlan = controller.get();
        assertEquals(0, Settings.Global.getInt(wlan.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON));
        assertEquals("Enabling WLAN… OK\nSearching…\nAccess points found", shown(wlan));

        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        Activity list = scanList(wlan, request);
        assertEquals(List.of("Lab", "Guest"), List.of(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).stream()
                .map(String::valueOf).toList());
        // Index 0 is Lab; its key is stored in quotes, "\"password1\"".
        connect(list, 0, "password1");
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // NETWORK_ID carries the id the list added; -1 is only the default used when the extra is
        // missing.
        int id = shadowOf(list).getResultIntent().getIntExtra("NETWORK_ID", -1);
        WifiConfiguration added = shadowOf(mWifi).getWifiConfiguration(id);
        assertEquals("\"Lab\"", added.SSID);
        assertEquals("00:11:22:33:44:03", added.BSSID);
        assertEquals("\"password1\"", added.preSharedKey);
        assertTrue(shadowOf(mWifi).isNetworkEnabled(id));
        returnResult(wlan, request[0], list);

        // A CONNECTED network state makes the screen log the connection and open the URL dialog
        // read below.
        broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(
                WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, 1, 0, true,
                        NetworkInfo.State.CONNECTED)));
        assertTrue(shown(wlan).endsWith("Connect to Lab Connected to the access point"));
        AlertDialog url = ShadowAlertDialog.getLatestAlertDialog();
        EditText address = (EditText) shadowOf(url).getView();
        // Points the screen at the loopback server started in wire().
        address.setText("http://127.0.0.1:" + mServer.getAddress().getPort() + "/");
        url.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForText(wlan, "Test complete");
        assertTrue(shown(wlan), shown(wlan).endsWith("Connect to http://127.0.0.1:"
                + mServer.getAddress().getPort() + "/ Connect OK\nTest complete"));

        // Destroying the screen must turn Wi-Fi off and restore airplane mode to 1.
        controller.pause().stop().destroy();
        assertFalse(mWifi.isWifiEnabled());
        assertEquals(1, Settings.Global.getInt(wlan.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON));
    }

    @Test
    public void wepKeysAreStoredAsTextOrHexAndOtherLengthsFail() throws Exception {
        // Each pair is the typed key and the expected wepKeys[0], where null means the key is
        // stored as typed. "abcde" (5 chars) is quoted as text, while the 26-digit and 10-digit
        // hex keys stay raw.
        String[][] keys = {{"abcde", "\"abcde\""}, {"0123456789abcdef0123456789", null},
            {"0123456789", "0123456789"}};
        for (String[] key : keys) {
            // Every round opens a fresh WLAN screen, so each key is checked on its own network
            // list.
            Activity wlan = scan(accessPoint("Old", "00:11:22:33:44:06", "[WEP][ESS]", -50))
                    .get();
            ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
            Activity list = scanList(wlan, request);
            connect(list, 0, key[0]);
            int id = shadowOf(list).getResultIntent().getIntExtra("NETWORK_ID", -1);
            assertEquals(key[1] == null ? key[0] : key[1],
                    shadowOf(mWifi).getWifiConfiguration(id).wepKeys[0]);
        }

        Activity wlan = scan(accessPoint("Old", "00:11:22:33:44:06", "[WEP][ESS]", -50)).get();
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        Activity list = scanList(wlan, request);
        // A 6-character key fits none of the accepted cases above.
        connect(list, 0, "abcdef");
        // Result code 2 is what the list returns for a rejected key; the screen then shows
        // "Connect failed" and stops.
        assertEquals(2, shadowOf(list).getResultCode());
        returnResult(wlan, request[0], list);
        assertTrue(shown(wlan).endsWith("Connect failed\nTest stopped"));
    }

    @Test
    public void pskKeysTakeEightToSixtyThreeCharactersOrSixtyFourHexDigits() throws Exception {
        String hex = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff";
        // An 8-character key is stored quoted and 64 hex digits unquoted; 7 characters is rejected
        // with result code 2.
        String[][] keys = {{"12345678", "\"12345678\""}, {hex, hex}, {"1234567", null}};
        for (String[] key : keys) {
            Activity wlan = scan(accessPoint("Home", "00:11:22:33:44:07", "[WPA-PSK-TKIP][ESS]",
                    -50)).get();
            ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
            Activity list = scanList(wlan, request);
            connect(list, 0, key[0]);
            if (key[1] == null) {
                assertEquals(2, shadowOf(list).getResultCode());
            } else {
                int id = shadowOf(list).getResultIntent().getIntExtra("NETWORK_ID", -1);
                assertEquals(key[1], shadowOf(mWifi).getWifiConfiguration(id).preSharedKey);
                // A [WPA-PSK-TKIP] access point is reported to the screen as SECURITY "WPA".
                assertEquals("WPA", shadowOf(list).getResultIntent().getStringExtra("SECURITY"));
            }
        }
    }

    @Test
    public void eapAndOpenNetworksAreAddedFromTheirDialogs() throws Exception {
        // Puts a CA certificate entry in the key store so that the ca_cert spinner can offer it;
        // the expected alias "corp-ca" is the name without its "CACERT_" prefix.
        KeyStore.getInstance().put("CACERT_corp-ca");
        Activity wlan = scan(accessPoint("Corp", "00:11:22:33:44:08", "[WPA2-EAP-CCMP][ESS]",
                -50), accessPoint("Cafe", "00:11:22:33:44:09", "[ESS]", -50)).get();
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        Activity list = scanList(wlan, request);
        // Index 0 is Corp, whose EAP capability opens the dialog with identity, password, method,
        // phase 2 and certificate fields instead of a single key field.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        AlertDialog eap = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) eap.findViewById(com.sonyericsson.android.servicemenu.R.id.identity))
                .setText("alice");
        ((TextView) eap.findViewById(com.sonyericsson.android.servicemenu.R.id.password))
                .setText("secret");
        ((Spinner) eap.findViewById(com.sonyericsson.android.servicemenu.R.id.method))
                .setSelection(2);
        ((Spinner) eap.findViewById(com.sonyericsson.android.servicemenu.R.id.phase2))
                .setSelection(3);
        ((Spinner) eap.findViewById(com.sonyericsson.android.servicemenu.R.id.ca_cert))
                .setSelection(1);
        // As the asserts show, spinner positions 2 and 3 give TTLS and MSCHAPV2, and position 1
        // gives the corp-ca certificate.
        eap.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        int id = shadowOf(list).getResultIntent().getIntExtra("NETWORK_ID", -1);
        WifiEnterpriseConfig enterprise = shadowOf(mWifi).getWifiConfiguration(id)
                .enterpriseConfig;
        assertEquals(WifiEnterpriseConfig.Eap.TTLS, enterprise.getEapMethod());
        assertEquals(WifiEnterpriseConfig.Phase2.MSCHAPV2, enterprise.getPhase2Method());
        assertEquals("alice", enterprise.getIdentity());
        assertEquals("corp-ca", enterprise.getCaCertificateAlias());
        assertEquals("EAP", shadowOf(list).getResultIntent().getStringExtra("SECURITY"));

        // A new scan with only Cafe covers the open network; the request array is reused as the
        // out parameter.
        wlan = scan(accessPoint("Cafe", "00:11:22:33:44:09", "[ESS]", -50)).get();
        list = scanList(wlan, request);
        connect(list, 0, null);
        id = shadowOf(list).getResultIntent().getIntExtra("NETWORK_ID", -1);
        assertEquals("\"Cafe\"", shadowOf(mWifi).getWifiConfiguration(id).SSID);
        // An [ESS] access point with no key is reported as SECURITY "NONE".
        assertEquals("NONE", shadowOf(list).getResultIntent().getStringExtra("SECURITY"));
    }

    @Test
    public void wlanTestReportsNoAccessPointsAFailedUrlAndADroppedConnection()
            throws Exception {
        // A saved network added before the screen opens gets id 0; the test later checks that it
        // survives a run in which nothing was chosen.
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"Home\"";
        assertEquals(0, mWifi.addNetwork(home));
        ActivityController<? extends Activity> controller = scan();
        Activity wlan = controller.get();
        // Further empty scan results, on top of the one scan() sends, before the screen gives up
        // with "No access points found".
        for (int i = 0; i < 3; i++) {
            broadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
        assertTrue(shown(wlan).endsWith("No access points found\nTest stopped"));
        // No network was chosen, so the phone's own network 0 stays.
        controller.pause().stop().destroy();
        assertEquals("\"Home\"", shadowOf(mWifi).getWifiConfiguration(0).SSID);

        wlan = scan(accessPoint("Guest", "00:11:22:33:44:05", "[ESS]", -60)).get();
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        Activity list = scanList(wlan, request);
        connect(list, 0, null);
        returnResult(wlan, request[0], list);
        // A supplicant DISCONNECTED state after connecting makes the screen fail the test; the
        // cast selects the Parcelable overload of putExtra.
        broadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable)
                        SupplicantState.DISCONNECTED));
        assertTrue(shown(wlan).endsWith("Connect failed\nTest stopped"));

        wlan = scan(accessPoint("Guest", "00:11:22:33:44:05", "[ESS]", -60)).get();
        list = scanList(wlan, request);
        connect(list, 0, null);
        returnResult(wlan, request[0], list);
        broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(
                WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, 1, 0, true,
                        NetworkInfo.State.CONNECTED)));
        // The server is stopped before the URL is sent, so the fetch can't connect. getAddress()
        // still gives the old port, so the URL points at a closed port.
        mServer.stop(0);
        AlertDialog url = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(url).getView()).setText(
                "http://127.0.0.1:" + mServer.getAddress().getPort() + "/");
        url.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for "Test stopped" rather than "Test complete", since this fetch is expected to
        // fail.
        waitForText(wlan, "Test stopped");
        assertTrue(shown(wlan), shown(wlan).endsWith("Connect failed\nTest stopped"));
    }
}
