/*
 * Runs a full-screen display test at maximum backlight. A RainbowView is redrawn by a timer, and
 * each tap steps through solid black, red, green, blue and white backgrounds before the sixth tap
 * returns to the rainbow. The brightness saved in onCreate is restored on pause and on the back
 * key, and raised to 255 again on resume. startTimer and stopTimer keep at most one timer alive.
 */
package com.sonyericsson.android.servicemenu.servicetests;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.sonyericsson.android.servicemenu.servicetests.utility.BacklightUtility;

import java.util.Timer;
import java.util.TimerTask;

public class DisplayTest extends ServiceTestsBase {

    private int mOldBrightness;
    private RainbowView rainbow = null;
    private Timer timer = null;
    /**
     * Static, so the tap position outlives a single activity instance; only the back key and the
     * sixth tap reset it.
     */
    private static int mCount = 0;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved before the level is raised to 255 so it can be put back on pause and on back.
        mOldBrightness = BacklightUtility.getBrightness(this);
        BacklightUtility.setBrightness(this, 255);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setBackgroundColor(Color.WHITE);
        rainbow = new RainbowView(this);
        rainbow.setVisibility(View.VISIBLE);
        setContentView(rainbow);
    }

    @Override
       protected void onPause() {
        super.onPause();
        BacklightUtility.setBrightness(this, mOldBrightness);
        stopTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BacklightUtility.setBrightness(this, 255);
        startTimer();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent ev) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                mCount = 0;
                BacklightUtility.setBrightness(this, mOldBrightness);
            // The back case falls through to here, so the default back handling still runs after
            // the reset.
            default:
                return super.onKeyDown(keyCode, ev);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            // Pre-increment: the first tap makes mCount 1, stops the timer and hides the rainbow
            // over black; taps 2 to 5 only change the background; tap 6 resets to 0 and shows the
            // rainbow again over the white left by tap 5.
            switch (++mCount) {
                case 1: {
                    stopTimer();
                    rainbow.setVisibility(View.INVISIBLE);
                    getWindow().getDecorView().setBackgroundColor(Color.BLACK);
                    break;
                }
                case 2: {
                    getWindow().getDecorView().setBackgroundColor(Color.RED);
                    break;
                }
                case 3: {
                    getWindow().getDecorView().setBackgroundColor(Color.GREEN);
                    break;
                }
                case 4: {
                    getWindow().getDecorView().setBackgroundColor(Color.BLUE);
                    break;
                }
                case 5: {
                    getWindow().getDecorView().setBackgroundColor(Color.WHITE);
                    break;
                }
                case 6: {
                    mCount = 0;
                    startTimer();
                    rainbow.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
        // Every touch event is consumed, including moves and releases, which do not advance the
        // count.
        return true;
    }

    private void startTimer() {
        if (timer != null) {
            stopTimer();
        }
        timer = new Timer();
        // First redraw after 200 ms, then every 50 ms; postInvalidate is used because the task
        // runs on the timer's own thread, not the UI thread.
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
                 public void run() {
                rainbow.postInvalidate();
            }
        }, 200, 50);
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
