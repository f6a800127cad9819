/*
 * Checks the LED illumination, security, FM radio, certificate verification and IrDA screens. Each
 * test opens a screen through ServiceMenuStart and then reads back what it did to NativeDriver,
 * FmReceiver, system settings, dialogs, toasts and the package manager. The helpers send sticky
 * headset broadcasts, read the text of the latest dialog, and build PackageInfo entries signed
 * with a certificate loaded from the test classpath. Time is advanced with idleFor, so the LED
 * screen's timed steps can be checked one second apart.
 */
package com.sonyericsson.android.servicemenu.servicetests;

import static com.sonyericsson.android.servicemenu.Screens.idleFor;
import static com.sonyericsson.android.servicemenu.Screens.press;
import static com.sonyericsson.android.servicemenu.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.TextView;

import com.sonyericsson.android.servicemenu.R;
import com.sonyericsson.android.servicemenu.ServiceMenuStart;
import com.sonyericsson.driver.NativeDriver;
import com.ti.fm.FmReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class LedFmAndSecurityScreensTest {

    /**
     * Runs before every test, so no screen in this class is opened until ServiceMenuStart.wire()
     * has run.
     */
    @Before
    public void wire() throws Exception {
        ServiceMenuStart.wire();
    }

    /**
     * Reads SCREEN_BRIGHTNESS through the application's content resolver. Settings.System.getInt
     * without a default throws SettingNotFoundException when the value was never written, which is
     * why the method declares throws Exception.
     */
    private static int brightness() throws Exception {
        return Settings.System.getInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS);
    }

    @Test
    public void ledIlluminationTogglesTheBacklightAndStepsTheLedColours() throws Exception {
        ActivityController<? extends Activity> start = ServiceMenuStart.start();
        // The brightness is seeded with 120 before the screen opens, so the check after pause can
        // show that the screen put back the value it found rather than a fixed one.
        Settings.System.putInt(start.get().getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 120);
        ActivityController<? extends Activity> controller =
                ServiceMenuStart.open(start, "LED illumination");
        assertTrue(NativeDriver.isDeviceOpen());
        // Each idleFor(1000) moves the screen one step. After 1 s the backlight is 0, LED 1 is off
        // and LED 4 is green. After 2 s the brightness is 255, LEDs 1 and 2 are white and LED 4 is
        // blue. After 3 s LED 4 is off, and after 4 s it is red.
        idleFor(1000);
        assertEquals(0, brightness());
        assertEquals(0, NativeDriver.getLedColor(1));
        assertEquals(Color.GREEN, NativeDriver.getLedColor(4));
        idleFor(1000);
        assertEquals(255, brightness());
        assertEquals(Color.WHITE, NativeDriver.getLedColor(1));
        assertEquals(Color.WHITE, NativeDriver.getLedColor(2));
        assertEquals(Color.BLUE, NativeDriver.getLedColor(4));
        idleFor(1000);
        assertEquals(0, NativeDriver.getLedColor(4));
        idleFor(1000);
        assertEquals(Color.RED, NativeDriver.getLedColor(4));

        // Pausing must restore the brightness of 120, switch LED 4 off and close the native
        // device. So the screen's cleanup is tied to pause, not to destroy.
        controller.pause();
        assertEquals(120, brightness());
        assertEquals(0, NativeDriver.getLedColor(4));
        assertFalse(NativeDriver.isDeviceOpen());
    }

    @Test
    public void securityTestListsTheKeyControlEntries() throws Exception {
        // The three arrays are parallel: entry i joins names[i], modes[i] and states[i]. The
        // screen renders each entry as "name (mode)(state)" followed by a newline, in array order.
        NativeDriver.setKeyCtrlEntries(new String[] {"VolDwn", "Menu"},
                new String[] {"Single", "Long"}, new String[] {"on", "off"});
        Activity screen = ServiceMenuStart.open("Security").get();
        assertEquals("VolDwn (Single)(on)\nMenu (Long)(off)\n",
                text(screen, R.id.CertStatusView));
    }

    /**
     * The broadcast is sticky, so a receiver registered after it is sent still gets the last
     * state. Idling the main looper delivers the broadcast before the helper returns. A state of 1
     * means plugged in and 0 means unplugged, as the platform defines for ACTION_HEADSET_PLUG.
     */
    private static void headset(int state) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads R.id.text from the most recent dialog. If no dialog has been shown, getLatestDialog
     * yields null and this fails with a NullPointerException.
     */
    private static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText()
                .toString();
    }

    @Test
    public void fmRadioTunesWithAHeadsetAndClosesWhenDisabled() throws Exception {
        // The headset is plugged in before the screen opens, so no warning dialog appears and the
        // typed frequency reaches the receiver.
        headset(1);
        Activity screen = ServiceMenuStart.open("FM radio").get();
        // Idling lets the callbacks posted while the screen starts run before the frequency is
        // typed.
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) screen.findViewById(R.id.fmradioEditText)).setText("1017");
        screen.findViewById(R.id.okButton).performClick();
        assertEquals(1017, FmReceiver.getTunedFrequency());

        // The chip plays unmuted until the headset goes.
        new FmReceiver(screen, new FmReceiver.ServiceListener() {
            // Both callbacks are empty, because this receiver is built only to call
            // setMuteMode(1).
            public void onServiceConnected() {
            }

            public void onServiceDisconnected() {
            }
        }).setMuteMode(1);
        // Unplugging must raise the headset warning and bring the mute mode back to 0.
        headset(0);
        assertEquals("Please plug in a headset.", dialogText());
        assertEquals(0, FmReceiver.getMuteMode());

        // The BACK key alone closes the screen. The idle runs any finish the key handler posts.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void fmRadioWarnsWithoutAHeadsetAndItsOkCloses() throws Exception {
        // No headset broadcast is sent in this test, so the screen warns as soon as it opens.
        Activity screen = ServiceMenuStart.open("FM radio").get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please plug in a headset.", dialogText());
        ((TextView) screen.findViewById(R.id.fmradioEditText)).setText("990");
        screen.findViewById(R.id.okButton).performClick();
        // Without a headset, pressing OK must not tune the receiver to the typed 990.
        assertFalse(990 == FmReceiver.getTunedFrequency());
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void fmRadioWhoseServiceWentStillWarnsOnUnplugAndCloses() throws Exception {
        headset(1);
        // The cast shows that the FM radio entry opens an FmRadioTest activity, whose
        // onServiceDisconnected callback the test calls directly.
        FmRadioTest screen = (FmRadioTest) ServiceMenuStart.open("FM radio").get();
        shadowOf(Looper.getMainLooper()).idle();
        // The FM library reports that its service went away.
        screen.onServiceDisconnected();
        // The unplug warning must still appear after the service has gone, and its OK button must
        // still close the screen.
        headset(0);
        assertEquals("Please plug in a headset.", dialogText());
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
    }

    /**
     * A null certificate gives an empty signatures array, which is how a test models an unsigned
     * package.
     */
    private static PackageInfo signedPackage(String name, byte[] certificate) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.signatures = certificate == null ? new Signature[0]
                : new Signature[] {new Signature(certificate)};
        return info;
    }

    /**
     * Loads test.der from the test classpath. If the resource is absent, getResourceAsStream
     * returns null and readAllBytes throws a NullPointerException.
     */
    private static byte[] testCertificate() throws Exception {
        try (InputStream in = LedFmAndSecurityScreensTest.class
                .getResourceAsStream("/certs/test.der")) {
            return in.readAllBytes();
        }
    }

    @Test
    public void verifyCertificatesShowsTheDummyPackagesCertificates() throws Exception {
        byte[] certificate = testCertificate();
        // All four dummy packages share one certificate, so each category block must show the same
        // subject and thumbprint.
        for (String category : new String[] {"media", "shared", "platform", "application"}) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(
                    signedPackage("com.sonyericsson.verifycertificatesdummyapp." + category,
                            certificate));
        }
        String shown = text(ServiceMenuStart.open("Verify certificates").get(),
                R.id.simple_text);
        // Passing shown as the assertion message prints the whole screen text on failure. Only the
        // first (Media) and last (Application) blocks are checked here.
        assertTrue(shown, shown.startsWith("Using dummy applications.\n"
                + "Category:   Media\n"
                + "Pkg name:   com.sonyericsson.verifycertificatesdummyapp.media\n"
                + "Subject:    CN=Service Menu Test,O=Test\n"
                + "Thumbprint: E3FF3E1F5DA58565F59A4ACDE1AE9B063F4E867A\n\n"));
        assertTrue(shown.endsWith("Category:   Application\n"
                + "Pkg name:   com.sonyericsson.verifycertificatesdummyapp.application\n"
                + "Subject:    CN=Service Menu Test,O=Test\n"
                + "Thumbprint: E3FF3E1F5DA58565F59A4ACDE1AE9B063F4E867A\n\n"));
    }

    @Test
    public void verifyCertificatesFailsOnAMissingOrUnsignedPackage() throws Exception {
        byte[] certificate = testCertificate();
        String[] real = {"com.sonyericsson.credentialmanagerservice", "com.android.globalsearch",
            "com.sonyericsson.android.servicemenu", "com.sonyericsson.phone"};
        for (String name : real) {
            // real[1] is left out, so the first opening sees one of the real packages missing.
            if (!name.equals(real[1])) {
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                        .installPackage(signedPackage(name, certificate));
            }
        }
        // Once the real packages are present, the screen switches to "Using real applications."
        // and reports a single FAILED line.
        assertEquals("Using real applications.\nCertificate verification FAILED.",
                text(ServiceMenuStart.open("Verify certificates").get(), R.id.simple_text));

        // The missing package is now added, but real[3] is reinstalled without a signature, so
        // verification must still fail.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .installPackage(signedPackage(real[1], certificate));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .installPackage(signedPackage(real[3], null));
        assertEquals("Using real applications.\nCertificate verification FAILED.",
                text(ServiceMenuStart.open("Verify certificates").get(), R.id.simple_text));
    }

    @Test
    public void irdaStartsTheSampleAppWhenThePhoneHasItAndClosesEitherWay() throws Exception {
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // resolves to no activity. This lets the screen detect that the sample app is absent.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Activity screen = ServiceMenuStart.open("IrDA").get();
        assertTrue(screen.isFinishing());
        assertEquals("IrDA Test app doesn't exist", ShadowToast.getTextOfLatestToast());

        ComponentName sample = new ComponentName("com.sonyericsson.android.irdasample",
                "com.sonyericsson.android.irdasample.IrDASampleMainActivity");
        // Registering the sample component makes the intent resolve. The screen then starts that
        // exact component and still finishes itself.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addActivityIfNotPresent(sample);
        screen = ServiceMenuStart.open("IrDA").get();
        assertEquals(sample, shadowOf(screen).getNextStartedActivity().getComponent());
        assertTrue(screen.isFinishing());
    }
}
