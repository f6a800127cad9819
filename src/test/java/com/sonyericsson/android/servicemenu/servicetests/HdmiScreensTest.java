/*
 * Checks the HDMI operation, settings and video screens against the HDMIControlService double
 * returned by ServiceMenuStart.wire(). A test plugs or unplugs a sink on that double, opens a
 * screen, and checks the state of the service, the actions of the intents the app sent, or view
 * text. press() clicks a button in the operation menu and builds the screen that the resulting
 * intent names, so that screen runs too.
 */
package com.sonyericsson.android.servicemenu.servicetests;

import static com.sonyericsson.android.servicemenu.Screens.idle;
import static com.sonyericsson.android.servicemenu.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.RadioGroup;
import android.widget.VideoView;

import com.sonyericsson.android.servicemenu.R;
import com.sonyericsson.android.servicemenu.ServiceMenuStart;
import com.sonyericsson.android.servicemenu.servicetests.HdmiTest.HdmiGetStatus;
import com.sonyericsson.android.servicemenu.servicetests.HdmiTest.HdmiPlayVideo;
import com.sonyericsson.android.servicemenu.servicetests.HdmiTest.HdmiReadEdid;
import com.sonyericsson.hdmi.controlservice.HDMIControlService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class HdmiScreensTest {

    /**
     * Six EDID bytes. The EDID screen shows them as lowercase hex with no separators,
     * "00ffff0a4d10".
     */
    private static final byte[] EDID = {0, (byte) 0xff, (byte) 0xff, 0x0a, 0x4d, 0x10};

    private HDMIControlService mHdmi;

    @Before
    public void wire() throws Exception {
        mHdmi = ServiceMenuStart.wire().hdmi;
    }

    /** Presses an operation menu button and starts the screen it asks for. */
    private static Activity press(Activity menu, int button) {
        // The screen to build is chosen from the class name in the started intent. Any name other
        // than status or EDID is built as HdmiPlayVideo.
        menu.findViewById(button).performClick();
        Intent next = shadowOf(menu).getNextStartedActivity();
        Activity screen;
        if (next.getComponent().getClassName().equals(HdmiGetStatus.class.getName())) {
            screen = Robolectric.buildActivity(HdmiGetStatus.class, next).setup().get();
        } else if (next.getComponent().getClassName().equals(HdmiReadEdid.class.getName())) {
            screen = Robolectric.buildActivity(HdmiReadEdid.class, next).setup().get();
        } else {
            screen = Robolectric.buildActivity(HdmiPlayVideo.class, next).setup().get();
        }
        // Idles so the work the new screen posted has run before the test reads it.
        idle();
        return screen;
    }

    @Test
    public void operationMenuTurnsTheOutputOnAndShowsStatusAndEdid() throws Exception {
        // The sink is plugged before the menu opens, because opening the menu sets the output up
        // from what the sink reports.
        mHdmi.plugSink(EDID, true, 2, 3, 4);
        ActivityController<? extends Activity> controller =
                ServiceMenuStart.open("HDMI/HDMI operation");
        Activity menu = controller.get();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("start", started.getAction());
        // Opening the menu starts the service with the action "start". It leaves the service ready
        // with video code 4 on the default automatic resolution.
        assertEquals(HDMIControlService.STATE_READY, mHdmi.getCurrentState());
        assertEquals(4, mHdmi.getVideoCode());

        Activity status = press(menu, R.id.hdmi_get_status_button);
        assertEquals("Power active", text(status, R.id.hdmi_power_status_value));
        assertEquals("CEC active", text(status, R.id.hdmi_cec_status_value));
        assertEquals("HDCP on", text(status, R.id.hdmi_hdcp_status_value));
        assertEquals("TMDS on", text(status, R.id.hdmi_tmds_status_value));
        assertEquals("RSEN high", text(status, R.id.hdmi_rsen_status_value));
        assertEquals("HPD high", text(status, R.id.hdmi_hpd_status_value));
        // The status screen that is still open updates after unplugging: HPD goes low and power
        // goes off.
        mHdmi.unplugSink();
        idle();
        assertEquals("HPD low", text(status, R.id.hdmi_hpd_status_value));
        assertEquals("Power off", text(status, R.id.hdmi_power_status_value));

        // The sink is plugged again and turnOnStart is called before the EDID screen opens, so the
        // screen has data to read.
        mHdmi.plugSink(EDID, true, 4);
        mHdmi.turnOnStart();
        Activity edid = press(menu, R.id.hdmi_read_edid_button);
        assertEquals("00ffff0a4d10", text(edid, R.id.hdmi_edid_hex_data));

        // Turn off sends a "stop" intent to the service and finishes the menu.
        menu.findViewById(R.id.hdmi_turn_off_button).performClick();
        assertEquals("stop",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getAction());
        assertTrue(menu.isFinishing());
    }

    @Test
    public void autoFallsBackTo480pAndEdidWaitsForTheSink() throws Exception {
        // With false as the second argument, automatic resolution ends on code 3, the same code
        // the settings test gets by choosing 480p.
        mHdmi.plugSink(EDID, false, 3);
        Activity menu = ServiceMenuStart.open("HDMI/HDMI operation").get();
        assertEquals(3, mHdmi.getVideoCode());

        // With no sink plugged, the EDID screen shows empty text and does not fail.
        mHdmi.unplugSink();
        Activity edid = press(menu, R.id.hdmi_read_edid_button);
        assertEquals("", text(edid, R.id.hdmi_edid_hex_data));
    }

    @Test
    public void settingsSaveTheResolutionTheOperationMenuSets() throws Exception {
        // A new settings screen starts on automatic. Checking 480p is saved without any further
        // step, as the reopened screen shows.
        Activity settings = ServiceMenuStart.open("HDMI/HDMI settings").get();
        RadioGroup group = settings.findViewById(R.id.hdmi_resolution_radiogroup);
        assertEquals(R.id.hdmi_resolution_auto, group.getCheckedRadioButtonId());
        group.check(R.id.hdmi_resolution_480p);

        settings = ServiceMenuStart.open("HDMI/HDMI settings").get();
        group = settings.findViewById(R.id.hdmi_resolution_radiogroup);
        assertEquals(R.id.hdmi_resolution_480p, group.getCheckedRadioButtonId());

        // The sink offers codes 3 and 4, but the saved 480p choice makes the operation menu use
        // code 3.
        mHdmi.plugSink(EDID, true, 3, 4);
        ServiceMenuStart.open("HDMI/HDMI operation");
        assertEquals(3, mHdmi.getVideoCode());
    }

    @Test
    public void playVideoPlaysTheTestClip() throws Exception {
        mHdmi.plugSink(EDID, true, 4);
        Activity menu = ServiceMenuStart.open("HDMI/HDMI operation").get();
        Activity video = press(menu, R.id.hdmi_play_video_button);
        VideoView view = (VideoView) ((android.view.ViewGroup) video
                .findViewById(android.R.id.content)).getChildAt(0);
        ShadowVideoView shadow = shadowOf(view);
        // The clip is the test_video raw resource, addressed through an android.resource URI with
        // the app's package, and the view is set to start playing it.
        assertEquals("android.resource://" + video.getPackageName() + "/" + R.raw.test_video,
                shadow.getVideoURIString());
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
    }
}
