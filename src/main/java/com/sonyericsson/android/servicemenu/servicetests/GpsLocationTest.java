/*
 * Runs a GPS fix test. On resume it turns airplane mode off and location on if needed, registers
 * for GPS location and satellite status callbacks, and shows a spinner until a location, at least
 * one satellite and a time-to-first-fix have all arrived. A once-per-second timer posts a check of
 * the three flags that the callbacks set; when all are true, it unregisters and replaces the
 * screen with a preference list of the results. A separate one-shot timer closes the activity if
 * no result arrives within the timeout given by the caller. On pause the location and airplane
 * settings found on resume are written back, and all listeners and timers are torn down.
 */
package com.sonyericsson.android.servicemenu.servicetests;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.Toast;

import com.sonyericsson.android.servicemenu.Log;
import com.sonyericsson.android.servicemenu.R;
import com.sonyericsson.android.servicemenu.ServiceMenuBase;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class is used for acquire positioning information by using GPS.
 */
public class GpsLocationTest extends ServiceMenuBase implements
        GpsStatus.Listener, LocationListener {

    /**
     * Source of GPS updates and status, also used to switch location on and off around the test.
     */
    private LocationManager mLocManage = null;
    /**
     * Latest fix from onLocationChanged. createPreferenceHierarchy reads latitude, longitude and
     * altitude from it, and it is only reached after mLocFlg has been set.
     */
    private Location mLocation = null;
    /**
     * Created in onCreate only when the location manager exists. Timer tasks post through it so
     * that doEventCheck and finish() run on the thread that created the activity, not on the timer
     * thread.
     */
    private Handler mHandler;
    /**
     * Time to first fix in milliseconds, as reported by GpsStatus.getTimeToFirstFix().
     */
    private int mTTF = 0;
    private ProgressDialog mDialog = null;
    /**
     * Satellites from the latest status event, keyed by PRN so a satellite listed twice is stored
     * once. It is cleared and refilled on each satellite status event.
     */
    private HashMap<Integer, GpsSatellite> mGpsSatelliteMap =
            new HashMap<Integer, GpsSatellite>();

    /**
     * Repeating one-second poll that runs doEventCheck. It is null when not running, so onResume
     * creates at most one.
     */
    private Timer mEventMonitorTimer = null;

    /**
     * One-shot timer that ends the activity after mTimeOutMs; null when not scheduled.
     */
    private Timer mTimeOutMonitorTimer = null;

    /**
     * This flag and the next two are set by the callbacks when a fix, a non-empty satellite list
     * and a first-fix time arrive. All three must be true for doEventCheck to finish the test, and
     * unRegister clears them.
     */
    private boolean mLocFlg = false;
    private boolean mSateFlg = false;
    private boolean mTTFFlg = false;
    /**
     * Set once the results are shown. After that, onResume starts no new measurement, and
     * onRestart redraws the results instead of closing.
     */
    private boolean mEventFlg = false;
    /**
     * In milliseconds, as Timer.schedule takes them; 600000 ms is 10 minutes. 0 means no timeout.
     */
    private long mTimeOutMs = 600000;
    /**
     * Location setting as found on resume, written back in onPause.
     */
    private boolean mGpsSwitch = false;
    /**
     * Whether airplane mode was on at resume; the test turns it off, and onPause turns it back on.
     */
    private boolean mAirPlaneMode = false;

    /**
     * Called when the activity is first created
     *
     * @param savedInstanceState
     *            The saved instance state
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getIntent().getExtras();
        if (data != null) {
            // The caller passes seconds, so 600 becomes 600000 ms. A missing extra reads as 0
            // through getInt, and 0 makes onResume skip the timeout timer.
            mTimeOutMs = data.getInt("TimeOutValue") * 1000;
        }
        mLocManage = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (mLocManage == null) {
            Log.e("GpsLocationTest", "requestLocationUpdates()");
        } else {
            mHandler = new Handler();
        }
    }

    /**
     * Dispatch onResume() to all app
     */
    @Override
    public final void onResume() {
        super.onResume();

        // Reads the global airplane setting; any non-zero value means on.
        mAirPlaneMode = Settings.Global.getInt(getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0 ? true : false;
        // Airplane mode is switched off for the test, and the change is broadcast with state false
        // so that listeners follow it.
        if (mAirPlaneMode) {
            Settings.Global.putInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
            Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            intent.putExtra("state", false);
            sendBroadcast(intent);
        }
        // Remembers whether location was already on, so onPause restores exactly this state.
        mGpsSwitch = mLocManage.isLocationEnabled();
        if (!mGpsSwitch) {
            mLocManage.setLocationEnabledForUser(true, Process.myUserHandle());
        }
        // Once results exist (mEventFlg), a later resume keeps the results screen and registers
        // nothing.
        if (!mEventFlg) {
            if (null != mLocManage) {
                try {
                    // Minimum time 0 and minimum distance 0 ask for every GPS update; this
                    // activity receives them in onLocationChanged.
                    mLocManage
                            .requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                    boolean bret = mLocManage.addGpsStatusListener(this);
                    if (!bret) {
                        Log.e("GpsLocationTest", "addGpsStatusListener fail");
                    }

                } catch (IllegalArgumentException e) {
                    // If GPS cannot be requested, the test cannot run: a toast is shown and the
                    // activity closes before the dialog or any timer is created.
                    Toast.makeText(getApplicationContext(),
                            getText(R.string.sm_error_gps_test_txt), Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
            }

            // The spinner covers the wait; unRegister dismisses it when results arrive or the
            // activity pauses.
            mDialog = new ProgressDialog(this);
            mDialog.setMessage(getText(R.string.sm_please_wait_txt));
            mDialog.setCancelable(true);
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialog.show();

            // Flags are reset so that nothing from an earlier run counts toward this one.
            mLocFlg = false;
            mSateFlg = false;
            mTTFFlg = false;

            if (null == mEventMonitorTimer) {
                // Fires at once and then every 1000 ms. TimerTask runs on the timer's own thread,
                // so it only posts doEventCheck to mHandler.
                mEventMonitorTimer = new Timer();
                mEventMonitorTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mHandler.post(new Runnable() {
                            public void run() {
                                doEventCheck();
                            }
                        });
                    }
                }, 0, 1000);
            }

            // One-shot timer. When it fires after mTimeOutMs, the test closes without results.
            if (mTimeOutMs != 0 && mTimeOutMonitorTimer == null) {
                mTimeOutMonitorTimer = new Timer();
                mTimeOutMonitorTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mHandler.post(new Runnable() {
                            public void run() {
                                // Dropped when unRegister already ended the run.
                                if (mEventMonitorTimer != null) {
                                    mEventMonitorTimer.cancel();
                                    disableKeyguardAfterOnPause();
                                    finish();
                                }
                            }
                        });
                    }
                }, mTimeOutMs);
            }
        }
    }

    @Override
    public final void onPause() {
        // Restores location to its state at resume, whether that was on or off.
        mLocManage.setLocationEnabledForUser(mGpsSwitch, Process.myUserHandle());
        // Airplane mode is turned back on only if it was on when the test began, and the change is
        // broadcast with state true.
        if (mAirPlaneMode) {
            Settings.Global.putInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
            Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            intent.putExtra("state", true);
            sendBroadcast(intent);
        }

        // Listeners and timers stop on every pause, so GPS does not keep running in the
        // background; an unfinished measurement is not resumed (see onRestart).
        unRegister();
        super.onPause();
    }

    @Override
    protected final void onRestart() {

        // On return from another screen, existing results are rebuilt; otherwise the interrupted
        // test is abandoned and the activity closes.
        if (mEventFlg) {
            setPreferenceScreen(createPreferenceHierarchy());
        } else {
            disableKeyguardAfterOnPause();
            finish();
        }
        super.onRestart();
    }

    private void doEventCheck() {
        // Runs on the main thread each second. The first time all three flags are true, it records
        // success, stops updates and shows the results. unRegister clears the flags and cancels
        // this poll, so the results are built only once per run.
        if (mLocFlg && mSateFlg && mTTFFlg) {
            mEventFlg = true;
            unRegister();
            setPreferenceScreen(createPreferenceHierarchy());
        }
    }

    private void unRegister() {
        // Shared teardown for doEventCheck and onPause. Each step checks for null, so running it
        // twice (results shown, then activity paused) is harmless.
        if (null != mLocManage) {
            mLocManage.removeUpdates(this);
            mLocManage.removeGpsStatusListener(this);
        }

        // Only the per-run flags are cleared; mEventFlg stays set, so onResume and onRestart still
        // know that results exist.
        mLocFlg = false;
        mSateFlg = false;
        mTTFFlg = false;

        if (null != mEventMonitorTimer) {
            // Nulling the timers lets the next onResume create new ones, and makes a timeout
            // runnable that is already posted see no monitor and do nothing.
            mEventMonitorTimer.cancel();
            mEventMonitorTimer = null;
        }

        if (null != mTimeOutMonitorTimer) {
            mTimeOutMonitorTimer.cancel();
            mTimeOutMonitorTimer = null;
        }

        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    @Override
    public void onGpsStatusChanged(int event) {

        GpsStatus stat = null;
        if (mLocManage == null) {
            Log.e("GpsLocationTest", "LocationManager is null");
            return;
        }

        // Passing null makes getGpsStatus allocate a new GpsStatus to fill.
        stat = mLocManage.getGpsStatus(stat);
        if (stat == null) {
            Log.e("GpsLocationTest", "GPS Status info is null");
            return;
        }

        switch (event) {
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                // Milliseconds, for example 83000, which createPreferenceHierarchy shows as 1:23.
                mTTF = stat.getTimeToFirstFix();
                mTTFFlg = true;
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                Iterator<GpsSatellite> it = stat.getSatellites().iterator();
                if (it == null) {
                    Log.e("GpsLocationTest", "iterator is null");
                    return;
                }
                // The map is rebuilt from the current satellite list. mSateFlg is set only inside
                // the loop, so an empty list leaves it false.
                mGpsSatelliteMap.clear();
                while (it.hasNext()) {
                    GpsSatellite s = it.next();
                    mGpsSatelliteMap.put(s.getPrn(), s);
                    mSateFlg = true;
                }
                break;
            default:
                break;
        }

    }

    /**
     * On location changed.
     *
     * @param location the location
     */
    public void onLocationChanged(final Location location) {
        // Only the newest fix is kept; any fix sets the flag.
        this.mLocation = location;
        mLocFlg = true;
    }

    /**
     * On provider disabled.
     *
     * @param provider the provider to use.
     */
    public void onProviderDisabled(final String provider) {
        // do nothing
    }

    /**
     * On provider enabled.
     *
     * @param provider the provider to use.
     */
    public void onProviderEnabled(final String provider) {
        // do nothing
    }

    /**
     * On status changed.
     *
     * @param provider the provider
     * @param status the status
     * @param extras the extra data to use
     */
    public void onStatusChanged(final String provider, final int status,
            final Bundle extras) {
        // do nothing
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {

        // The base class handles the key first. Back also closes the activity, whatever the base
        // returned, and the base result is returned for every key.
        boolean ret = super.onKeyUp(keyCode, event);

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                disableKeyguardAfterOnPause();
                finish();
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Builds the results screen. A location category holds latitude, longitude, altitude, time to
     * first fix and satellite count; a satellite category follows with one row per satellite in
     * mGpsSatelliteMap.
     */
    private PreferenceScreen createPreferenceHierarchy() {
        Preference prefLat = null;
        Preference prefLog = null;
        Preference prefAlti = null;
        Preference prefTTF = null;
        Preference prefSates = null;
        Preference prefSate = null;

        PreferenceCategory prefCategoryLoc = null;
        PreferenceCategory prefCategorySate = null;

        // Root
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

        prefCategoryLoc = new PreferenceCategory(this);
        prefCategoryLoc.setTitle(R.string.sm_location_info_txt);
        root.addPreference(prefCategoryLoc);

        prefLat = new Preference(this);
        prefLat.setTitle(R.string.sm_gps_latitude_txt);
        // FORMAT_SECONDS renders degrees, minutes and seconds separated by colons.
        prefLat.setSummary(Location.convert(mLocation.getLatitude(), Location.FORMAT_SECONDS));
        root.addPreference(prefLat);

        prefLog = new Preference(this);
        prefLog.setTitle(R.string.sm_gps_longitude_txt);
        prefLog.setSummary(Location.convert(mLocation.getLongitude(), Location.FORMAT_SECONDS));
        root.addPreference(prefLog);

        prefAlti = new Preference(this);

        prefAlti.setTitle(R.string.sm_gps_altitude_txt);
        // Altitude is shown as the raw double in meters, unformatted.
        prefAlti.setSummary(String.valueOf(mLocation.getAltitude()));
        root.addPreference(prefAlti);

        prefTTF = new Preference(this);
        prefTTF.setTitle(R.string.sm_gps_position_acquired_in_txt);
        // Integer division splits milliseconds into minutes and seconds: 83000 / 60000 = 1 and
        // 83000 / 1000 % 60 = 23, giving "1:23". Seconds are not zero-padded, so 65000 gives
        // "1:5".
        prefTTF.setSummary((mTTF / (1000 * 60)) + ":" + ((mTTF / 1000) % 60));
        root.addPreference(prefTTF);

        prefSates = new Preference(this);
        prefSates.setTitle(R.string.sm_gps_satellites_txt);
        prefSates.setSummary(String.valueOf(mGpsSatelliteMap.size()));
        root.addPreference(prefSates);

        prefCategorySate = new PreferenceCategory(this);

        prefCategorySate.setTitle(R.string.sm_satellite_info_txt);

        root.addPreference(prefCategorySate);

        // Rows are numbered from 1 in HashMap iteration order, which need not follow PRN order.
        int keyIndex = 1;

        Iterator<Integer> keyIter = mGpsSatelliteMap.keySet().iterator();

        while (keyIter.hasNext()) {
            int key = keyIter.next();
            GpsSatellite obj = mGpsSatelliteMap.get(key);
            int prn = obj.getPrn();
            float snr = obj.getSnr();
            prefSate = new Preference(this);
            // Title is the row number, the colon text, the SNR label and value, then the PRN label
            // and value, separated by spaces.
            prefSate.setTitle(
                    new StringBuilder().append(keyIndex)
                            .append(getString(R.string.sm_colon_txt)).append(" ")
                            .append(getString(R.string.sm_gps_snr_txt)).append(" ")
                            .append(snr).append(" ")
                            .append(getString(R.string.sm_gps_prn_txt)).append(" ")
                            .append(prn).toString());
            root.addPreference(prefSate);
            keyIndex++;
        }

        return root;
    }
}
