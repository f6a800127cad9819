/*
 * Flip test screen. Each configuration change beeps and shows whether the hardware keyboard is now
 * open or closed. A TIMER message posted with an 8-second delay closes the activity once nothing
 * has happened for that long. Each flip, and each KEYPRESSED message reaching the handler, removes
 * the pending TIMER and posts a new one, restarting the countdown. The tone generator created on
 * resume is shared by both paths.
 */
package com.sonyericsson.android.servicemenu.servicetests;

import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.sonyericsson.android.servicemenu.R;

/**
 * This class implements the KeyboardSwitchTest.
 */

public class KeyboardSwitchTest extends ServiceTestsBase {

    /**
     * Message codes: KEYPRESSED beeps and restarts the countdown; TIMER ends the activity.
     */
    private final int KEYPRESSED = 1;
    private final int TIMER = 2;

    private Handler mHandler = new MyHandler();
    private ToneGenerator mKeyPressTone = null;

    /**
    * Called when the activity is first created
    *
    * @param savedInstanceState
    *            The saved instance state
    */
    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.keyboard_switch_test);
    }

    @Override
    protected final void onResume() {
        super.onResume();
        TextView keyboardTestDescription =
                (TextView) findViewById(R.id.KeyboardTestDescription);
        KeyboardSwitchView mainView =
                (KeyboardSwitchView) findViewById(R.id.MainView);
        mainView.SetHandler(mHandler);

        keyboardTestDescription.requestFocus();
        // The first countdown starts on resume; 8000 ms without a flip or key message closes the
        // screen.
        mHandler.sendEmptyMessageDelayed(TIMER, 8000);

        synchronized (this) {
            // A new generator on each resume, at full volume on the ring stream. The one before is
            // released here rather than on pause, since a flip can still reach a paused screen.
            if (mKeyPressTone != null) {
                mKeyPressTone.release();
            }
            mKeyPressTone = new ToneGenerator(AudioManager.STREAM_RING, ToneGenerator.MAX_VOLUME);
        }
    }

    /**
    * Dispatch onPause() to all fragments.
    */
    @Override
    public final void onPause() {
        super.onPause();
        // Stop mHandler
        mHandler.removeMessages(TIMER);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {

        String flipStateStr;
        TextView pressedKey2View =
                (TextView) findViewById(R.id.PressedKey2);

        // Stop mHandler
        mHandler.removeMessages(TIMER);
        synchronized (this) {
            // The running tone is stopped before a new beep starts, so rapid flips do not overlap.
            mKeyPressTone.stopTone();
            mKeyPressTone.startTone(ToneGenerator.TONE_PROP_BEEP);
        }

        // Flip
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
            flipStateStr = getString(R.string.sm_keyx_flip_closed_txt);
        } else {
            flipStateStr = getString(R.string.sm_keyx_flip_opened_txt);
        }
        pressedKey2View.setText(flipStateStr);
        // Restarts the 8-second countdown after each flip.
        mHandler.sendEmptyMessageDelayed(TIMER, 8000);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * My Handler class.
     */
    private final class MyHandler extends Handler {

        @Override
        public void handleMessage(final Message msg) {

            switch (msg.what) {
                case KEYPRESSED:
                    // Stop mHandler
                    removeMessages(TIMER);

                    synchronized (this) {
                        mKeyPressTone.stopTone();
                        mKeyPressTone.startTone(ToneGenerator.TONE_PROP_BEEP);
                    }
                    sendEmptyMessageDelayed(TIMER, 8000);
                    break;
                case TIMER:
                    // The countdown expired with no input, so the test ends.
                    disableKeyguardAfterOnPause();
                    finish();
                    break;

                default:
                    break;
            }
        }
    }
}
