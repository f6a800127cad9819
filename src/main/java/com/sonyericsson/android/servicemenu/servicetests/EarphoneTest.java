/*
 * Earphone sound test that reuses SoundTestBase with its own layout; on resume it passes
 * MODE_IN_CALL to the inherited setMode before the base class's onResume runs.
 */
package com.sonyericsson.android.servicemenu.servicetests;

import android.media.AudioManager;
import android.os.Bundle;

import com.sonyericsson.android.servicemenu.R;

public class EarphoneTest extends SoundTestBase {

    /** Called when the activity is first created. */
    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.earphone_test);
    }

    @Override
    protected final void onResume() {
        setMode(AudioManager.MODE_IN_CALL);
        super.onResume();
    }
}
