/*
 * Shows live accelerometer readings for the X, Y and Z axes while the activity is in the
 * foreground. onCreate gets the sensor service and the number format. On each resume, onResume
 * looks up the three text views. It then registers this activity with the first accelerometer
 * listed, or shows an error toast and finishes when the device has none. onSensorChanged writes
 * each axis value to four decimals, and onPause unregisters only when registration happened.
 */
package com.sonyericsson.android.servicemenu.servicetests;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.sonyericsson.android.servicemenu.R;

import java.text.DecimalFormat;
import java.util.List;

public class AccelerometerTest extends ServiceTestsBase implements
        SensorEventListener {

    /**
     * The pattern keeps at least one integer digit and exactly four fractional digits, so 0.5 is
     * shown as "0.5000".
     */
    private DecimalFormat mDecimalFormat = null;
    private TextView mTextViewX = null;
    private TextView mTextViewY = null;
    private TextView mTextViewZ = null;
    private SensorManager mSensorManager = null;

    /**
     * Set by onResume to say whether the listener was registered, so onPause unregisters only in
     * that case.
     */
    private boolean mIsAccSensorSupported = false;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        // onResume reads the sensor list through this manager, so it must be set here first.
        mSensorManager = (SensorManager)
                getSystemService(Context.SENSOR_SERVICE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accelerometer_test);
        mDecimalFormat = new DecimalFormat("####0.0000");
    }

    @Override
    protected final void onResume() {
        // The views are looked up on every resume, before registration makes onSensorChanged write
        // to them.
        mTextViewX = (TextView) this.findViewById(R.id.TextViewXNum);
        mTextViewY = (TextView) this.findViewById(R.id.TextViewYNum);
        mTextViewZ = (TextView) this.findViewById(R.id.TextViewZNum);

        List<Sensor> sensors = mSensorManager
                .getSensorList(Sensor.TYPE_ACCELEROMETER);

        // With no accelerometer the activity closes itself. onPause still runs afterwards but
        // skips unregistering, because the flag stays false.
        if (sensors.isEmpty() == true) {
            mIsAccSensorSupported = false;
            Toast.makeText(getApplicationContext(),
                    getString(R.string.sm_error_not_supported_txt),
                    Toast.LENGTH_LONG).show();
            finish();
        } else {
            mIsAccSensorSupported = true;
            // Only the first listed accelerometer is used, and events are delivered at the fastest
            // rate.
            Sensor sensor = sensors.get(0);

            mSensorManager.registerListener(this, sensor,
                    SensorManager.SENSOR_DELAY_FASTEST);
        }
        super.onResume();
    }

    @Override
    protected final void onPause() {
        if (mIsAccSensorSupported == true) {
            mSensorManager.unregisterListener(this);
        }

        super.onPause();
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        // values[0], values[1] and values[2] hold the acceleration along X, Y and Z, and each is
        // formatted with the shared pattern.
        String xNumStr = mDecimalFormat.format(event.values[0]);
        mTextViewX.setText(xNumStr);

        String yNumStr = mDecimalFormat.format(event.values[1]);
        mTextViewY.setText(yNumStr);

        String zNumStr = mDecimalFormat.format(event.values[2]);
        mTextViewZ.setText(zNumStr);
    }

}
