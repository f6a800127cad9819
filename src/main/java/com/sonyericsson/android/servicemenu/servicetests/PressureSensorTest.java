/*
 * Shows the reading of the first pressure sensor as a number with two decimals. onCreate gets the
 * sensor service and builds the formatter. onResume looks up pressure sensors, closes the screen
 * with a toast when there are none, and otherwise registers this activity at the fastest rate.
 * onPause unregisters only when onResume registered. Each event puts the formatted first value
 * into the text view.
 */
package com.sonyericsson.android.servicemenu.servicetests;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.sonyericsson.android.servicemenu.Log;
import com.sonyericsson.android.servicemenu.R;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Pressure sensor test.
 */
public class PressureSensorTest extends ServiceTestsBase implements SensorEventListener {
    /**
     * Pattern "####0.00" always gives at least one integer digit and exactly two fraction digits,
     * e.g. 1013.2 becomes "1013.20" and 0.5 becomes "0.50".
     */
    private DecimalFormat mDecimalFormat = null;
    private SensorManager mSensorManager = null;
    /**
     * Set by each onResume so that onPause calls unregisterListener only after a matching
     * registerListener.
     */
    private boolean mIsPressureSensorAvailable = false;
    private TextView mTextViewPressureValue = null;

    /**
     * Called when the activity is first created.
     * 
     * @param savedInstanceState
     *            The saved instance.
     */
    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pressure_test);
        mDecimalFormat = new DecimalFormat("####0.00");
    }

    /**
     * Called when the activity will start interacting with the user. 
     */
    @Override
    protected final void onResume() {
        mTextViewPressureValue = (TextView)findViewById(R.id.TextViewPressureValue);

        // Initialize pressuresensor
        List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_PRESSURE);
        // With no sensor, nothing is registered and the flag stays false, so the onPause that
        // follows finish() skips unregistering.
        if (sensors.isEmpty()) {
            mIsPressureSensorAvailable = false;
            Log.e("PressureSensorTest", "The Pressure Sensor is unavailable!");
            Toast.makeText(getApplicationContext(),
                    getString(R.string.sm_error_not_supported_txt), Toast.LENGTH_LONG).show();
            finish();
        } else {
            mIsPressureSensorAvailable = true;
            // Use the first available pressure sensor.
            Sensor sensor = sensors.get(0);
            // Only the first sensor in the list is used; any others are ignored.
            mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
        }

        super.onResume();
    }

    /**
     * Called when the activity is paused.
     */
    @Override
    protected final void onPause() {
        if (mIsPressureSensorAvailable) {
            mSensorManager.unregisterListener(this);
        }
        super.onPause();
    }

    /**
     * Accuracy changes are ignored; only the displayed value matters here.
     */
    @Override
    public final void onAccuracyChanged(final Sensor sensor, final int accuracy) {
    }

    @Override
    public final void onSensorChanged(final SensorEvent event) {
        // Pressure sensor value unit is milli-bar.
        // 1 milli-bar is equal to 100 Pascal.
        if (event != null && event.values.length > 0) {
            String pressureNumStr = mDecimalFormat.format(event.values[0]);
            // Guards against an event arriving before onResume has found the view.
            if (mTextViewPressureValue != null) {
                mTextViewPressureValue.setText(pressureNumStr);
            }
        } else {
            Log.e("PressureSensorTest", "SensorEvent values' length is invalid");
        }
    }

}
