/*
 * Runs a light and sound test screen while it is in the foreground. On resume it saves the screen
 * brightness and opens a native device handle. If the music light answers, it also saves the music
 * volume and audio mode and loops a test sound. It then starts a runnable that every second
 * toggles the backlight and two lights between full white and off, and steps one LED through a
 * colour cycle. On pause it restores brightness, the LED and audio, finalizes the handle and
 * removes the runnable. Volume keys are left unconsumed so the sound level can be changed during
 * the test.
 */
package com.sonyericsson.android.servicemenu.servicetests;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.sonyericsson.android.servicemenu.Log;
import com.sonyericsson.android.servicemenu.R;
import com.sonyericsson.android.servicemenu.servicetests.utility.BacklightUtility;

public class LedIlluminationTest extends ServiceTestsBase {

    /******************************************
     * visual led test.
     ******************************************/
    private int mNativePointer;
    /**
     * Set to the activity in onCreate; the runnable uses it for its brightness changes.
     */
    private Context mContext;

    /**
     * Created on the activity's thread, so the runnable runs on the main thread, the same thread
     * as onPause.
     */
    private Handler mHandler = new Handler();

    /**
     * With the start values, the first tick turns the backlight and lights 1 and 2 off and sets
     * the LED green. The next tick turns them on with blue, then off with the LED off, then on
     * with red. The LED thus repeats a four-tick cycle while the backlight alternates every tick.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            // Drops any other pending run, so only one tick stays scheduled once run posts itself
            // again at its end.
            mHandler.removeCallbacks(mUpdateTimeTask);

            // Blinking both the LED and the backlights
            if (mIsBacklightOn) {
                BacklightUtility.setBrightness(mContext, 255);

                JniMethod.setRGBColor(mNativePointer, 1, Color.WHITE, 0, 0, 0, 0);
                JniMethod.setRGBColor(mNativePointer, 2, Color.WHITE, 0, 0, 0, 0);
            } else {
                BacklightUtility.setBrightness(mContext, 0);

                JniMethod.setRGBColor(mNativePointer, 1, 0, 0, 0, 0, 0);
                JniMethod.setRGBColor(mNativePointer, 2, 0, 0, 0, 0, 0);
            }
            mIsBacklightOn = !mIsBacklightOn;

            switch (mLedColor) {
                case Color.RED:
                    mLedColor = Color.GREEN;
                    mLedOnTime = 1000;
                    mLedOffTime = 0;
                    break;

                case Color.GREEN:
                    mLedColor = Color.BLUE;
                    mLedOnTime = 1000;
                    mLedOffTime = 0;
                    break;

                case Color.BLUE:
                    // LED off
                    mLedColor = 0;
                    mLedOnTime = 0;
                    mLedOffTime = 1000;
                    break;

                default:
                    mLedColor = Color.RED;
                    mLedOnTime = 1000;
                    mLedOffTime = 0;
                    break;
            }
            // Applies the colour and the on and off times just chosen, in the same tick.
            JniMethod.setRGBColor(mNativePointer, 4, mLedColor, 1, mLedOnTime, mLedOffTime, 0);

            // Schedules itself one second later; only onPause stops this chain, by removing the
            // callback.
            mHandler.postDelayed(mUpdateTimeTask, 1000);
        }
    };

    /**
     * These four values carry over a pause and resume because onResume does not reset them, so a
     * resumed test continues the cycle where it stopped.
     */
    private boolean mIsBacklightOn = false;
    private int mLedColor = Color.RED;
    private int mLedOnTime = 1000;
    private int mLedOffTime = 0;
    private int mOldBrightness; // brightness level before running this test

    private NotificationManager mNotificationManager = null;

    /******************************************
     * Music light test.
     ******************************************/
    private boolean isMusicLightSupported = false;
    /**
     * Set only when the music light is supported; onPause uses it only under that same flag.
     */
    private AudioManager mAudioManager = null;
    private MediaPlayer mMediaPlayer = null;
    /**
     * Music stream volume is saved on resume and written back on pause, because the volume keys
     * stay usable during the test.
     */
    private int mVolumeBeforeTest = 0;
    private int mModeBeforeTest;

