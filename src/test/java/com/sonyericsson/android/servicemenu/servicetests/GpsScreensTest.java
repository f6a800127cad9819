/*
 * Checks the GPS location test, the GPS settings and the GPS menu against the platform
 * LocationManager. Locations are simulated through its shadow. GNSS status reaches the app's
 * GpsStatus listeners through the platform's private transport class, called by reflection on each
 * listener that the PhoneLocationManager shadow has registered. openItem turns the activity start
 * the menu asked for into a running screen. Assertions cover the preference summaries, the
 * location and airplane mode switches, the clamping of the time-out, and moving through the menu
 * with keys.
 */
package com.sonyericsson.android.servicemenu.servicetests;

import static com.sonyericsson.android.servicemenu.Screens.idle;
import static com.sonyericsson.android.servicemenu.Screens.runFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.sonyericsson.android.servicemenu.R;
import com.sonyericsson.android.servicemenu.ServiceMenuStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class GpsScreensTest {

    private LocationManager mLocation;

    @Before
    public void wire() throws Exception {
        ServiceMenuStart.wire();
        // The application's location service, the same one the screens use, so a simulated fix
        // reaches them.
        mLocation = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    private static void press(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        idle();
    }

    /**
     * The phone's GNSS engine reports to the app's GPS status listeners through the platform's
     * own transport, which also keeps the status that getGpsStatus reads.
     */
    private void gnss(GnssStatus status, int timeToFirstFix) throws Exception {
        // The class, its constructor taking (Executor, Context, Listener) and its methods are
        // private. They are found by name in the SDK that Robolectric runs and made accessible.
        Class<?> transport = Class.forName("android.location.LocationManager$GpsStatusTransport");
        Constructor<?> create = transport.getDeclaredConstructor(Executor.class, Context.class,
                GpsStatus.Listener.class);
        create.setAccessible(true);
        ServiceMenuStart.PhoneLocationManager phone = Shadow.extract(mLocation);
        // Works on a copy of the listener list and wraps each listener in a transport of its own.
        for (GpsStatus.Listener listener : new ArrayList<>(phone.mGpsStatusListeners)) {
            // An executor that runs each task directly makes every callback happen at once on the
            // test thread.
            Object sink = create.newInstance((Executor) Runnable::run,
                    RuntimeEnvironment.getApplication(), listener);
            Method firstFix = transport.getDeclaredMethod("onFirstFix", int.class);
            Method svStatus = transport.getDeclaredMethod("onSvStatusChanged", GnssStatus.class);
            firstFix.setAccessible(true);
            svStatus.setAccessible(true);
            // Satellite status goes first and the time to first fix second, for each listener.
            svStatus.invoke(sink, status);
            firstFix.invoke(sink, timeToFirstFix);
        }
    }

    private static GnssStatus satellites() {
        // Two GPS satellites: PRN 7 at 31.5 dB-Hz and PRN 12 at 24 dB-Hz, with elevation and
        // azimuth after each. The flags say which have ephemeris and almanac data and which were
        // used in the fix.
        return new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 31.5f, 40, 120, true, true, true,
                        false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 12, 24f, 10, 200, true, true, false,
                        false, 0, false, 0)
                .build();
    }

    /**
     * Builds one line per preference: the title, then "=" and the summary if there is one.
     */
    private static String summaries(PreferenceActivity screen) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < screen.getPreferenceScreen().getPreferenceCount(); i++) {
            android.preference.Preference p = screen.getPreferenceScreen().getPreference(i);
            out.append(p.getTitle()).append(p.getSummary() == null ? "" : "=" + p.getSummary())
                    .append('\n');
        }
        return out.toString();
    }

    private static ActivityController<? extends Activity> openItem(
            ActivityController<? extends Activity> gps) {
        // Takes the intent the menu started and pauses the menu, the way it would be paused when a
        // new screen opens. It then builds the target class, picked by the end of the class name,
        // with that intent.
        Intent next = shadowOf(gps.get()).getNextStartedActivity();
        gps.pause();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = next.getComponent().getClassName()
                .endsWith("GpsLocationTest") ? GpsLocationTest.class : GpsTestSettings.class;
        // setup() runs create, start and resume, so the screen is already running when it is
        // returned.
        return Robolectric.buildActivity(type, next).setup();
    }

    @Test
    public void locationTestShowsThePositionOnceLocationSatellitesAndFixHaveCome()
            throws Exception {
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 1);
        mLocation.setLocationEnabledForUser(false, Process.myUserHandle());
        ActivityController<? extends Activity> test = ServiceMenuStart.open("GPS/Location test");
        // Location is on and airplane mode is off as soon as the screen has opened.
        assertTrue(mLocation.isLocationEnabled());
        assertEquals(0, Settings.Global.getInt(test.get().getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON));
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // The degrees are shown as degrees:minutes:seconds: 55.5 becomes 55:30:0 and 13.25 becomes
        // 13:15:0.
        fix.setLatitude(55.5);
        fix.setLongitude(13.25);
        fix.setAltitude(42.0);
        shadowOf(mLocation).simulateLocation(fix);
        // A first fix after 83000 ms is shown as minutes:seconds, 1:23.
        gnss(satellites(), 83000);
        // Gives the screen time to refresh its preferences and close the waiting dialog.
        runFor(1200);
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
        assertEquals("Location\n"
                + "Latitude=55:30:0\n"
                + "Longitude=13:15:0\n"
                + "Altitude=42.0\n"
                + "Position acquired in=1:23\n"
                + "Satellites=2\n"
                + "Satellites\n"
                + "1: SNR 31.5 PRN 7\n"
                + "2: SNR 24.0 PRN 12\n",
                summaries((PreferenceActivity) test.get()));

        test.pause();
        assertFalse(mLocation.isLocationEnabled());
        assertEquals(1, Settings.Global.getInt(test.get().getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON));
    }

    @Test
    public void settingsClampTheTimeOutAndHandItToTheNextLocationTest() throws Exception {
        ActivityController<? extends Activity> gps = ServiceMenuStart.open("GPS");
        ListView list = gps.get().findViewById(R.id.list);
        // Clicking item 1 opens the settings, which show 10 min 0 s by default.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Activity settings = openItem(gps).get();
        EditText minutes = settings.findViewById(R.id.minute_edit);
        EditText seconds = settings.findViewById(R.id.second_edit);
        assertEquals("10", minutes.getText().toString());
        assertEquals("0", seconds.getText().toString());

        // 200 min 75 s (12075 s) comes back as 166 min 40 s, which is 10000 s, once Back is
        // pressed.
        minutes.setText("200");
        seconds.setText("75");
        press(settings, KeyEvent.KEYCODE_BACK);
        assertEquals("166", minutes.getText().toString());
        assertEquals("40", seconds.getText().toString());
        // With 0 minutes, 99 seconds is cut to 59.
        minutes.setText("0");
        seconds.setText("99");
        press(settings, KeyEvent.KEYCODE_BACK);
        assertEquals("59", seconds.getText().toString());

        // The 59 s time-out now closes the next location test when no fix comes.
        minutes.setText("0");
        // Saves 0 min 1 s when Back is pressed. The location test opened next finishes within 1.5
        // s when no fix comes.
        seconds.setText("1");
        press(settings, KeyEvent.KEYCODE_BACK);
        // openItem paused the menu, so it is resumed before item 0 is clicked.
        gps.resume();
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity test = openItem(gps).get();
        assertFalse(test.isFinishing());
        runFor(1500);
        assertTrue(test.isFinishing());
    }

    @Test
    public void menuKeysMoveAndOpenAndClearAssistanceData() throws Exception {
        Activity gps = ServiceMenuStart.open("GPS").get();
        // Two presses of volume down move to the third item, and the menu key runs it, which
        // clears the assistance data and shows a dialog.
        press(gps, KeyEvent.KEYCODE_VOLUME_DOWN);
        press(gps, KeyEvent.KEYCODE_VOLUME_DOWN);
        press(gps, KeyEvent.KEYCODE_MENU);
        AlertDialog cleared = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Assistance data cleared",
                shadowOf(cleared).getMessage().toString());

        // Volume up goes back to the second item, and the menu key opens the settings screen.
        press(gps, KeyEvent.KEYCODE_VOLUME_UP);
        press(gps, KeyEvent.KEYCODE_MENU);
        assertEquals(GpsTestSettings.class.getName(),
                shadowOf(gps).getNextStartedActivity().getComponent().getClassName());
    }
}
