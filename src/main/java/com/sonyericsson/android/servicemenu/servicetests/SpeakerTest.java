/*
 * Plays the looping test sound from SoundTestBase in normal audio mode, so it comes out through
 * the loudspeaker.
 */
package com.sonyericsson.android.servicemenu.servicetests;

import android.media.AudioManager;
import android.os.Bundle;

import com.sonyericsson.android.servicemenu.R;

/**
 * Speaker Test class.
 */
public class SpeakerTest extends SoundTestBase {

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.speaker_test);
    }

    @Override
    protected final void onResume() {
        // The mode is set before super.onResume starts playback.
        setMode(AudioManager.MODE_NORMAL);
        super.onResume();
    }
}
