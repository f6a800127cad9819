/*
 * Checks the external memory, battery health and battery test screens, BatteryUtility.GetValue,
 * and ShutdownThread_SEMC. The broadcast helpers send media and battery-changed intents and then
 * idle the main looper, so the screens' receivers run before each assertion. A battery test opens
 * with a warning dialog and turns flight mode on. After the user accepts, it needs a charger,
 * starts when the battery reports full, and judges the discharge. Reflection reads the battery
 * screen's monitoring thread and the shutdown thread's static instance, so the tests can check
 * that both threads end.
 */
package com.sonyericsson.android.servicemenu.servicetests;

import static com.sonyericsson.android.servicemenu.Screens.idle;
import static com.sonyericsson.android.servicemenu.Screens.press;
import static com.sonyericsson.android.servicemenu.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.TextView;

import com.sonyericsson.android.servicemenu.R;
import com.sonyericsson.android.servicemenu.ServiceMenuStart;
import com.sonyericsson.android.servicemenu.servicetests.utility.BatteryUtility;
import com.sonyericsson.android.servicemenu.servicetests.utility.ShutdownThread_SEMC;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StorageAndBatteryScreensTest {

    /**
     * Supplies a fresh folder per test for battery node files. JUnit deletes it afterwards.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Before
    public void wire() throws Exception {
        ServiceMenuStart.wire();
    }

    /**
     * Sends a media broadcast for the card's file URI with a read-only extra, then idles so the
     * screen's receiver updates the text before the helper returns.
     */
    private static void media(Activity activity, String action, boolean readOnly) {
        activity.sendBroadcast(new Intent(action, Uri.parse("file:///mnt/sdcard"))
                .putExtra("read-only", readOnly));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void externalMemoryFollowsTheMediaBroadcasts() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity screen = ServiceMenuStart.open("External memory").get();
        assertEquals("Inserted, mounted", text(screen, R.id.ExternalMemoryValue));
        media(screen, Intent.ACTION_MEDIA_UNMOUNTED, false);
        assertEquals("Inserted, unmounted", text(screen, R.id.ExternalMemoryValue));
        // A mount with read-only set to true is shown as "Read only", not "Inserted, mounted".
        media(screen, Intent.ACTION_MEDIA_MOUNTED, true);
        assertEquals("Read only", text(screen, R.id.ExternalMemoryValue));
        media(screen, Intent.ACTION_MEDIA_SHARED, false);
        assertEquals("Shared", text(screen, R.id.ExternalMemoryValue));
        media(screen, Intent.ACTION_MEDIA_UNMOUNTABLE, false);
        assertEquals("Not formatted", text(screen, R.id.ExternalMemoryValue));
        media(screen, Intent.ACTION_MEDIA_MOUNTED, false);
        // After a mount, a bad removal is shown as "Removed".
        media(screen, Intent.ACTION_MEDIA_BAD_REMOVAL, false);
        assertEquals("Removed", text(screen, R.id.ExternalMemoryValue));
    }

    @Test
    public void externalMemoryStartsFromTheStorageState() throws Exception {
        // Each pair maps an Environment storage state set before opening to the text the screen
        // shows first.
        String[][] states = {{Environment.MEDIA_UNMOUNTED, "Inserted, unmounted"},
            {Environment.MEDIA_MOUNTED_READ_ONLY, "Read only"},
            {Environment.MEDIA_REMOVED, "Removed"}};
        for (String[] state : states) {
            ShadowEnvironment.setExternalStorageState(state[0]);
            assertEquals(state[1], text(ServiceMenuStart.open("External memory").get(),
                    R.id.ExternalMemoryValue));
        }
    }

    @Test
    public void batteryHealthClosesWhenTheCapacityCantBeRead() throws Exception {
        // No battery capacity can be read under the test runner, so the screen shows a toast and
        // finishes.
        Activity screen = ServiceMenuStart.open("Battery health").get();
        assertTrue(screen.isFinishing());
        assertEquals("Battery capacity can't be read.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void batteryValuesAreReadFromTheNodesFirstLine() throws Exception {
        File node = mFolder.newFile("current_now");
        // Only the first line of the node counts. "-215000" parses to -215000.
        Files.writeString(node.toPath(), "-215000\n");
        assertEquals(-215000, BatteryUtility.GetValue(node.getPath()));
        Files.writeString(node.toPath(), "n/a\n");
        // A first line that is not a number gives -1, and so does a file that does not exist.
        assertEquals(-1, BatteryUtility.GetValue(node.getPath()));
        assertEquals(-1, BatteryUtility.GetValue(new File(mFolder.getRoot(), "x").getPath()));
    }

    /**
     * The default temperature of 300 is in tenths of a degree, as BatteryManager reports it, so it
     * means 30.0 degrees.
     */
    private static void battery(Activity activity, int status, int level) {
        battery(activity, status, level, 300);
    }

    /**
     * The scale is fixed at 100, so the level is a percentage. The plug type is always AC, and
     * health and voltage stay constant.
     */
    private static void battery(Activity activity, int status, int level, int temperature) {
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4100));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int flightMode(Activity activity) throws Exception {
        return Settings.Global.getInt(activity.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON);
    }

    @Test
    public void batteryTestRunsFromFullToTheMinimumLevel() throws Exception {
        // The overridden capacity of 1200 is the value the screen later shows as the new battery
        // capacity.
        ShadowSystemProperties.override("ro.semc.batt.capacity", "1200");
        ActivityController<? extends Activity> controller = ServiceMenuStart.open("Battery");
        Activity screen = controller.get();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The test takes several hours. Keep the phone untouched.",
                ((TextView) warning.findViewById(R.id.message_text)).getText().toString());
        // Flight mode is already on while the warning dialog is showing.
        assertEquals(1, flightMode(screen));
        press(warning, DialogInterface.BUTTON_POSITIVE);

        // A discharging battery before the test starts only asks for the charger.
        battery(screen, BatteryManager.BATTERY_STATUS_DISCHARGING, 90);
        assertEquals("Please plug in the charger.", text(screen, R.id.test_result_value));
        battery(screen, BatteryManager.BATTERY_STATUS_CHARGING, 95);
        assertEquals("Charging...", text(screen, R.id.test_result_value));
        // An AC plug is shown as "Charger".
        assertEquals("Charger", text(screen, R.id.plug_type_value));
        // A full battery starts the test, and the level at that moment, 100, is recorded as the
        // started level.
        battery(screen, BatteryManager.BATTERY_STATUS_FULL, 100);
        assertEquals("testing...", text(screen, R.id.test_result_value));
        assertEquals("100", text(screen, R.id.started_level_value));
        assertEquals("1200", text(screen, R.id.new_battery_capacity_value));

        // No current consumption can be read here, so nothing counts as delivered: 100 %
        // degradation, which is bad against the 50 % threshold.
        battery(screen, BatteryManager.BATTERY_STATUS_DISCHARGING, 70);
        assertEquals("Bad=0 mAh", text(screen, R.id.test_result_value));
        assertEquals(Color.RED, ((ColorDrawable) screen.findViewById(R.id.battery_test_layout)
                .getBackground()).getColor());
        // Pausing turns flight mode back off.
        controller.pause();
        assertEquals(0, flightMode(screen));
    }

    @Test
    public void batteryTestIsGoodBelowTheThresholdAndStopsBelowTheMinimumLevel()
            throws Exception {
        // With a threshold of 101, even the 100 % degradation that no measured current produces
        // counts as good.
        ShadowSystemProperties.override("ro.semc.batt.test.z_threshold", "101");
        Activity screen = ServiceMenuStart.open("Battery").get();
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        battery(screen, BatteryManager.BATTERY_STATUS_FULL, 100);
        battery(screen, BatteryManager.BATTERY_STATUS_DISCHARGING, 60);
        assertEquals("Good=0 mAh", text(screen, R.id.test_result_value));
        assertEquals(Color.GREEN, ((ColorDrawable) screen.findViewById(R.id.battery_test_layout)
                .getBackground()).getColor());

        screen = ServiceMenuStart.open("Battery").get();
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // A battery reported full at only 65 % stops the test with the minimum level dialog, and
        // OK closes the screen.
        battery(screen, BatteryManager.BATTERY_STATUS_FULL, 65);
        AlertDialog stopped = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Current level is lower than minimal.",
                ((TextView) stopped.findViewById(R.id.text)).getText().toString());
        press(stopped, DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void batteryTestBackWhileRunningWarnsAndClosesAndCancelCloses() throws Exception {
        Activity screen = ServiceMenuStart.open("Battery").get();
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        battery(screen, BatteryManager.BATTERY_STATUS_FULL, 100);
        // BACK while the test runs asks for confirmation instead of closing at once, and OK on
        // that dialog closes the screen.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog notFinished = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Test is not finished yet.",
                ((TextView) notFinished.findViewById(R.id.text)).getText().toString());
        press(notFinished, DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());

        screen = ServiceMenuStart.open("Battery").get();
        // Cancel on the opening warning also closes the screen.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void batteryTestStoppedByAHotBatteryEndsItsMonitoringWhenClosed() throws Exception {
        ActivityController<? extends Activity> controller = ServiceMenuStart.open("Battery");
        Activity screen = controller.get();
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        battery(screen, BatteryManager.BATTERY_STATUS_FULL, 100);
        Field field = screen.getClass().getDeclaredField("mThreadMonitoringCurrentConsumption");
        field.setAccessible(true);
        Thread monitor = (Thread) field.get(screen);
        // The consumption monitor thread is running once the battery has reported full.
        assertTrue(monitor.isAlive());
        battery(screen, BatteryManager.BATTERY_STATUS_CHARGING, 100);
        // A temperature of 500 tenths is 50.0 degrees. That ends the test with the hot battery
        // dialog, whose text shows t=50.0.
        battery(screen, BatteryManager.BATTERY_STATUS_CHARGING, 100, 500);
        AlertDialog hot = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Battery is hot! t=50.0. Test failed.",
                ((TextView) hot.findViewById(R.id.text)).getText().toString());
        press(hot, DialogInterface.BUTTON_POSITIVE);
        // Taking the activity through pause, stop and destroy must end the monitor. join waits up
        // to 3 s for it before the check.
        controller.pause().stop().destroy();
        monitor.join(3000);
        assertFalse(monitor.isAlive());
    }

    @Test
    public void shutdownConfirmedInTwoDialogsStartsOnce() throws Exception {
        // Two shutdown requests each show their own confirmation dialog. Both are confirmed before
        // the thread is checked.
        ShutdownThread_SEMC.shutdown(RuntimeEnvironment.getApplication(), true);
        DialogInterface first = ShadowDialog.getLatestDialog();
        ShutdownThread_SEMC.shutdown(RuntimeEnvironment.getApplication(), true);
        DialogInterface second = ShadowDialog.getLatestDialog();
        press(first, DialogInterface.BUTTON_POSITIVE);
        press(second, DialogInterface.BUTTON_POSITIVE);

        // The shutdown broadcast's result comes on the main looper; then the thread ends.
        Field field = ShutdownThread_SEMC.class.getDeclaredField("sInstance");
        field.setAccessible(true);
        // sInstance is static, so it is read with a null owner.
        Thread shutdown = (Thread) field.get(null);
        // Up to 200 rounds of 50 ms, 10 s in all. Each round idles the main looper, so the
        // broadcast result can arrive and the thread can finish.
        for (int i = 0; i < 200 && shutdown.isAlive(); i++) {
            shutdown.join(50);
            idle();
        }
        assertFalse(shutdown.isAlive());
        // Despite two confirmed dialogs, exactly one ACTION_SHUTDOWN broadcast is sent.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()
                .stream().filter(i -> Intent.ACTION_SHUTDOWN.equals(i.getAction())).count());
    }
}