    /** {@inheritDoc} */
    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        mContext = this;
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.led_illumination_test);
    }

    /** {@inheritDoc} */
    @Override
    protected final void onResume() {
        /***********************************
         * visual led test
         ***********************************/
        mOldBrightness = BacklightUtility.getBrightness(this);

        // Each resume opens a new handle, which onPause finalizes; every setRGBColor call in
        // between uses it.
        mNativePointer = JniMethod.initDevice();


        /**********************************************
         * Music light test.
         **********************************************/
        // Check if the device has a music light LED.
        if (BacklightUtility.isMusicLightExists()) {
            // A zero return from lighting channel 6 white is taken as support; any other value
            // skips the whole music part.
            if (JniMethod.setRGBColor(mNativePointer, 6, Color.WHITE, 0, 0, 0, 0) == 0) {
                isMusicLightSupported = true;
                mAudioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);

                try {
                    // create may throw or return null; finish() only asks the activity to close,
                    // so execution goes on below in both cases.
                    mMediaPlayer = MediaPlayer.create(this, R.raw.test_music_light);
                } catch (Exception e) {
                    Log.e("LedIlluminationTest", "MediaPlayer initialization failed.");
                    finish();
                }

                // Saved before setMode, so onPause can put back both the volume and the mode.
                mVolumeBeforeTest = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                mModeBeforeTest = mAudioManager.getMode();
                mAudioManager.setMode(AudioManager.MODE_NORMAL);

                // No player when creating it failed or gave none; the screen then closes.
                if (mMediaPlayer == null) {
                    finish();
                } else {
                    // Looping keeps the sound playing until onPause stops and releases the player.
                    mMediaPlayer.setLooping(true);
                    mMediaPlayer.start();
                }
            }
        }


        // Start the update
        mHandler.postDelayed(mUpdateTimeTask, 1000);
        super.onResume();
    }

    /** {@inheritDoc} */
    @Override
    protected final void onPause() {
        /**********************************************
         * visual led test
         **********************************************/
        // Reset the brightness to its original level
        BacklightUtility.setBrightness(this, mOldBrightness);

        // Reset the LED test
        JniMethod.setRGBColor(mNativePointer, 4, 0, 1, 0, 1000, 0);
        // Posts notification id 1 with the lights flag, colour 0, an on time of 0 ms and an off
        // time of 1000 ms.
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notif = new Notification();
        notif.flags |= Notification.FLAG_SHOW_LIGHTS;
        notif.ledARGB = 0;
        notif.ledOnMS = 0;
        notif.ledOffMS = 1000;
        mNotificationManager.notify(1, notif);

        /**********************************************
         * Music light test.
         **********************************************/
        // Stop music_light_test if it is playing.
        if (isMusicLightSupported) {
            // The player is null when creation failed, so it is stopped and released only when
            // present.
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
                mMediaPlayer.release();
                // Cleared after release so nothing later reuses the released player.
                mMediaPlayer = null;
            }
            // Reset the volume to it's former state.
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVolumeBeforeTest, 0);
            mAudioManager.setMode(mModeBeforeTest);
            // Turn the music light off.
            JniMethod.setRGBColor(mNativePointer, 6, 0, 0, 0, 0, 0);
        }
        // Finalized after the last setRGBColor call, which still needs the handle. No tick can run
        // before the removal on the next line, because the task and onPause share the main thread.
        JniMethod.finalizeDevice(mNativePointer);
        mHandler.removeCallbacks(mUpdateTimeTask);
        super.onPause();
    }

    /** {@inheritDoc} */
    @Override
    public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean ret;

        // Base handling runs first for every key; for volume keys only its result is replaced with
        // false, so they are reported as unhandled and the system can still change the volume.
        ret = super.onKeyDown(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            ret = false; // volume keys are not consumed here
        }

        return ret;
    }

    /** {@inheritDoc} */
    @Override
    public final boolean onKeyUp(final int keyCode, final KeyEvent event) {

        boolean ret;
        // The key-up side follows the same rule as onKeyDown.
        ret = super.onKeyUp(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            ret = false; // volume keys are not consumed here
        }

        return ret;
    }

}
