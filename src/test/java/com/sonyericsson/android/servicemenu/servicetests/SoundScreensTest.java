/*
 * Checks the speaker, earphone, stereo speaker and microphone screens. wire() seeds the music
 * volume to 4 and the audio mode to ringtone, and assertRestored then shows that each screen puts
 * both back once it has paused or finished its playback. PhoneMediaRecorder replaces the recorder
 * in one test through @Config: it fails start while the microphone is marked busy, and fails stop
 * within half a second of start. Reflection reads the screens' private recorder and player fields,
 * so the tests can inspect their Robolectric shadows.
 */
package com.sonyericsson.android.servicemenu.servicetests;

import static com.sonyericsson.android.servicemenu.Screens.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.widget.ProgressBar;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SoundScreensTest {

    /**
     * The phone's recorder: start fails while the microphone is busy, and stop fails when the
     * recorder is not recording or has no audio yet, within its first half second.
     */
    @Implements(MediaRecorder.class)
    public static class PhoneMediaRecorder extends ShadowMediaRecorder {
        /**
         * A static flag, set by the test before it opens a screen. It is read on every call to
         * start.
         */
        static boolean sMicrophoneBusy;
        /**
         * The uptime at the last successful start. Stop measures the half second from this value.
         */
        private long mStarted;

        @Implementation
        protected void start() {
            // The exception is thrown before super.start, so the recorder never enters the
            // recording state and a later stop also fails.
            if (sMicrophoneBusy) {
                throw new RuntimeException("start failed.");
            }
            super.start();
            mStarted = SystemClock.uptimeMillis();
        }

        /**
         * Stop fails in two ways. A recorder that is not recording gets an IllegalStateException.
         * A recorder started at uptime 1000 and stopped at 1400 is 400 ms in, which is under 500,
         * so it gets a RuntimeException.
         */
        @Implementation
        protected void stop() {
            if (getState() != STATE_RECORDING) {
                throw new IllegalStateException();
            }
            if (SystemClock.uptimeMillis() - mStarted < 500) {
                throw new RuntimeException("stop failed.");
            }
            super.stop();
        }
    }

    private AudioManager mAudio;

    @Before
    public void wire() throws Exception {
        ServiceMenuStart.wire();
        mAudio = (AudioManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.AUDIO_SERVICE);
        // These two values are what assertRestored expects, so each screen must restore them
        // rather than leave its own settings behind.
        mAudio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        mAudio.setMode(AudioManager.MODE_RINGTONE);
    }

    private void assertRestored() {
        assertEquals(4, mAudio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(AudioManager.MODE_RINGTONE, mAudio.getMode());
    }

    /**
     * Shared by the speaker and earphone tests. It checks that the raw test sound is loaded and
     * looping, and that the mode the screen sets is the expected one.
     */
    private void assertLoopsTheTestSound(String title, int mode) throws Exception {
        ActivityController<? extends Activity> controller = ServiceMenuStart.open(title);
        SoundTestBase screen = (SoundTestBase) controller.get();
        ShadowMediaPlayer player = shadowOf(screen.mMediaPlayer);
        assertEquals(R.raw.test_sound, player.getSourceResId());
        assertTrue(player.isReallyPlaying());
        assertTrue(screen.mMediaPlayer.isLooping());
        assertEquals(mode, mAudio.getMode());
        // Raising the volume to 9 just before pause shows that the screen restores the value it
        // saved on opening (4), not the current one.
        mAudio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        controller.pause();
        assertRestored();
        assertFalse(screen.mMediaPlayer.isPlaying());
    }

    @Test
    public void speakerLoopsTheTestSoundInNormalModeAndRestoresTheAudio() throws Exception {
        assertLoopsTheTestSound("Speaker", AudioManager.MODE_NORMAL);
    }

    @Test
    public void earphoneLoopsTheTestSoundInModeTwo() throws Exception {
        // Mode 2 is the platform's AudioManager.MODE_IN_CALL.
        assertLoopsTheTestSound("Earphone", 2);
    }

    /**
     * Each idleFor(1100) covers one playback completion. Left shows in blue at full left volume,
     * right shows in green with the left volume at 0, and the channels then alternate.
     */
    @Test
    public void stereoSpeakerAlternatesLeftAndRightOnEachCompletion() throws Exception {
        SoundTestBase screen = (SoundTestBase) ServiceMenuStart.open("Stereo speaker").get();
        TextView channel = screen.findViewById(R.id.stereo_speaker_txt);
        ShadowMediaPlayer player = shadowOf(screen.mMediaPlayer);
        assertEquals("Left channel", channel.getText().toString());
        assertEquals(Color.BLUE, channel.getCurrentTextColor());
        assertEquals(1.0f, player.getLeftVolume(), 0f);
        idleFor(1100);
        assertEquals("Right channel", channel.getText().toString());
        assertEquals(Color.GREEN, channel.getCurrentTextColor());
        assertEquals(0.0f, player.getLeftVolume(), 0f);
        idleFor(1100);
        assertEquals("Left channel", channel.getText().toString());
        assertEquals(AudioManager.MODE_NORMAL, mAudio.getMode());
    }

    /**
     * getDeclaredField looks only at the runtime class, so the field must be declared on the
     * activity class itself. A field inherited from a superclass ends in NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void microphoneRecordsTenSecondsThenPlaysTheRecordingBack() throws Exception {
        ActivityController<? extends Activity> controller = ServiceMenuStart.open("Microphone");
        Activity screen = controller.get();
        MediaRecorder recorder = (MediaRecorder) field(screen, "mMediaRecorder");
        ShadowMediaRecorder shadowRecorder = Shadow.extract(recorder);
        assertEquals(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                shadowRecorder.getAudioSource());
        // The primary microphone screen records from VOICE_RECOGNITION with the secondary mic
        // parameter set to false.
        assertEquals("false", shadowOf(mAudio).getParameter("use_secondary_mic"));
        TextView state = screen.findViewById(R.id.TextViewMicrophoneTestDescription);
        ProgressBar progress = screen.findViewById(R.id.ProgressBarMicrophone);
        assertEquals("Recording…", state.getText().toString());
        assertEquals("Speak into the microphone.",
                ((TextView) screen.findViewById(R.id.TextViewDescription)).getText().toString());
        // Ten seconds of recording fill the progress bar to its maximum.
        idleFor(10000);
        assertEquals(progress.getMax(), progress.getProgress());

        // The phone's recorder leaves its recording where it was told to.
        File recording = new File(shadowRecorder.getOutputPath());
        // Writing bytes makes the output file exist, so there is something to play back and
        // something for the screen to delete.
        Files.write(recording.toPath(), new byte[] {0, 1, 2, 3});
        // Every file descriptor maps to the key "recording", so the media info registered next,
        // with a 10000 ms duration and no preparation delay, applies to the player the screen
        // opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "recording");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("recording"),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        // One second later, playback has started, the progress is reset to 0 and the music volume
        // is at its maximum.
        idleFor(1000);
        assertEquals("Playing…", state.getText().toString());
        assertEquals(0, progress.getProgress());
        ShadowMediaPlayer player = shadowOf((android.media.MediaPlayer) field(screen,
                "mMediaPlayer"));
        assertTrue(player.isReallyPlaying());
        assertEquals(mAudio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                mAudio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // After 11 more seconds the 10 s playback is over. The audio must be restored and the
        // recording file deleted.
        idleFor(11000);
        assertRestored();
        assertFalse(recording.exists());
        controller.pause();
    }

    @Test
    public void secondaryMicrophoneUsesTheSecondMicAndRestoresItOnPause() throws Exception {
        ActivityController<? extends Activity> controller =
                ServiceMenuStart.open("Secondary microphone");
        Activity screen = controller.get();
        ShadowMediaRecorder recorder = Shadow.extract(field(screen, "mMediaRecorder"));
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals("2nd Speak into the microphone.",
                ((TextView) screen.findViewById(R.id.TextViewDescription)).getText().toString());
        // The secondary screen sets use_secondary_mic to true while it is open and back to false
        // on pause.
        assertEquals("true", shadowOf(mAudio).getParameter("use_secondary_mic"));
        controller.pause();
        assertEquals("false", shadowOf(mAudio).getParameter("use_secondary_mic"));
        assertRestored();
    }

    @Test
    @Config(shadows = PhoneMediaRecorder.class)
    public void microphoneLeftAtOnceOrBusyStillRestoresTheAudio() throws Exception {
        PhoneMediaRecorder.sMicrophoneBusy = false;
        // Pausing straight after opening makes the recorder's stop fail inside its first half
        // second, and the audio must still be restored.
        ServiceMenuStart.open("Microphone").pause();
        assertRestored();

        PhoneMediaRecorder.sMicrophoneBusy = true;
        ActivityController<? extends Activity> controller = ServiceMenuStart.open("Microphone");
        // With start failing, the screen still moves on to playback after the recording period.
        idleFor(11000);
        assertEquals("Playing…", ((TextView) controller.get()
                .findViewById(R.id.TextViewMicrophoneTestDescription)).getText().toString());
        controller.pause();
        assertRestored();
    }
}
