/*
 * Checks the accelerometer, compass, pressure, proximity, ambient light and water-proof screens.
 * Each test registers a Robolectric sensor with the SensorManager before opening the screen, sends
 * it readings, and reads the formatted text views. PhoneToneGenerator replaces ToneGenerator in
 * one test through @Config, and it keeps a static count of generators created but not yet
 * released. The water-proof tests advance time with runFor, so the count down and the drop
 * detection can be observed.
 */
package com.sonyericsson.android.servicemenu.servicetests;

import static com.sonyericsson.android.servicemenu.Screens.runFor;
import static com.sonyericsson.android.servicemenu.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.sonyericsson.android.servicemenu.R;
import com.sonyericsson.android.servicemenu.ServiceMenuStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class SensorScreensTest {

    /** The phone's tone generators: counts those not yet released. */
    @Implements(ToneGenerator.class)
    public static class PhoneToneGenerator extends ShadowToneGenerator {
        /**
         * A static counter shared by every instance and every test. The test that reads it resets
         * it to 0 first.
         */
        static int sOpen;

        /**
         * Replaces the real constructor, so no platform generator is built, and adds one for each
         * generator the screen creates.
         */
        @Implementation
        protected void __constructor__(int streamType, int volume) {
            sOpen++;
        }

        @Implementation
        protected void release() {
            // Each release subtracts one, so the count reaches 0 only when every constructed
            // generator has been released.
            sOpen--;
        }
    }

    /**
     * Set in wire() before each test. All sensors are added to this manager so the screens can
     * find them.
     */
    private SensorManager mSensors;

    @Before
    public void wire() throws Exception {
        ServiceMenuStart.wire();
        mSensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * The sensor must be added before the screen opens, because a screen that finds no sensor
     * closes with "Not supported".
     */
    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(mSensors).addSensor(sensor);
        return sensor;
    }

    /**
     * The event is sent only to listeners registered for this sensor. Values are passed in the
     * order the sensor type defines.
     */
    private void send(Sensor sensor, float... values) {
        shadowOf(mSensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
    }

    @Test
    public void accelerometerShowsXYZWithFourDecimals() throws Exception {
        Sensor sensor = addSensor(Sensor.TYPE_ACCELEROMETER);
        Activity screen = ServiceMenuStart.open("Accelerometer").get();
        // The values are rounded to four decimals, so -9.80665 is shown as -9.8067 and 12 is
        // padded to 12.0000.
        send(sensor, 0.1f, -9.80665f, 12f);
        assertEquals("0.1000", text(screen, R.id.TextViewXNum));
        assertEquals("-9.8067", text(screen, R.id.TextViewYNum));
        assertEquals("12.0000", text(screen, R.id.TextViewZNum));
    }

    @Test
    public void compassShowsYawPitchRollWithOneDecimal() throws Exception {
        Sensor sensor = addSensor(Sensor.TYPE_ORIENTATION);
        Activity screen = ServiceMenuStart.open("Compass").get();
        // One decimal: 359.96 becomes 360.0. The test expects -45.25, an exact tie in float, to be
        // shown as -45.2, so this tie is not rounded away from zero.
        send(sensor, 359.96f, -45.25f, 3f);
        assertEquals("360.0", text(screen, R.id.TextViewYawNum));
        assertEquals("-45.2", text(screen, R.id.TextViewPitchNum));
        assertEquals("3.0", text(screen, R.id.TextViewRollNum));
    }

    @Test
    public void pressureShowsTwoDecimals() throws Exception {
        Sensor sensor = addSensor(Sensor.TYPE_PRESSURE);
        Activity screen = ServiceMenuStart.open("Pressure sensor").get();
        // Two decimals: 1013.256 becomes 1013.26.
        send(sensor, 1013.256f);
        assertEquals("1013.26", text(screen, R.id.TextViewPressureValue));
    }

    @Test
    public void proximitySwitchShowsOnAtZeroAndOffOtherwiseWithATone() throws Exception {
        Sensor sensor = addSensor(Sensor.TYPE_PROXIMITY);
        Activity screen = ServiceMenuStart.open("Proximity switch").get();
        // A distance of 0 reads as "On" and any other value as "Off". Two events give two played
        // tones.
        send(sensor, 0f);
        assertEquals("On", text(screen, R.id.TextViewSwitchFlag));
        send(sensor, 5f);
        assertEquals("Off", text(screen, R.id.TextViewSwitchFlag));
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    @Config(shadows = PhoneToneGenerator.class)
    public void proximitySwitchReleasesItsTonesOnEachPause() throws Exception {
        addSensor(Sensor.TYPE_PROXIMITY);
        // The counter is static and may hold counts from an earlier test, so it is cleared before
        // the screen creates its generators.
        PhoneToneGenerator.sOpen = 0;
        ActivityController<? extends Activity> controller =
                ServiceMenuStart.open("Proximity switch");
        // Opening the screen creates two generators and releases neither yet.
        assertEquals(2, PhoneToneGenerator.sOpen);
        // Pause, resume and pause again must end at 0, so the generators the resume brings up are
        // released again by the second pause.
        controller.pause().resume().pause();
        assertEquals(0, PhoneToneGenerator.sOpen);
    }

    @Test
    public void sensorScreensCloseWithNotSupportedWhenThePhoneLacksTheSensor() throws Exception {
        // No sensor is added here, so each screen must finish with the "Not supported" toast.
        for (String title : new String[] {"Accelerometer", "Compass", "Pressure sensor",
            "Proximity switch", "Water-proof"}) {
            Activity screen = ServiceMenuStart.open(title).get();
            assertTrue(title, screen.isFinishing());
            assertEquals("Not supported", ShadowToast.getTextOfLatestToast());
            // Resetting the toasts stops the next title from passing on the toast left by the
            // previous one.
            ShadowToast.reset();
        }
    }

    @Test
    public void ambientLightShowsTheErrorWithoutItsNode() throws Exception {
        // No ambient light node exists under the test runner, so the screen shows its error text
        // instead of a value.
        Activity screen = ServiceMenuStart.open("Ambient light sensor").get();
        assertEquals("Ambient light sensor can't be read.", text(screen, R.id.TextView));
    }

    @Test
    public void waterProofCountsDownAndJudgesTheDeviation() throws Exception {
        Sensor sensor = addSensor(Sensor.TYPE_PRESSURE);
        ActivityController<? extends Activity> controller =
                ServiceMenuStart.open("Water-proof");
        Activity screen = controller.get();
        // The readings are in hPa, so the drop from 1000 to 895 is the 10.5 kPa named below.
        send(sensor, 1000f);
        // 10.5 kPa below the first reading lies in the band where Start is offered.
        send(sensor, 895f);
        View start = screen.findViewById(R.id.WaterProofStart);
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        // Start stays disabled while the count down runs, and a pass or fail enables it again.
        assertFalse(start.isEnabled());
        // After 1.5 s the count down shows 10.
        runFor(1500);
        assertEquals("10", text(screen, R.id.WaterProofCountDown));
        // The pressure rises by 6 Pa during the count down: a pass.
        send(sensor, 895.06f);
        runFor(10000);
        assertEquals("0", text(screen, R.id.WaterProofCountDown));
        // The deviation is the reference minus the new reading, in Pa: 895 to 895.06 is a 6 Pa
        // rise, shown as -6.
        assertEquals("-6", text(screen, R.id.WaterProofDeviationValue));
        assertEquals("PASS", text(screen, R.id.WaterProofTestResult));
        // The decor view's background turns green for a pass and red for a fail.
        assertEquals(Color.GREEN, ((ColorDrawable) screen.getWindow().getDecorView()
                .getBackground()).getColor());
        assertTrue(start.isEnabled());

        // A rise of 600 Pa fails, in red.
        start.performClick();
        runFor(1500);
        // This run starts from the last reading, 895.06, so a reading of 901.06 is a 600 Pa rise,
        // shown as -600.
        send(sensor, 901.06f);
        runFor(10000);
        assertEquals("-600", text(screen, R.id.WaterProofDeviationValue));
        assertEquals("FAIL", text(screen, R.id.WaterProofTestResult));
        assertEquals(Color.RED, ((ColorDrawable) screen.getWindow().getDecorView()
                .getBackground()).getColor());
        // Pausing ends the screen's pressure updates and timers before the test finishes.
        controller.pause();
    }

    @Test
    public void waterProofWarnsAndVibratesOnASuddenDropWhileIdle() throws Exception {
        Sensor sensor = addSensor(Sensor.TYPE_PRESSURE);
        ActivityController<? extends Activity> controller =
                ServiceMenuStart.open("Water-proof");
        Activity screen = controller.get();
        TextView warning = screen.findViewById(R.id.WaterProofWarning);
        assertEquals("Pressure drop detected", warning.getText().toString());
        // The warning text is present from the start, but transparent until a drop is detected.
        assertEquals(Color.TRANSPARENT, warning.getCurrentTextColor());
        send(sensor, 1000f);
        runFor(1200);
        // A 20 hPa fall, arriving 1.2 s after the first reading while no test runs, triggers the
        // warning.
        send(sensor, 980f);
        long until = System.currentTimeMillis() + 2000;
        // Polls in 50 ms steps for at most two seconds of wall-clock time, so the test ends even
        // if the warning never turns red.
        while (warning.getCurrentTextColor() != Color.RED && System.currentTimeMillis() < until) {
            runFor(50);
        }
        assertEquals(Color.RED, warning.getCurrentTextColor());
        Vibrator vibrator = (Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE);
        // A detected drop also vibrates the phone for 100 ms.
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
        controller.pause();
    }
}
