/*
 * Menu with three GPS actions: start the location test, open the test settings, or ask the GPS
 * provider to delete its aiding data. The standalone flag and the timeout in seconds are held here
 * and passed as extras to the screens it starts. A broadcast receiver, registered in onCreate and
 * unregistered in onDestroy, updates them when an ACTION_VIEW intent with CATEGORY_TEST arrives,
 * which GpsTestSettings sends on back. Volume keys move the list selection, and the menu key
 * clicks the selected row.
 */
package com.sonyericsson.android.servicemenu.servicetests;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sonyericsson.android.servicemenu.Log;
import com.sonyericsson.android.servicemenu.R;

/**
 * This class is used for GPS Test
 */
public class GpsTest extends ServiceTestsBase {

    private LocationManager mLocManage; /** LocationManager definition. */
    private BroadcastReceiver mReceiver = null; /** BroadcastReceiver definition. */
    /**
     * Standalone flag. It is passed only to the settings screen and updated only by the receiver;
     * the location test never gets it.
     */
    private boolean mEnabled = false;  /** Flag of Standalone. */
    /**
     * Timeout in seconds, default 600 (10 minutes); GpsLocationTest multiplies it by 1000.
     */
    private int mTimeOutSec = 600; /** timeout periods. */

    /**
     * Called when the activity is first created
     *
     * @param savedInstanceState
     *            The saved instance state
     */
    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gps_test);

        mLocManage = (LocationManager) getSystemService(LOCATION_SERVICE);

        if (mLocManage == null) {
            Log.e("GpsTest", "getSystemService is Failed");
            // finish() does not return from onCreate, so the rest of setup still runs; the
            // aiding-data item checks for null again.
            disableKeyguardAfterOnPause();
            finish();
        }

        // Registered before the list is built, so values sent back from the settings screen arrive
        // while this activity lives.
        registerIntentReceivers();

        // Item order matches the click switch: 0 location test, 1 settings, 2 clear assistance
        // data.
        String[] items = new String[] {
                getString(R.string.sm_gps_location_test_txt),
                getString(R.string.sm_gps_test_settings_txt),
                getString(R.string.sm_gps_clearassistancedata_txt) };

        ListAdapter adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, items);
        ListView lv = (ListView) this.findViewById(R.id.list);
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(
                    final AdapterView<?> parent,
                    final View view,
                    final int position, final long id) {

                switch (position) {
                    case 0:
                        disableKeyguardAfterOnPause();
                        Intent i = new Intent(GpsTest.this, GpsLocationTest.class);
                        i.putExtra("TimeOutValue", mTimeOutSec);
                        startActivity(i);
                        break;

                    case 1:
                        disableKeyguardAfterOnPause();
                        i = new Intent(GpsTest.this, GpsTestSettings.class);
                        i.putExtra("Standalone", mEnabled);
                        i.putExtra("TimeOutValue", mTimeOutSec);
                        startActivity(i);
                        break;

                    case 2:
                        if (mLocManage != null) {
                            // Sends the provider command "delete_aiding_data" with no extras. The
                            // confirmation dialog appears only when the call returns true;
                            // otherwise nothing is shown.
                            boolean bret = mLocManage.sendExtraCommand(
                                    LocationManager.GPS_PROVIDER, "delete_aiding_data", null);

                            if (bret) {
                                new AlertDialog.Builder(GpsTest.this)
                                        .setIcon(0)
                                        .setCancelable(false)
                                        .setPositiveButton(getText(R.string.sm_ok_txt), null)
                                        .setTitle(
                                                getText(R.string.sm_gps_txt))
                                        .setMessage(
                                                getText(R.string.sm_gps_assistancedatacleared_txt))
                                        .show();
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        });
    }

    @Override
    protected final void onDestroy() {
        if (null != mReceiver) {

            // Unregisters the receiver registered in onCreate.
            unregisterReceiver(mReceiver);
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        ListView lv = (ListView) this.findViewById(R.id.list);
        boolean ret = false;

        switch (keyCode) {
            // Volume up and volume down move the list selection one row up or down.
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                int newSelectedItem;
                if (lv.isInTouchMode()) {
                    // In touch mode the list has no visible selection, so focus is taken first for
                    // setSelection to show.
                    lv.requestFocusFromTouch();
                }

                newSelectedItem = lv.getSelectedItemPosition();
                // With no selection, getSelectedItemPosition gives a negative value, which is
                // raised to 0, so volume down then selects row 1.
                if (newSelectedItem <= 0) {
                    newSelectedItem = 0;
                }

                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

                    --newSelectedItem;
                } else {

                    ++newSelectedItem;
                }

                lv.setSelection(newSelectedItem);
                ret = true;

                break;

            case KeyEvent.KEYCODE_MENU:
                // The menu key clicks the selected row, running the same switch as a tap, and then
                // passes the key to the base class.
                int itemId = lv.getSelectedItemPosition();
                long id = lv.getSelectedItemId();

                lv.performItemClick(lv, itemId, id);
                ret = super.onKeyDown(keyCode, event);
                break;
            default:

                ret = super.onKeyDown(keyCode, event);
                break;
        }

        return ret;
    }

    /**
     * Register Intent receiver
     */
    private void registerIntentReceivers() {
        // Matches the ACTION_VIEW broadcast with CATEGORY_TEST that GpsTestSettings sends on back,
        // carrying the new values.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_TEST);
        mReceiver = new IntentReceiver();
        registerReceiver(mReceiver, filter);
    }

    private class IntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Bundle data = intent.getExtras();
            if (data != null) {
                // Missing extras read as false and 0; a timeout of 0 makes GpsLocationTest run
                // without a timeout.
                mEnabled = data.getBoolean("Standalone");
                mTimeOutSec = data.getInt("TimeOutValue");
            }
        }
    }
}
