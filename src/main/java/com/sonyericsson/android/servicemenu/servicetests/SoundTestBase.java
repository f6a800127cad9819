/*
 * Loops a test sound through the music stream for the sound tests. It records the music volume and
 * the audio mode at onStart. Both are restored on pause and in the completion listener. Each
 * onStart creates a player and each onStop stops and releases it. onResume restarts playback from
 * the beginning and loops it. Subclasses change the audio mode through setMode before or after
 * calling onResume, and resetMode puts back the mode recorded at start.
 */
package com.sonyericsson.android.servicemenu.servicetests;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;

import com.sonyericsson.android.servicemenu.Log;
import com.sonyericsson.android.servicemenu.R;

/**
 * Sound tests base class.
 */
public class SoundTestBase extends ServiceTestsBase {
    protected AudioManager mAudioManager = null;
    protected MediaPlayer mMediaPlayer = null;
    private int mModeBeforeTest;
    /**
     * Restores the saved music volume and mode when a play finishes; it fires only while looping
     * is off.
     */
    private final MediaPlayer.OnCompletionListener mListener =
        new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(final MediaPlayer mp) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        mVolumeBeforeTest, 0);
                resetMode();
            }
    };

    private int mVolumeBeforeTest = 0;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The volume keys then adjust the music stream that the test sound plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onStart() {
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        try {
            // MediaPlayer.create returns null on failure, so the next call throws and the catch
            // closes the activity.
            mMediaPlayer = MediaPlayer.create(this, R.raw.test_sound);
            mMediaPlayer.setOnCompletionListener(mListener);
        } catch (Exception e) {
            Log.e("SoundTestBase", "MediaPlayer initialization failed.");
            finish();
        }
        // The volume and mode are read here, before any subclass changes the mode in onResume, so
        // resetMode restores the state from before the test.
        mVolumeBeforeTest = mAudioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);
        mModeBeforeTest = mAudioManager.getMode();
        super.onStart();
    }

    @Override
    protected void onResume() {
        // Playback restarts from the start on every resume, because onPause only pauses the
        // player.
        mMediaPlayer.seekTo(0);
        mMediaPlayer.setLooping(true);
        mMediaPlayer.start();
        super.onResume();
    }

    @Override
    protected void onPause() {
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                mVolumeBeforeTest, 0);
        resetMode();
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
        super.onPause();
    }

    @Override
    protected final void onStop() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            // The player is released on every stop and recreated by the next onStart.
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        super.onStop();
    }

    @Override
    public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean ret = super.onKeyDown(keyCode, event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Unlike the base class, volume key presses are reported as unhandled, so the
                // framework can change the music volume during the test.
                ret = false;
                break;
            default:
                break;
        }
        return ret;
    }

    @Override
    public final boolean onKeyUp(final int keyCode, final KeyEvent event) {
        boolean ret = super.onKeyUp(keyCode, event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                ret = false;
                break;
            default:
                break;
        }
        return ret;
    }

    protected final void setMode(final int mode) {
        mAudioManager.setMode(mode);
    }

    protected final void resetMode() {
        mAudioManager.setMode(mModeBeforeTest);
    }
}
