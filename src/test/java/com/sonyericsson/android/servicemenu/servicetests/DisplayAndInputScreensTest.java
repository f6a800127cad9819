/*
 * Checks the display, touch screen, keyboard switch, vibrator, RTC and connector screens. Helpers
 * build touch and key events and read the brightness setting. Each test opens a screen through
 * ServiceMenuStart, drives it with events and with idleFor time steps, and then checks view state,
 * settings, toasts or pixels. Pixel checks use the native graphics mode so real drawing takes
 * place. ConnectorUtility is called directly on files in a folder that each test gets new.
 */
package com.sonyericsson.android.servicemenu.servicetests;

import static com.sonyericsson.android.servicemenu.Screens.idleFor;
import static com.sonyericsson.android.servicemenu.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sonyericsson.android.servicemenu.R;
import com.sonyericsson.android.servicemenu.ServiceMenuStart;
import com.sonyericsson.android.servicemenu.servicetests.utility.ConnectorUtility;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DisplayAndInputScreensTest {

    /**
     * The rule creates an empty folder before each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Before
    public void wire() throws Exception {
        ServiceMenuStart.wire();
    }

    private static void touch(Activity activity, int action, float x, float y) {
        // The down time and the event time are both now, with no meta keys pressed.
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static int brightness(Activity activity) throws Exception {
        // Settings.System.getInt throws when the value was never set, so the display test stores a
        // brightness before it reads one.
        return Settings.System.getInt(activity.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS);
    }

    @Test
    public void displayStepsThroughTheColoursAtFullBrightnessAndRestoresIt() throws Exception {
        ActivityController<? extends Activity> controller = ServiceMenuStart.start();
        // Brightness is set to 100 from the start screen before Display opens, so that restoring
        // it on pause can be seen.
        Settings.System.putInt(controller.get().getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 100);
        controller = ServiceMenuStart.open(controller, "Display");
        Activity display = controller.get();
        // The screen raises brightness to the full 255 as soon as it opens.
        assertEquals(255, brightness(display));
        // The rainbow view is the first child of the content view.
        View rainbow = ((ViewGroup) display.findViewById(android.R.id.content)).getChildAt(0);
        int[] colours = {Color.BLACK, Color.RED, Color.GREEN, Color.BLUE, Color.WHITE};
        // Each tap moves the window background to the next colour in this order and keeps the
        // rainbow hidden.
        for (int colour : colours) {
            touch(display, MotionEvent.ACTION_DOWN, 10, 10);
            assertEquals(colour, ((ColorDrawable) display.getWindow().getDecorView()
                    .getBackground()).getColor());
            assertEquals(View.INVISIBLE, rainbow.getVisibility());
        }
        // A sixth tap, after the five colours, shows the rainbow again.
        touch(display, MotionEvent.ACTION_DOWN, 10, 10);
        assertEquals(View.VISIBLE, rainbow.getVisibility());
        // Pausing the screen puts back the brightness of 100 it found.
        controller.pause();
        assertEquals(100, brightness(display));
    }

    private static Bitmap draw(View view, int width) {
        // Lays the view out at the given width and 10 px high, then draws it into a bitmap of the
        // same size.
        view.layout(0, 0, width, 10);
        Bitmap shown = Bitmap.createBitmap(width, 10, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        return shown;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void displayRainbowFollowsAWiderScreenWithAllItsColours() throws Exception {
        View rainbow = ((ViewGroup) ServiceMenuStart.open("Display").get()
                .findViewById(android.R.id.content)).getChildAt(0);
        // Drawing at 320 wide first and then at 1920 wide checks that the colours follow the new
        // width and do not keep the first layout.
        draw(rainbow, 320);
        // A 1920-wide landscape screen: the third sixth starts at green.
        int pixel = draw(rainbow, 1920).getPixel(510, 5);
        assertEquals(0, Color.red(pixel));
        assertEquals(255, Color.green(pixel));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void touchScreenDrawsTheStrokeBetweenDownAndUp() throws Exception {
        Activity screen = ServiceMenuStart.open("Touch screen").get();
        touch(screen, MotionEvent.ACTION_DOWN, 20, 100);
        // The stroke goes from x = 20 to x = 120 along the window row y = 100.
        touch(screen, MotionEvent.ACTION_MOVE, 120, 100);
        touch(screen, MotionEvent.ACTION_UP, 120, 100);
        // Gives the screen time to finish drawing after the stroke ends.
        idleFor(200);
        View view = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        int[] origin = new int[2];
        view.getLocationInWindow(origin);
        // Turns the window row into a row of the view by subtracting the view's top offset in the
        // window.
        int y = 100 - origin[1];
        // At the stroke's middle, x = 70, the red may be spread over two rows, so the two rows are
        // added and must together pass 200.
        assertTrue(Color.red(shown.getPixel(70, y - 1)) + Color.red(shown.getPixel(70, y)) > 200);
        // Pixels 40 rows below the stroke and past its end at x = 140 stay black, so nothing is
        // drawn outside the stroke.
        assertEquals(Color.BLACK, shown.getPixel(70, y + 40));
        assertEquals(Color.BLACK, shown.getPixel(140, y));
    }

    private static void key(Activity activity, int keyCode) {
        // Sends the key at the pre-IME stage of the decor view, the path the test relies on the
        // screen to handle. It then idles so the screen's posted updates run.
        activity.getWindow().getDecorView().dispatchKeyEventPreIme(
                new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void keyboardSwitchShowsTheLastTwoKeysAndTheFlip() throws Exception {
        ActivityController<? extends Activity> controller =
                ServiceMenuStart.open("Keyboard switch");
        Activity screen = controller.get();
        // Before the Q key the description text is different; one key turns it into "Pressed
        // keys".
        key(screen, KeyEvent.KEYCODE_Q);
        assertEquals("Pressed keys", text(screen, R.id.KeyboardTestDescription));
        assertEquals("Q", text(screen, R.id.PressedKey1));
        // After three keys only the last two are shown, the older one in the first slot.
        key(screen, KeyEvent.KEYCODE_VOLUME_UP);
        key(screen, KeyEvent.KEYCODE_MENU);
        assertEquals("Volume up", text(screen, R.id.PressedKey1));
        assertEquals("Menu", text(screen, R.id.PressedKey2));

        // Copies the current configuration with the hard keyboard marked hidden, which is how the
        // flip being closed is signalled.
        Configuration closed = new Configuration(screen.getResources().getConfiguration());
        closed.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_YES;
        controller.configurationChange(closed);
        // The closed flip takes the second slot, and the screen handles the change without
        // finishing.
        assertEquals("Flip closed", text(controller.get(), R.id.PressedKey2));
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void keyboardSwitchClosesAfterEightSecondsWithoutAKey() throws Exception {
        Activity screen = ServiceMenuStart.open("Keyboard switch").get();
        // A key at 7 s restarts the 8 s timer. The screen is still open 7 s after the key and
        // finishes at 8 s.
        idleFor(7000);
        key(screen, KeyEvent.KEYCODE_SEARCH);
        idleFor(7000);
        assertFalse(screen.isFinishing());
        idleFor(1000);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void vibratorVibratesForTheEnteredTimeOrThreeSeconds() throws Exception {
        Activity screen = ServiceMenuStart.open("Vibrator").get();
        Vibrator vibrator = (Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE);
        EditText input = screen.findViewById(R.id.vibrator_test_input);
        // The menu key starts a vibration for the time entered, in milliseconds.
        input.setText("250");
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(250, shadowOf(vibrator).getMilliseconds());

        // Text that is not a number falls back to 3000 ms and is written back into the field.
        // Volume down also starts the vibration.
        input.setText("long");
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(3000, shadowOf(vibrator).getMilliseconds());
        assertEquals("3000", input.getText().toString());
    }

    @Test
    public void rtcFailsWhenTheClockCantBeRead() throws Exception {
        Activity screen = ServiceMenuStart.open("RTC").get();
        idleFor(1000);
        // The clock read is the phone's own, so a real second passes between the readings.
        Thread.sleep(1100);
        idleFor(1000);
        // The expected result depends on whether the host machine can read the RTC node, so the
        // same test passes on either kind of machine.
        assertEquals(new File("/sys/class/rtc/rtc0/time").canRead() ? "OK" : "Failed",
                text(screen, R.id.TextViewRtcTestDescription));
    }

    @Test
    public void connectorGroundIsNotSupportedWithoutItsNode() throws Exception {
        Activity screen = ServiceMenuStart.open("Connector ground").get();
        // Without its node the screen finishes right away and shows a "Not supported" toast.
        assertTrue(screen.isFinishing());
        assertEquals("Not supported", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectorStatusIsTheNodesFirstLine() throws Exception {
        File node = mFolder.newFile("camera");
        Files.writeString(node.toPath(), "grounded\nnoise\n");
        // GetString returns only the first line, without its newline, and returns null for a file
        // that does not exist.
        assertEquals("grounded", ConnectorUtility.GetString(node.getPath()));
        assertNull(ConnectorUtility.GetString(new File(mFolder.getRoot(), "none").getPath()));
    }
}
