/*
 * Alternates the test sound between the left and right speaker, each play running once and
 * labelled on screen with the channel name and colour. A screen lock from PowerUtility is held
 * between resume and pause. Its own completion listener replaces the base one, so each finished
 * play starts the other channel. mLeftChannel records which side played last.
 */
package com.sonyericsson.android.servicemenu.servicetests;

import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.TextView;

import com.sonyericsson.android.servicemenu.R;
import com.sonyericsson.android.servicemenu.servicetests.utility.PowerUtility;

/**
 * Stereo speaker test class.
 */
public class StereoSpeakerTest extends SoundTestBase {
    /**
     * True after leftChannelPlay and false after rightChannelPlay, so the listener knows which
     * side to switch to.
     */
    private boolean mLeftChannel = true;

    private final MediaPlayer.OnCompletionListener mStereoListener =
        new MediaPlayer.OnCompletionListener() {
            public void onCompletion(final MediaPlayer mp) {
                if (mLeftChannel) {
                    rightChannelPlay();
                } else {
                    leftChannelPlay();
                }
            }
    };

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stereo_speaker_test);
    }

    @Override
    protected final void onStart() {
        super.onStart();
        // The player exists only after super.onStart, so the listener can be swapped only
        // afterwards. It stays null when creating it failed and the activity is closing.
        if (mMediaPlayer != null) {
            mMediaPlayer.setOnCompletionListener(mStereoListener);
        }
    }

    @Override
    protected final void onResume() {
        // The lock is taken before playback starts and freed in onPause.
        PowerUtility.acquire(this, true, true);
        super.onResume();
        setMode(AudioManager.MODE_NORMAL);
        // This runs after super.onResume, so it replaces the base looping playback with a single
        // left-channel play.
        leftChannelPlay();
    }

    @Override
    protected void onPause() {
        PowerUtility.release();
        super.onPause();
    }

    private void leftChannelPlay() {
        final TextView v =
            (TextView) findViewById(R.id.stereo_speaker_txt);
        v.setText(getString(R.string.sm_left_channel_txt));
        v.setTextColor(Color.BLUE);
        mMediaPlayer.seekTo(0);
        // Full left gain and zero right gain isolate the left speaker; looping is turned off so
        // completion fires and hands over to the right channel.
        mMediaPlayer.setVolume(1.0f, 0.0f);
        mMediaPlayer.setLooping(false);
        mMediaPlayer.start();
        mLeftChannel = true;
    }

    private void rightChannelPlay() {
        final TextView v =
            (TextView) findViewById(R.id.stereo_speaker_txt);
        v.setText(getString(R.string.sm_right_channel_txt));
        v.setTextColor(Color.GREEN);
        mMediaPlayer.seekTo(0);
        // Mirrors leftChannelPlay with the gains swapped.
        mMediaPlayer.setVolume(0.0f, 1.0f);
        mMediaPlayer.setLooping(false);
        mMediaPlayer.start();
        mLeftChannel = false;
    }
}
