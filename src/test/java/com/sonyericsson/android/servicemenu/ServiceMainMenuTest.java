/*
 * Robolectric tests of the main service menu. They check that every entry opens an activity
 * declared in the manifest, that the volume and menu keys move and click the selection, and how
 * the keyguard lock held by the ServiceMenu singleton behaves. That lock stays disabled while
 * moving between menu screens and comes back when a screen is paused without Back. Each test wires
 * the phone's services first, then drives screens through ActivityController steps in the order
 * the platform would, checking the keyguard right after each pause or resume.
 */
package com.sonyericsson.android.servicemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.widget.ListView;

import com.sonyericsson.android.servicemenu.servicetests.AccelerometerTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceMainMenuTest {

    /**
     * Runs before each test, so the bound services and media info exist before any activity binds
     * or plays.
     */
    @Before
    public void wire() throws Exception {
        ServiceMenuStart.wire();
    }

    /** True while the app holds a keyguard lock that keeps the keyguard disabled. */
    static boolean keyguardDisabled() throws Exception {
        // Reads the private mKeyguardLock of the ServiceMenu singleton by reflection; if that
        // field is renamed, getDeclaredField throws and each keyguard test fails.
        Field field = ServiceMenu.class.getDeclaredField("mKeyguardLock");
        field.setAccessible(true);
        KeyguardManager.KeyguardLock lock =
                (KeyguardManager.KeyguardLock) field.get(ServiceMenu.getInstance());
        // A null lock counts as not disabled; otherwise the shadow tells whether the lock has
        // re-enabled the keyguard.
        return lock != null && !shadowOf(lock).isEnabled();
    }

    /**
     * Sends a full down-then-up pair, as a hardware key would, then drains the main looper so that
     * a finish, dialog or started activity caused by the key is visible to the next assertion.
     */
    static void press(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mainMenuListsItsEntriesAndEachOpensADeclaredActivity() throws Exception {
        PreferenceActivity menu = ServiceMenuStart.start().get();
        List<String> entries = ServiceMenuStart.entries(menu);
        // entries() lists every adapter row, categories included, so adding or removing any row
        // changes this count.
        assertEquals(35, entries.size());
        assertEquals("Service info", entries.get(0));
        assertEquals("Accelerometer", entries.get(2));

        ListView list = menu.getListView();
        for (int i = 0; i < entries.size(); i++) {
            // getNextStartedActivity then pops the intent that this click started, so each
            // iteration reads only its own row's intent.
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            Intent intent = shadowOf(menu).getNextStartedActivity();
            // getActivityInfo throws NameNotFoundException for a component missing from the
            // manifest, so an undeclared activity fails here by exception.
            assertNotNull(entries.get(i), menu.getPackageManager().getActivityInfo(
                    intent.getComponent(), PackageManager.GET_META_DATA));
            // Fails with ClassNotFoundException if the intent names a class that is not in the
            // app.
            Class.forName(intent.getComponent().getClassName());
            // Microphone entries carry their choice in the intent data: "2" for the title starting
            // with Secondary, "1" otherwise.
            if (entries.get(i).endsWith("icrophone")) {
                assertEquals(entries.get(i).startsWith("Secondary") ? "2" : "1",
                        intent.getDataString());
            }
        }
    }

    @Test
    public void keyguardStaysDisabledInsideTheMenusAndReturnsWhenTheMainMenuIsLeft()
            throws Exception {
        ActivityController<ServiceMainMenu> main = ServiceMenuStart.start();
        // setup() has already resumed the main menu, so the lock is disabled before any screen is
        // opened.
        assertTrue(keyguardDisabled());
        ActivityController<? extends Activity> settings =
                ServiceMenuStart.open(main, "Service settings");
        ActivityController<? extends Activity> customization =
                ServiceMenuStart.open(settings, "Customization");
        ActivityController<? extends Activity> reset =
                ServiceMenuStart.open(customization, "Customization reset");
        assertTrue(keyguardDisabled());

        // Back from each screen keeps the keyguard disabled on the way up.
        for (ActivityController<? extends Activity> screen : List.of(reset, customization,
                settings)) {
            // Back finishes the screen and the pause that follows matches the platform's call;
            // since another menu screen resumes next, the keyguard must stay disabled.
            press(screen.get(), KeyEvent.KEYCODE_BACK);
            screen.pause();
            assertTrue(keyguardDisabled());
        }
        // open() stopped main, so resume() brings it back as returning from settings would.
        main.resume();
        assertTrue(keyguardDisabled());

        // Leaving without Back, such as to the home screen, re-enables it.
        main.pause();
        // A pause with no Back before it counts as leaving the menus, so the lock is released.
        assertFalse(keyguardDisabled());
        main.resume();
        assertTrue(keyguardDisabled());

        // Back on the main menu leaves the menus.
        press(main.get(), KeyEvent.KEYCODE_BACK);
        main.pause();
        // After Back on the top menu, the pause ends the menu session and the keyguard comes back.
        assertFalse(keyguardDisabled());
    }

    @Test
    public void testAndInfoScreensKeepTheKeyguardDisabledOnBack() throws Exception {
        ActivityController<ServiceMainMenu> main = ServiceMenuStart.start();
        // Each pass starts from main; a nested path such as Service info/Model info is opened one
        // title at a time.
        for (String path : new String[] {"Total call time", "Service info/Model info"}) {
            ActivityController<? extends Activity> screen = main;
            for (String title : path.split("/")) {
                screen = ServiceMenuStart.open(screen, title);
            }
            assertTrue(path, keyguardDisabled());
            screen.pause();
            // A plain pause of a test or info screen re-enables the keyguard, as leaving from the
            // main menu does.
            assertFalse(path, keyguardDisabled());
            screen.resume();
            // Back before the pause marks a return to the menu, so this time the keyguard stays
            // disabled.
            press(screen.get(), KeyEvent.KEYCODE_BACK);
            screen.pause();
            assertTrue(path, keyguardDisabled());
            // Puts main back in the resumed state before the next path is opened from it.
            main.resume();
        }
    }

    @Test
    public void fmRadioAndBatteryKeepTheKeyguardDisabledOnBack() throws Exception {
        // Sent sticky, with state 1, so it is still delivered to a receiver registered afterwards,
        // as the FM radio screen opens.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        ActivityController<? extends Activity> fm = ServiceMenuStart.open("FM radio");
        press(fm.get(), KeyEvent.KEYCODE_BACK);
        // Back must finish FM radio by itself; isFinishing is checked before the pause.
        assertTrue(fm.get().isFinishing());
        fm.pause();
        assertTrue(keyguardDisabled());

        ActivityController<? extends Activity> battery = ServiceMenuStart.open("Battery");
        // Battery shows a dialog on opening and another after Back; each is confirmed with its
        // positive button before isFinishing is checked.
        Screens.press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        press(battery.get(), KeyEvent.KEYCODE_BACK);
        Screens.press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(battery.get().isFinishing());
        battery.pause();
        assertTrue(keyguardDisabled());
    }

    @Test
    public void volumeKeysWalkTheWholeMenuAndTheMenuKeyClicksIt() throws Exception {
        ServiceMainMenu menu = ServiceMenuStart.start().get();
        // From the starting selection, two volume-down presses reach row 2, Accelerometer, which
        // the menu key then opens.
        press(menu, KeyEvent.KEYCODE_VOLUME_DOWN);
        press(menu, KeyEvent.KEYCODE_VOLUME_DOWN);
        press(menu, KeyEvent.KEYCODE_MENU);
        assertEquals(AccelerometerTest.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        // Two volume-up presses go back from row 2 to row 0, Service info, whose click starts
        // ServiceInfoMenu.
        press(menu, KeyEvent.KEYCODE_VOLUME_UP);
        press(menu, KeyEvent.KEYCODE_VOLUME_UP);
        press(menu, KeyEvent.KEYCODE_MENU);
        assertEquals(ServiceInfoMenu.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        // Returning true from onKeyDown means the camera key and the volume key are consumed by
        // the menu.
        assertTrue(menu.onKeyDown(KeyEvent.KEYCODE_CAMERA,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA)));
        assertTrue(menu.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
    }
}
