/*
 * Runs a pressure-based water proof test: onSensorChanged turns readings from the first pressure
 * sensor into pascals, fixes a level meter scale from the first reading after each resume, and
 * drives the meter, its status and the start button. A start click runs a ten-tick countdown on a
 * Timer whose ticks are posted to the main-thread Handler; readings at the first and last tick
 * give a deviation shown as pass, fail or repeat. Between countdowns a one-second monitor vibrates
 * and flickers a warning on a sudden drop. onPause cancels every timer and the listener onResume
 * set up.
 */
package com.sonyericsson.android.servicemenu.servicetests;

import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.sonyericsson.android.servicemenu.Log;
import com.sonyericsson.android.servicemenu.R;
import com.sonyericsson.android.servicemenu.servicetests.utility.DeviceUtility;
import com.sonyericsson.android.servicemenu.servicetests.utility.PowerUtility;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Water proof test measuring the pressure deviation during a count down.
 */
public class WaterProofTest extends ServiceTestsBase implements
        SensorEventListener {

    private SensorManager mSensorManager = null;
    
    /**
     * Set in onResume; onPause unregisters the sensor listener only when it is true.
     */
    private boolean mIsPressureSensorAvailable = false;
    
    private LevelMeterView mLevelMeterView = null;

    private Button mStartButton = null;

    private TextView mCountDownValueView = null;

    private TextView mTestResultView = null;

    private TextView mDeviationView = null;

    private TextView mMonitorWarningTextView = null;

    /**
     * True from a start click until the last countdown tick; while true the monitor skips its
     * checks and the start button's visibility is left alone.
     */
    private boolean mIsCountingDown = false;

    private Timer mCountDownTimer = null;

    /**
     * Created with the activity, so tasks posted to it run on the main thread, where the views may
     * be touched.
     */
    private Handler mHandler = new Handler();

    /**
     * This and the next three are the scale bounds and thresholds in Pa, derived from the first
     * reading after resume in onSensorChanged.
     */
    private int mMinLevelParam = 0;

    private int mMaxLevelParam = 0;

    private int mLowThresholdParam = 0;

    private int mHighThresholdParam = 0;

    private int mCurrentBackgroundColor = Color.WHITE;

    /**
     * Reading at the previous monitor tick; the monitor compares against it to detect a sudden
     * drop.
     */
    private int mStoredPressureValuePa = 0;

    /**
     * Latest reading in Pa, written by onSensorChanged and read by the countdown and monitor tasks
     * under a lock on the activity.
     */
    private int mPressureValuePa;

    private int mStartPressureValuePa;

    private int mEndPressureValuePa;

    /**
     * Value shown at the next tick; counts 10 down to 0 and is reset to 10 when the countdown ends
     * or the activity resumes.
     */
    private int mCountDownValue;

    private Timer mMonitorTimer = null;

    private Timer mWarningFlickerTimer = null;

    private boolean mWarningFlickerChange = false;

    /**
     * Flicker ticks left in the current warning; reset to 6 by displayWarningText.
     */
    private int mWarningFlickerCount = 6;

    /**
     * True until the first reading after resume has fixed the scale, so the scale follows the
     * pressure at that moment.
     */
    private boolean mSetLevelMeterScale = true;

    /** {@inheritDoc} */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Full screen
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        setContentView(R.layout.waterproof_test);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onResume() {     
        List<Sensor> pSensors = mSensorManager
                    .getSensorList(Sensor.TYPE_PRESSURE);
        // finish() does not return, so the view setup below still runs when no pressure sensor
        // exists.
        if (pSensors.isEmpty()) {
            mIsPressureSensorAvailable = false;
            Log.e("WaterProofTest",
                        "The Pressure Sensor is unavailable!");
            Toast.makeText(getApplicationContext(),
                        getString(R.string.sm_error_not_supported_txt),
                        Toast.LENGTH_LONG).show();
            finish();
        } else {
            mIsPressureSensorAvailable = true;
            // Only the first sensor in the list is used.
            Sensor pSensor = pSensors.get(0);
            mSensorManager.registerListener(this, pSensor,
                        SensorManager.SENSOR_DELAY_UI);
        }
        
        // 1. Set levelmeter scale
        mSetLevelMeterScale = true;
        // 1. Set the background color
        mCurrentBackgroundColor = Color.WHITE;
        getWindow().getDecorView().setBackgroundColor(mCurrentBackgroundColor);

        // 2. Set the Levelmeter View
        mLevelMeterView = (LevelMeterView) findViewById(R.id.WaterProofLevelMeter);
        mLevelMeterView.setResultFillColor(mCurrentBackgroundColor);

        // 3. Set the start button
        mStartButton = (Button) findViewById(R.id.WaterProofStart);

        // 4. Set the count down value and string values
        mCountDownValueView = (TextView) findViewById(R.id.WaterProofCountDown);
        mCountDownValue = 10;
        // A countdown interrupted by a pause starts again from 10 with the start button enabled.
        mIsCountingDown = false;

        mStartButton.setEnabled(true);

        mCountDownValueView.setText(String.valueOf(mCountDownValue));

        // 5. Set the TestResult string value
        mTestResultView = (TextView) findViewById(R.id.WaterProofTestResult);
        mTestResultView.setText("");

        // 6. Set the deviation value
        mDeviationView = (TextView) findViewById(R.id.WaterProofDeviationValue);
        mDeviationView.setText("");

        mMonitorWarningTextView = (TextView) findViewById(R.id.WaterProofWarning);

        mStartButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {
                mIsCountingDown = true;

                // 1. display the count down
                mStartButton.setEnabled(false);

                // 2. Set Levelmeter View and text
                mCurrentBackgroundColor = Color.WHITE;
                getWindow().getDecorView().setBackgroundColor(
                        mCurrentBackgroundColor);
                mLevelMeterView
                        .setResultFillColor(mCurrentBackgroundColor);

                // 3. Set text.
                mTestResultView.setText("");
                mDeviationView.setText("");

                // 4. Start Timer
                if (mCountDownTimer == null) {
                    // Created only when none exists, so a second click cannot start a second
                    // timer; the first tick comes 1 s after the click.
                    mCountDownTimer = new Timer();
                    mCountDownTimer.scheduleAtFixedRate(
                            new TimerTask() {
                                @Override
                                public void run() {
                                    // Timer threads must not touch views, so each tick is handed
                                    // to the main-thread Handler.
                                    mHandler
                                            .post(mUpdateTimeTask);
                                }
                            }, 1000, 1000);
                }
            }
        });

        //Acquiring the PowerUtility to keep device as much awake as possible
        PowerUtility.acquire(this, true, true);
        super.onResume();
    }

    /** {@inheritDoc} */
    @Override
    protected final void onPause() {
        if (mIsPressureSensorAvailable) {
            mSensorManager.unregisterListener(this);
        }
        // Removing pending posts as well as cancelling the timers keeps an already queued tick
        // from running after the pause.
        mHandler.removeCallbacks(mUpdateTimeTask);        
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        mHandler.removeCallbacks(mMonitorTimeTask);
        if (mMonitorTimer != null) {
            mMonitorTimer.cancel();
            mMonitorTimer = null;
        }
        if (mWarningFlickerTimer != null) {
            mWarningFlickerTimer.cancel();
            mWarningFlickerTimer = null;
        }
        // Releasing the PowerUtility
        PowerUtility.release();
        super.onPause();
    }

    /**
     * The runnable that update the count down string.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        // Ticks run with values 10 down to 0: the first captures the start pressure, each shows
        // the value and then decrements it, and once it goes below zero (after 0 is shown, 11
        // ticks and about 11 s after the click) the end pressure is captured, the timer stopped,
        // start re-enabled and the result computed.
        public void run() {
            // get start pressure value.
            if (10 == mCountDownValue) {
                synchronized (WaterProofTest.this) {
                    mStartPressureValuePa = mPressureValuePa;
                }
            }
            mCountDownValueView.setText(String
                    .valueOf(mCountDownValue--));
            if (mCountDownValue < 0) {
                synchronized (WaterProofTest.this) {
                    mEndPressureValuePa = mPressureValuePa;
                }
                if (mCountDownTimer != null) {
                    mCountDownTimer.cancel();
                    mCountDownTimer = null;
                }
                mIsCountingDown = false;
                mStartButton.setEnabled(true);
                mCountDownValue = 10;

                // For we have got all status and pressure values
                // calculate the result.
                calculateWaterProofTestResult();
            }
        }
    };

    /**
     * The runnable that check the current pressure status
     */
    private Runnable mMonitorTimeTask = new Runnable() {
        // Runs every second once the scale is set. Example: previous tick 101000, now 99900 gives
        // -1100 < -1000, so the warning flickers and DeviceUtility.vibratorOn is called with 100.
        // The stored value is updated only outside a countdown, so the first check after one
        // compares against the reading from before it.
        public void run() {
            // runs every second to check the pressure status

            if (!mIsCountingDown) {
                int pressure;
                synchronized (WaterProofTest.this) {
                    pressure = mPressureValuePa;
                }

                // judge the pressure difference between two loop.
                if (pressure - mStoredPressureValuePa < -1000) {
                    displayWarningText();
                    DeviceUtility.vibratorOn(WaterProofTest.this, 100);
                }
                mStoredPressureValuePa = pressure;
            }
        }
    };

    /**
     * The runnable that flicker the warning text
     */
    private Runnable mFlickerTimerTask = new Runnable() {
        // Each 300 ms tick decrements the count; with the count from 5 down to 0 the text
        // alternates shown and hidden, starting shown, for three flashes, and at -1 the timer
        // stops and the text is hidden. The colour is white on a red background and red otherwise
        // so it stays visible.
        public void run() {
            int color = Color.RED;
            mWarningFlickerCount--;
            if (mWarningFlickerCount < 0) {
                if (mWarningFlickerTimer != null) {
                    mWarningFlickerTimer.cancel();
                    mWarningFlickerTimer = null;
                }
                mMonitorWarningTextView.setTextColor(Color.TRANSPARENT);
            } else {
                if (Color.RED == mCurrentBackgroundColor) {
                    color = Color.WHITE;
                }
                if (mWarningFlickerChange) {
                    mMonitorWarningTextView.setTextColor(Color.TRANSPARENT);
                    mWarningFlickerChange = false;
                } else {
                    mMonitorWarningTextView.setTextColor(color);
                    mWarningFlickerChange = true;
                }
            }
        }
    };

    /**
     * {@inheritDoc}
     */
    public final void onSensorChanged(final SensorEvent event) {
        // Events with no values are logged and ignored; pressure sensors report hPa, so the factor
        // 100 gives Pa, e.g. 1013.25 hPa becomes 101325 Pa, truncated to int.
        if (null != event && 0 < event.values.length) {
            // Get the pressure value
            synchronized (WaterProofTest.this) {
                // Convert to Pa
                mPressureValuePa = (int)(100.0f * event.values[0]);
            }
            
            if (mSetLevelMeterScale) {
                mSetLevelMeterScale = false;
                // Example with a first reading of 101325 Pa: min 89325, max 102825, low 90325,
                // high 91325. The span is always 13500 Pa, so ht = 2000/13500*100 = 14 and lt =
                // 1000/13500*100 = 7 whatever the reading.
                mMinLevelParam = mPressureValuePa - 12000;
                mMaxLevelParam = mPressureValuePa + 1500;
                mLowThresholdParam = mPressureValuePa - 11000;
                mHighThresholdParam = mPressureValuePa - 10000;
                
                int ht = (int)(((float)(mHighThresholdParam - mMinLevelParam)
                        / (mMaxLevelParam - mMinLevelParam)) * 100);
                int lt = (int)(((float)(mLowThresholdParam - mMinLevelParam) 
                        / (mMaxLevelParam - mMinLevelParam)) * 100);
                mLevelMeterView.setMaxAndMinScaleInPercent(ht, lt);
                // Seeding the stored value here keeps the first monitor check from seeing a drop
                // against zero.
                mStoredPressureValuePa = mPressureValuePa;

                // Startup the monitor
                if (mMonitorTimer == null) {
                    // The monitor is started only when the scale is first set after a resume,
                    // since onPause clears the timer.
                    mMonitorTimer = new Timer();
                    mMonitorTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            mHandler.post(mMonitorTimeTask);
                        }
                    }, 1000, 1000);
                }
            }
            
            int currentLevel = 0;
            // The level is the reading's percentage of the span, 0 below min and 100 above max;
            // e.g. 101325 on the example scale gives 12000/13500*100 = 88.
            if ((mPressureValuePa >= mMinLevelParam) 
                    && (mPressureValuePa <= mMaxLevelParam)) {
                currentLevel = 
                    (int)(((float)(mPressureValuePa - mMinLevelParam) / 
                            (mMaxLevelParam - mMinLevelParam)) * 100);
            } else if (mPressureValuePa > mMaxLevelParam) {
                currentLevel = 100;
            }
            mLevelMeterView.setLevelInPercent(currentLevel);
            
            // Status is -1 below the low threshold, 1 at or above the high one, and 0 between; on
            // the example scale the first reading itself gives 1.
            int newstatus = 0;
            // Do the processing
            if (mPressureValuePa < mLowThresholdParam) {
                newstatus = -1;
            } else if (mPressureValuePa >= mHighThresholdParam) {
                newstatus = 1;
            }

            // Set the levelmeter status
            mLevelMeterView.setLevelStatus(newstatus);

            // Set the start button visibility
            if (!mIsCountingDown) {
                // The start button shows only while status is 0, i.e. with the reading between
                // 11000 and 10000 Pa below the first one.
                if (newstatus == 0) {                    
                    mStartButton.setVisibility(View.VISIBLE);
                } else {
                    mStartButton.setVisibility(View.INVISIBLE);
                }
            }
            // postInvalidate asks the meter to redraw with the new level and status.
            mLevelMeterView.postInvalidate();
        } else {
            Log.e("WaterProofTest",
            "SensorEvent values' length is invalid");
        }   
    }

    /**
     * {@inheritDoc}
     */
    public final void onAccuracyChanged(
            final Sensor sensor, final int accuracy) {
        // Do nothing
    }

    /**
     * Calculate the WaterProofTest Result.
     */
    private void calculateWaterProofTestResult() {
        // Deviation is start minus end: -500 to 50 passes on green, below -500 (a rise of more
        // than 500 Pa) fails on red, and above 50 (a drop of more than 50 Pa) asks for a repeat on
        // white. E.g. start 90800, end 91400 gives -600, a fail.
        int deviation = mStartPressureValuePa - mEndPressureValuePa;
        mDeviationView.setText(String.valueOf(deviation));
        if (deviation <= 50 && deviation >= -500) {
            // pass.
            mCurrentBackgroundColor = Color.GREEN;
            mTestResultView.setText(getString(
                    R.string.sm_waterproof_test_pass_txt));
        } else if (deviation < -500) {
            // fail.
            mCurrentBackgroundColor = Color.RED;
            mTestResultView.setText(getString(
                    R.string.sm_waterproof_test_fail_txt));
        } else {
            // dropdown more than threshold value, repeat again
            mCurrentBackgroundColor = Color.WHITE;
            mTestResultView.setText(Html.fromHtml(
                    "<b>" + "<font color=\"red\">"
                            + getString(R.string.sm_waterproof_test_repeat_txt)
                            + "</font></b>"));
        }
        getWindow().getDecorView().setBackgroundColor(mCurrentBackgroundColor);
        mLevelMeterView.setResultFillColor(mCurrentBackgroundColor);
        mMonitorWarningTextView.setTextColor(Color.TRANSPARENT);

    }

    /**
     * Starts flickering the warning text.
     */
    private void displayWarningText() {
        // A flicker in progress is cancelled, so a new drop restarts the six-tick sequence instead
        // of running two timers.
        if (mWarningFlickerTimer != null) {
            mWarningFlickerTimer.cancel();
            mWarningFlickerTimer = null;
        }
        mWarningFlickerChange = false;
        mWarningFlickerCount = 6;
        mWarningFlickerTimer = new Timer();
        mWarningFlickerTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The Timer runs on its own thread, so each step is moved to the UI thread.
                runOnUiThread(mFlickerTimerTask);
            }
        }, 0, 300);
    }
}
