/*
 * Runs a battery-capacity test for the service menu by discharging the phone from a charged state
 * and estimating the battery's real capacity. onCreate reads limits from system properties, builds
 * the dialogs and asks for confirmation; pressing OK registers mBatteryInfoReceiver, which then
 * drives the test on each ACTION_BATTERY_CHANGED broadcast. A full battery starts the test:
 * charging is disabled, brightness is forced high and a background thread samples current once a
 * second into a running average. When the level falls to the minimum, CheckBatteryStatus turns
 * elapsed hours times average current into a capacity, compares it with a new battery's capacity,
 * colours the screen and writes a log file under /data. The thread and the receiver share state
 * through volatile flags and fields.
 */
package com.sonyericsson.android.servicemenu.servicetests;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sonyericsson.android.servicemenu.Log;
import com.sonyericsson.android.servicemenu.R;
import com.sonyericsson.android.servicemenu.servicetests.utility.BacklightUtility;
import com.sonyericsson.android.servicemenu.servicetests.utility.BatteryUtility;
import com.sonyericsson.android.servicemenu.servicetests.utility.DeviceUtility;
import com.sonyericsson.android.servicemenu.servicetests.utility.PowerUtility;
import com.sonyericsson.android.servicemenu.servicetests.utility.ShutdownThread_SEMC;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class BatteryTest extends ServiceTestsBase implements DialogInterface.OnClickListener {

    private static final String TAG = "BatteryTest";

    /**
     * dlgWarning has only an OK button and shows stop messages and results; dlgOkCancel is the
     * start confirmation, and its OK button is what registers the battery receiver.
     */
    private AlertDialog dlgWarning, dlgOkCancel;

    /**
     * Overwritten in onCreate with the current brightness and written back in onDestroy.
     */
    private int mOldBrightness = 255;

    private BatteryInformation mPowerInformation;

    private boolean mShutdown = false;

    private boolean mIgnoreFullyCharged = false;

    /**
     * Capacity in mAh of a new battery, used as the reference for degradation; 930 unless the
     * ro.semc.batt.capacity property parses as an integer.
     */
    private int mNewBatteryMaxCapacity = 930;

    /**
     * Stays -1 until InitBatteryTest records the level at the start; updateViews shows that -1
     * before the test begins.
     */
    private int mStartedCapacityLevel = -1;

    private int mStartedVoltageValue = -1;

    /**
     * Degradation percentage at or above which the battery is reported bad; with the default 50, a
     * measured 465 mAh against 930 mAh is exactly 50% and counts as bad.
     */
    private int mzThreshold = 50;

    /**
     * Level in percent at which discharging ends and the result is computed; the test also refuses
     * to start unless the level is above it.
     */
    private int mMinDischargedCapacity = 70;

    /**
     * Temperature limit in degrees Celsius, checked only on consecutive charging broadcasts.
     */
    private int mMaxTemperature = 45;

    private long mStartTime;

    private long mElapsedTime;

    /**
     * Volatile because the monitoring thread reads it while the UI thread sets it on Back.
     */
    private volatile boolean mIsBackKeyPressed;

    private int mHours;

    private int mMinutes;

    private int mSeconds;

    private String mElapsedTimeStr;

    /**
     * Last sampled current, written by the monitoring thread and read on the UI thread by
     * updateViews and the result log.
     */
    private volatile float mRealPowerConsumption;

    /**
     * Number of non-zero samples in the average; it and mTotalRealPowerConsumption are touched
     * only by the monitoring thread.
     */
    private int mConsumptionCounter = 0;

    /**
     * Counts consecutive zero readings and is reset by any non-zero reading.
     */
    private int mZeroConsumptionCounter;

    private float mTotalRealPowerConsumption;

    /**
     * Running mean of all non-zero samples since the thread started, used with the elapsed hours
     * to get the mAh lost.
     */
    private volatile float mAverageConsumption;

    private float mCurrentBatteryCapacity;

    private float m_yDegradation;

    private boolean mTestStarted = false;

    /**
     * Set when the result is computed or the activity is destroyed; it ends the monitoring loop
     * and changes the message shown on Back.
     */
    private volatile boolean mTestDone = false;

    /**
     * Read by onClick so that dismissing the warning dialog also finishes the activity.
     */
    private boolean mCloseAfterwards = false;

    private int mTouchDuringTest = 0;

    /**
     * Keeps the brightness sysfs write to once per change between charging and discharging instead
     * of once per broadcast.
     */
    private boolean mIsBrightnessMin = false;

    /**
     * Set by the monitoring thread after more than 10 zero readings in a row; the next battery
     * broadcast then stops the test.
     */
    private volatile boolean mCurrentConsumptionIsAlwaysZero = false;

    private TextView mPlugTypeValue;

    private TextView mStartedLevelValue;

    private TextView mLevelValue;

    private TextView mMinLevelValue;

    private TextView mVoltageValue;

    private TextView mTemperatureValue;

    private TextView mTechnologyValue;

    private TextView mStatusValue;

    private TextView mHealthValue;

    private TextView mElapsedTimeValue;

    private TextView mRealPowerConsumptionValue;

    private TextView mNewBatteryCapacityValue;

    private TextView mTestResultValue;

    /**
     * Static and set only when a result file is written; StopTest's own log files do not update
     * it.
     */
    private static String mLastFileName;

    /**
     * Construct.
     */
    public BatteryTest() {
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read properties from build.prop
        try {
            // Each property falls back to its field default when empty or not an integer; an
            // IllegalArgumentException while reading skips every property after it, so those keep
            // their defaults too.
            String batt_capacity = SystemProperties
                    .get("ro.semc.batt.capacity", "");
            if (batt_capacity == null || batt_capacity.equals("")) {
                Log.w(TAG, "Property 'ro.semc.batt.capacity' is not set in build.prop file." +
                        " Using default=" + mNewBatteryMaxCapacity + "mAh");
            } else {
                try {
                    mNewBatteryMaxCapacity = Integer.parseInt(batt_capacity);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Format error in property ro.semc.batt.capacity");
                }
            }
            String zThreshold = SystemProperties.get("ro.semc.batt.test.z_threshold", "");
            if (zThreshold == null || zThreshold.equals("")) {
                Log.w(TAG, "Property 'ro.semc.batt.test.z_threshold' is not set in build.prop file." +
                        " Using default=" + mzThreshold + "%");
            } else {
                try {
                    mzThreshold = Integer.parseInt(zThreshold);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Format error in property ro.semc.batt.test.z_threshold");
                }
            }
            String minLevel = SystemProperties.get("ro.semc.batt.test.min_level", "");
            if (minLevel == null || minLevel.equals("")) {
                Log.w(TAG, "Property 'ro.semc.batt.test.min_level' is not set in build.prop file." +
                        " Using default=" + mMinDischargedCapacity + "%");
            } else {
                try {
                    mMinDischargedCapacity = Integer.parseInt(minLevel);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Format error in property ro.semc.batt.test.min_level");
                }
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "property length is more then limit: " + e);
        }

        // The layout must be set before getViews, because the TextView lookups return null
        // otherwise.
        setContentView(R.layout.battery_test);

        getViews();

        // BatteryInformation starts with status unknown, so the first broadcast never counts as a
        // second consecutive charging report.
        mPowerInformation = new BatteryInformation(this);

        createWarningDialog();

        createOkCancelDialog();

        mTouchDuringTest = 0;

        // Store current brightness
        mOldBrightness = BacklightUtility.getBrightness(this);

        // Acquire power locks
        PowerUtility.acquire(this, true, true);

        if (!mTestStarted) {
            // The test does not begin here; only the OK button of this dialog registers the
            // receiver that starts it.
            ShowWarningOkCancelDialog(getResources().getString(R.string.test_takes_several_hours));
        }
    }

    @Override
    protected final void onResume() {
        // Flight mode is switched on while the test shows and switched off again in onPause.
        DeviceUtility.flightModeOn(this);

        // Nothing in this class sets mShutdown, so the shutdown call runs only if another path
        // sets it.
        if (mShutdown) {
            ShutdownThread_SEMC.shutdown(this, false);
            Log.i(TAG, "Shutdown for all services completed.");
        }

        // Count touch events during the test
        LinearLayout myLinearLayout = (LinearLayout) findViewById(R.id.battery_test_layout);
        if (myLinearLayout != null) {
            myLinearLayout.setOnTouchListener(mTouchListener);
        } else {
            Log.e(TAG, "Could not find view R.id.battery_test_layout");
        }

        // The flight-mode switch and touch listener come before super.onResume, so they are in
        // place before the base class resumes.
        super.onResume();
    }

    @Override
    protected final void onPause() {
        DeviceUtility.flightModeOff(this);

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Cleanup restores brightness and the light sensor, unregisters the receiver, re-enables
        // charging and stops the thread, so leaving the activity at any point does not leave
        // charging off.
        super.onDestroy();

        // Release power locks
        PowerUtility.release();

        // Set brightness to previous one after quiting the test.
        BacklightUtility.setBrightness(this, mOldBrightness);
        BacklightUtility.SysFS_TurnOnLightSensor();

        unregisterBroadcastReceivers();

        BatteryUtility.SysFS_EnableCharging();

        // Ends the monitoring thread loop when the test stopped without a result.
        mTestDone = true;
    }

    /**
     * Back is consumed here and not passed to the superclass; other keys go to the base handling.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Set before StopTest so the monitoring thread leaves its loop at its next check.
                mIsBackKeyPressed = true;
                disableKeyguardAfterOnPause();
                if (!mTestDone) {
                    StopTest("Test is not finished yet.", true);
                } else {
                    // After a result, mLastFileName names the file written by CheckBatteryStatus;
                    // StopTest below writes this message to a separate file.
                    StopTest("Log file: " + mLastFileName, true);
                }
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    /**
     * Ends the test with a message: it stops battery updates, writes the message alone to
     * /data/battery_test_<seconds>.log, restores full brightness and shows the warning dialog.
     * closeIt decides whether dismissing that dialog finishes the activity. The monitoring thread
     * is not stopped here, since it checks only mIsBackKeyPressed and mTestDone.
     */
    private void StopTest(String message, boolean closeIt) {
        Log.e(TAG, "Stop testing! Error: " + message);

        // Unregistering first stops further broadcasts from restarting or rechecking the test
        // while the dialog is up.
        unregisterBroadcastReceivers();

        long time = System.currentTimeMillis() / 1000;
        // Two stops within the same second use the same name, and FileWriter replaces the earlier
        // file.
        String fName = "/data/battery_test_" + time + ".log";
        LogToFile(message, fName);

        // Enable Backlight after the test.
        BacklightUtility.SysFS_SetBrightness(255);

        mCloseAfterwards = closeIt;

        ShowWarningDialog(message);
    }

    /**
     * Handles every battery update as a small state machine. While charging it checks temperature
     * and health, dims the screen and waits. On a full battery it starts the test. While
     * discharging before the test has started it asks for the charger and restores brightness.
     * Once the test runs, each broadcast updates the elapsed time and checks for the end level.
     */
    private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {

                // The status is captured before parseIntent overwrites it, so the temperature
                // check runs only when two broadcasts in a row report charging.
                int prevStatus = mPowerInformation.getStatus();

                mPowerInformation.parseIntent(intent);

                if (mPowerInformation.getStatus() == BatteryManager.BATTERY_STATUS_CHARGING) {
                    if (prevStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
                        float temp = mPowerInformation.getTemperature();
                        // Temperature is already in degrees after parseIntent; a raw 462 becomes
                        // 46.2, which is above the default 45 and fails the test.
                        if (temp > mMaxTemperature) {
                            Log.e(TAG, "Battery is hot! t=" + temp);
                            StopTest("Battery is hot! t=" + temp + ". Test failed.", true);
                        }
                        if (mPowerInformation.getHealth() != BatteryManager.BATTERY_HEALTH_GOOD) {
                            Log.w(TAG, "Battery health is " +
                                    mPowerInformation.getHealthString());
                        }
                    }
                    // Check if Charging started
                    if (mTestStarted || mIgnoreFullyCharged) {
                        // Charging was disabled when the test started, so a charging report
                        // afterwards is only logged and does not stop the test.
                        Log.e(TAG, "Charging started during testing!");
                    } else {
                        // Do not start testing. Wait until disconnecting charger
                        mTestResultValue.setText("Charging...");
                    }
                    // Decrease the brightness down to zero while charging
                    if (!mIsBrightnessMin) {
                        BacklightUtility.SysFS_SetBrightness(0);
                        mIsBrightnessMin = true;
                    }
                } else if ((mPowerInformation.getStatus() == BatteryManager.BATTERY_STATUS_FULL) &&
                        !mTestStarted && !mIgnoreFullyCharged) {
                    // Start testing
                    InitBatteryTest();
                } else if ((mPowerInformation.getStatus() == BatteryManager.BATTERY_STATUS_DISCHARGING) &&
                        !mTestStarted && !mIgnoreFullyCharged) {
                    // Plug-in the Charger and than disconnect it to start
                    // testing.
                    mTestResultValue.setText(getResources().getString(R.string.plugin_charger));

                    // Restore brightness to max value after charging.
                    if (mIsBrightnessMin) {
                        BacklightUtility.SysFS_SetBrightness(255);
                        mIsBrightnessMin = false;
                    }
                } else if (!mTestStarted && mIgnoreFullyCharged) {
                    InitBatteryTest();
                }

                // Runs right after a successful InitBatteryTest as well, so the first check uses
                // the start level and no time has passed.
                if (mTestStarted && !mTestDone) {
                    mElapsedTimeStr = updateTime();
                    CheckBatteryStatus();
                }

                updateViews();
            }
        }
    };

    /**
     * A Thread can be started only once. InitBatteryTest sets mTestStarted before starting it, and
     * every path into InitBatteryTest requires !mTestStarted. The loop ends when Back is pressed,
     * the result has been computed or the activity is destroyed.
     */
    private Thread mThreadMonitoringCurrentConsumption = new Thread() {
        // Failed or zero reads leave the average unchanged, so the loop keeps sampling until Back,
        // a result or onDestroy sets one of the two flags.
        public void run() {
            while ((mIsBackKeyPressed == false) && (mTestDone == false)) {
                GetAverageCurrentConsumption();
                // With the 1-second sleep, more than 10 consecutive zeros means about 11 seconds
                // without a usable reading.
                if (mZeroConsumptionCounter > 10) {
                    Log.e(TAG, "/sys/class/power_supply/battery/current_now " +
                            " returned zero many times!");
                    mCurrentConsumptionIsAlwaysZero = true;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Log.e(TAG, "Thread reading current consumption has been interrupted: " + e);
                }
            }
        }
    };

    /**
     * Reads one current sample and folds it into the running mean. Zero counts toward the zero
     * streak, -1 is ignored, and any other value is divided by 1000 in integer arithmetic before
     * taking its absolute value: -123456 becomes -123 and then 123. The mean is the sum of these
     * values over the count of non-zero samples, so samples 120, 140, 130 give 130. The method
     * returns the mean as it stands after the sample.
     */
    private float GetAverageCurrentConsumption() {
        int currentConsumption = BatteryUtility.SysFS_GetCurrentConsumption();
        if (currentConsumption == 0) {
            Log.w(TAG, "Power consumption value is zero!");
            mZeroConsumptionCounter++;
        } else if (currentConsumption != -1) {
            // Check if It takes non-zero value
            mCurrentConsumptionIsAlwaysZero = false;
            mZeroConsumptionCounter = 0;
            mRealPowerConsumption = Math.abs(currentConsumption / 1000);
            mTotalRealPowerConsumption += mRealPowerConsumption;
            mConsumptionCounter++;
            mAverageConsumption = mTotalRealPowerConsumption / mConsumptionCounter;
        }
        return mAverageConsumption;
    }

    /**
     * Counts every touch on the layout and consumes it by returning true; a non-zero count only
     * adds a warning dialog after the result.
     */
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View view, MotionEvent event) {
            // Count touches during the test
            mTouchDuringTest = mTouchDuringTest + 1;
            return true;
        }
    };

    /**
     * Starts the test from the current broadcast's level, or stops it when the level is not above
     * the minimum. mTestStarted is set before the thread starts, and every caller checks
     * !mTestStarted, so the thread's start() runs at most once. Charging is switched off so the
     * level can only fall from here.
     */
    private void InitBatteryTest() {

        Log.i(TAG, "Test has started...");

        int currentCapacityLevel = mPowerInformation.getLevel();

        // With the default 70, a phone at 70% stops at once, because the end condition would
        // already be met and the capacity formula needs a positive level drop.
        if (currentCapacityLevel <= mMinDischargedCapacity) {
            StopTest("Current level is lower than minimal.", true);
        } else {
            mTestStarted = true;

            // Disable charging
            BatteryUtility.SysFS_DisableCharging();

            // save initial time
            mStartTime = SystemClock.uptimeMillis();

            mStartedCapacityLevel = mPowerInformation.getLevel();
            mStartedVoltageValue = mPowerInformation.getVoltage();

            // A start below 100% still runs, because the capacity formula scales by the actual
            // level drop; the toast only warns the operator.
            if (mStartedCapacityLevel < 100) {
                Toast.makeText(this, "Battery is " + mStartedCapacityLevel + "%", Toast.LENGTH_LONG)
                        .show();
                Log.w(TAG, "Battery is " + mStartedCapacityLevel + "%");
            }

            mTestResultValue.setText("testing...");

            // Start thread to monitor current consumption
            mThreadMonitoringCurrentConsumption.start();

            // Turn off light sensor to stop changing the brightness
            // automatically
            BacklightUtility.SysFS_TurnOffLightSensor();

            // Set brightness to MAX
            BacklightUtility.SysFS_SetBrightness(255);
        }
    }

    public void registerBroadcastReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
        // battery state at once and the state machine can start without waiting for a change.
        registerReceiver(mBatteryInfoReceiver, intentFilter);
    }

    /**
     * Called from StopTest, CheckBatteryStatus and onDestroy, so a second unregister is expected,
     * and its IllegalArgumentException is ignored.
     */
    public void unregisterBroadcastReceivers() {
        try {
            unregisterReceiver(mBatteryInfoReceiver);
        } catch (IllegalArgumentException e) {
            // Do nothing, it was already called
        }
    }

    public void getViews() {
        mPlugTypeValue = (TextView) findViewById(R.id.plug_type_value);
        mStartedLevelValue = (TextView) findViewById(R.id.started_level_value);
        mLevelValue = (TextView) findViewById(R.id.level_value);
        mMinLevelValue = (TextView) findViewById(R.id.min_level_value);
        mVoltageValue = (TextView) findViewById(R.id.voltage_value);
        mTemperatureValue = (TextView) findViewById(R.id.temperature_value);
        mTechnologyValue = (TextView) findViewById(R.id.technology_value);
        mStatusValue = (TextView) findViewById(R.id.status_value);
        mHealthValue = (TextView) findViewById(R.id.health_value);
        mElapsedTimeValue = (TextView) findViewById(R.id.elapsed_time_value);
        mRealPowerConsumptionValue = (TextView) findViewById(R.id.approx_consumption_value);
        mNewBatteryCapacityValue = (TextView) findViewById(R.id.new_battery_capacity_value);
        mTestResultValue = (TextView) findViewById(R.id.test_result_value);
    }

    /**
     * Copies the latest parsed battery values and test fields into the screen after every
     * broadcast. mElapsedTimeStr stays unset until the test starts.
     */
    public void updateViews() {
        mPlugTypeValue.setText(mPowerInformation.getPluggedString());
        mStartedLevelValue.setText(String.valueOf(mStartedCapacityLevel));
        mLevelValue.setText(String.valueOf(mPowerInformation.getLevel()));
        mMinLevelValue.setText(String.valueOf(mMinDischargedCapacity));
        mVoltageValue.setText(String.valueOf(mPowerInformation.getVoltage()));
        mTemperatureValue.setText(String.valueOf(mPowerInformation.getTemperature()));
        mTechnologyValue.setText(String.valueOf(mPowerInformation.getTechnology()));
        mStatusValue.setText(String.valueOf(mPowerInformation.getStatusString()));
        mHealthValue.setText(String.valueOf(mPowerInformation.getHealthString()));
        mElapsedTimeValue.setText(mElapsedTimeStr);
        mRealPowerConsumptionValue.setText(String.valueOf(mRealPowerConsumption));
        mNewBatteryCapacityValue.setText(String.valueOf(mNewBatteryMaxCapacity));
    }

    /**
     * Splits the milliseconds since mStartTime into hours, minutes and seconds without zero
     * padding: 3,723,500 ms gives "1:2:3". It also stores mElapsedTime, which CheckBatteryStatus
     * reads right after, so this must run first.
     */
    private String updateTime() {
        mElapsedTime = SystemClock.uptimeMillis() - mStartTime;
        mHours = (int) ((mElapsedTime) / (3600 * 1000));
        mMinutes = (int) (((mElapsedTime) % (3600 * 1000)) / (1000 * 60));
        mSeconds = (int) ((((mElapsedTime) % (3600 * 1000)) % (1000 * 60)) / 1000);
        String timeString = mHours + ":" + mMinutes + ":" + mSeconds;
        return timeString;
    }

    /**
     * Runs on each broadcast while the test is active. It fails the test if current readings
     * stayed at zero, and otherwise computes the result once the level reaches the minimum.
     * Unregistering the receiver and setting mTestDone make this the last run, so the result file
     * is written once.
     */
    private void CheckBatteryStatus() {
        if (mCurrentConsumptionIsAlwaysZero) {
            StopTest("Current consumption returned zero. Test failed.", true);
        } else {
            int currentCapacityLevel = mPowerInformation.getLevel();
            int currentVoltageValue = mPowerInformation.getVoltage();

            float hours = mElapsedTime / (3600 * 1000f);

            // Approximate consumed mAh value
            float consumedCurrent = mNewBatteryMaxCapacity * (float) mStartedCapacityLevel / 100
                    * ((float) mStartedCapacityLevel - currentCapacityLevel)
                    / mStartedCapacityLevel;
            Log.i(TAG, "Approximate consumed (mAh): " + consumedCurrent);

            if (currentCapacityLevel <= mMinDischargedCapacity) {
                // Stop monitoring battery status
                unregisterBroadcastReceivers();

                // Elapsed hours times the average current in mA gives the mAh used, and dividing
                // by the percentage points lost scales that to 100%. For example, 2 h at 120 mA is
                // 240 mAh over a drop from 100 to 70, giving 800 mAh.
                float x_lost = hours * mAverageConsumption;
                // The divisor is always positive here, because InitBatteryTest required the start
                // level to be above the minimum and this branch requires the current level to be
                // at or below it.
                float x_t1 = 100 * (x_lost) / (mStartedCapacityLevel - currentCapacityLevel);

                mCurrentBatteryCapacity = x_t1;
                // Degradation is the shortfall from a new battery in percent: 800 against 930 mAh
                // gives about 14%, under the default threshold of 50, so the battery is good. A
                // measured capacity above 930 gives a negative degradation, which also counts as
                // good.
                m_yDegradation = (1 - mCurrentBatteryCapacity / mNewBatteryMaxCapacity) * 100;

                Log.i(TAG, "=============== Battery test results =============== ");
                Log.i(TAG, "==================================================== ");

                LinearLayout linearLayout = (LinearLayout) findViewById(R.id.battery_test_layout);

                if (m_yDegradation >= mzThreshold) {
                    Log.w(TAG, "********---------- Battery is BAD! ----------********");
                    linearLayout.setBackgroundColor(Color.RED);
                    mTestResultValue.setText(getResources().getString(R.string.health_bad) + "=" +
                            (int) mCurrentBatteryCapacity + " mAh");
                } else {
                    Log.w(TAG, " +++++++++++++ Battery is Good! +++++++++++++");
                    linearLayout.setBackgroundColor(Color.GREEN);
                    mTestResultValue.setText(getResources().getString(R.string.health_good) + "=" +
                            (int) mCurrentBatteryCapacity + " mAh");
                }

                // Log results to file
                Date date = new Date();
                ArrayList<String> outputs = new ArrayList<String>();
                outputs.add("========= " + date.toString() + " =========");
                outputs.add("Started capacity level(%):" + mStartedCapacityLevel);
                outputs.add("Started voltage value(mV):" + mStartedVoltageValue);
                outputs.add("Current capacity level (%): " + currentCapacityLevel);
                outputs.add("Current voltage value(mV): " + currentVoltageValue);
                outputs.add("Min discharged capacity capacity level (%): " + mMinDischargedCapacity);
                outputs.add("Number of elapsed hours (h): " + hours);
                outputs.add("Number of elapsed milliseconds (mls): " + mElapsedTime);
                outputs.add("mAh lost during discharging (mAh): " + x_lost);
                outputs.add("Current battery capacity (mAh): " + mCurrentBatteryCapacity);
                outputs.add("Battery capacity of new released battery (mAh): "
                        + mNewBatteryMaxCapacity);
                outputs.add("Degradation (%): " + m_yDegradation);
                outputs.add("z threshold (%): " + mzThreshold);
                outputs.add("Current consumption:" + mRealPowerConsumption);
                outputs.add("Average current consumption:" + mAverageConsumption);

                try {
                    long time = System.currentTimeMillis() / 1000;
                    // The name is kept in the static field so that Back after the result can show
                    // where the file was written.
                    mLastFileName = "/data/battery_test_" + time + ".log";
                    BufferedWriter buf = new BufferedWriter(new FileWriter(mLastFileName));

                    for (int i = 0; i < outputs.size(); i++) {
                        buf.write("\n" + outputs.get(i));
                    }
                    buf.flush();
                    buf.close();
                } catch (IOException e) {
                    Log.e(TAG, "I/O Error while writing results to file " + e);
                } catch (Exception e) {
                    Log.e(TAG, "Error while writing results to file " + e);
                }

                // finally print log output
                PrintResults(outputs);

                // Setting this after the file write means Back shows a file name that has already
                // been assigned.
                mTestDone = true;

                if (mTouchDuringTest > 0) {
                    ShowWarningDialog(getResources().getString(R.string.touch_events_during_test));
                }
            }
        }
    }

    /**
     * Writes each result line to the log in order; null is ignored.
     */
    private void PrintResults(ArrayList<String> strArray) {
        if (strArray != null) {
            for (int j = 0; j < strArray.size(); j++) {
                Log.i(TAG, strArray.get(j));
            }
        }
    }

    /**
     * Replaces the file's contents with msg and no trailing newline; I/O errors are only logged.
     */
    private void LogToFile(String msg, String fileName) {
        try {
            BufferedWriter buf = new BufferedWriter(new FileWriter(fileName));
            buf.write(msg);
            buf.flush();
            buf.close();
        } catch (IOException e) {
            Log.e(TAG, "LogToFile() I/O Error while writing results to " + fileName + " :" + e);
        }
    }

    /**
     * Both dialogs are built once and reused; this activity handles their buttons in onClick,
     * which tells them apart by reference.
     */
    private void createWarningDialog() {
        View dlg_view = LayoutInflater.from(this).inflate(R.layout.dialog_window, null);
        dlgWarning = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.warning))
                .setView(dlg_view)
                .setPositiveButton(getResources().getString(R.string.sm_ok_txt), this)
                .create();
    }

    private void createOkCancelDialog() {
        View dlg_view = LayoutInflater.from(this).inflate(R.layout.ok_cancel_dialog, null);
        dlgOkCancel = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.warning))
                .setView(dlg_view)
                .setPositiveButton(getResources().getString(R.string.sm_ok_txt), this)
                .setNegativeButton(getResources().getString(R.string.sm_cancel_txt), this)
                .create();
    }

    /**
     * The label is set after show(), and each call overwrites the text of the one shared dialog,
     * so only the latest message is visible.
     */
    private void ShowWarningDialog(String s) {
        Log.w(TAG, s);
        dlgWarning.show();
        TextView labelView = (TextView) dlgWarning.findViewById(R.id.text);
        labelView.setText(s);
    }

    private void ShowWarningOkCancelDialog(String s) {
        Log.w(TAG, s);
        dlgOkCancel.show();
        TextView labelView = (TextView) dlgOkCancel.findViewById(R.id.message_text);
        labelView.setText(s);
    }

    /**
     * The warning dialog's OK dismisses it and, if the last StopTest asked for it, finishes the
     * activity. The start dialog's OK begins listening for battery updates and its Cancel finishes
     * the activity.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (dialog == dlgWarning) {
            dialog.dismiss();
            if (mCloseAfterwards) {
                finish();
            }
        } else if (dialog == dlgOkCancel) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                registerBroadcastReceivers();
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                finish();
            }
            dialog.dismiss();
        }
    }

    /**
     * Information about battery device.
     */
    public class BatteryInformation {
        private int mPlugged;

        private int mLevel;

        private int mScale;

        private int mVoltage;

        private float mTemperature;

        private String mTechnology;

        private int mStatus;

        private int mHealth;

        private Resources mResources;

        /**
         * Field values come from each parseIntent call; the strings are resolved through the
         * enclosing activity's resources.
         */
        BatteryInformation(Context context) {
            initParameters();
            mResources = getResources();
        }

        private void initParameters() {
            mPlugged = 0;
            mLevel = 0;
            mScale = 0;
            mVoltage = 0;
            mTemperature = 0;
            mTechnology = "";
            mStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
            mHealth = BatteryManager.BATTERY_HEALTH_UNKNOWN;
        }

        /**
         * Resets all fields first, so a missing extra falls back to 0 or unknown instead of
         * keeping the previous value. Technology becomes null when its extra is absent.
         */
        public void parseIntent(Intent intent) {
            initParameters();
            mPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            mLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            mScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
            mVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
            mTechnology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
            mStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
                    BatteryManager.BATTERY_STATUS_UNKNOWN);
            mHealth = intent.getIntExtra(BatteryManager.EXTRA_HEALTH,
                    BatteryManager.BATTERY_HEALTH_UNKNOWN);
            // The extra is in tenths of a degree Celsius, and the float field keeps the fraction:
            // 315 becomes 31.5.
            mTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            if (mTemperature != 0) {
                mTemperature /= 10;
            }

        }

        /**
         * Only AC and USB have their own labels; unplugged and every other plug value show the
         * plugged_none string.
         */
        public String getPluggedString() {
            String plugged;
            switch (mPlugged) {
                case BatteryManager.BATTERY_PLUGGED_AC:
                    plugged = mResources.getString(R.string.plugged_charger);
                    break;
                case BatteryManager.BATTERY_PLUGGED_USB:
                    plugged = mResources.getString(R.string.plugged_usb);
                    break;
                default:
                    plugged = mResources.getString(R.string.plugged_none);
                    break;
            }
            return plugged;
        }

        public int getLevel() {
            return mLevel;
        }

        public int getVoltage() {
            return mVoltage;
        }

        public float getTemperature() {
            return mTemperature;
        }

        public String getTechnology() {
            return mTechnology;
        }

        public int getStatus() {
            return mStatus;
        }

        /**
         * Maps the status code to a display string, with unknown and any unlisted code sharing the
         * status_unknown string.
         */
        public String getStatusString() {
            String status;

            switch (mStatus) {
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    status = mResources.getString(R.string.status_charging);
                    break;
                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    status = mResources.getString(R.string.status_discharging);
                    break;
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                    status = mResources.getString(R.string.status_not_charging);
                    break;
                case BatteryManager.BATTERY_STATUS_FULL:
                    status = mResources.getString(R.string.status_full);
                    break;
                case BatteryManager.BATTERY_STATUS_UNKNOWN:
                default:
                    status = mResources.getString(R.string.status_unknown);
                    break;
            }
            return status;
        }

        public int getHealth() {
            return mHealth;
        }

        /**
         * Maps the health code to a display string; health codes other than the four listed fall
         * to health_unknown.
         */
        public String getHealthString() {
            String health;

            switch (mHealth) {
                case BatteryManager.BATTERY_HEALTH_GOOD:
                    health = mResources.getString(R.string.health_good);
                    break;
                case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                    health = mResources.getString(R.string.health_overheat);
                    break;
                case BatteryManager.BATTERY_HEALTH_DEAD:
                    health = mResources.getString(R.string.health_dead);
                    break;
                case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                    health = mResources.getString(R.string.health_over_voltage);
                    break;
                case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                default:
                    health = mResources.getString(R.string.health_unknown);
                    break;
            }
            return health;
        }
    }
}
