/*
 * Shows live orientation readings. On resume it registers for the first orientation sensor at the
 * fastest rate and writes each event's three values, formatted to one decimal, into the yaw, pitch
 * and roll text views. A device without that sensor gets a toast and the screen closes. The
 * listener is registered in onResume and removed in onPause, and mIsCompassSensorSupported records
 * whether registration happened.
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

public class CompassTest extends ServiceTestsBase implements SensorEventListener {

    private DecimalFormat mDecimalFormat = null;
    private TextView mTextViewYaw = null;
    private TextView mTextViewPitch = null;
    private TextView mTextViewRoll = null;

    private SensorManager mSensorManager = null;
    /**
     * Set true only after onResume registers the listener; onPause reads it to skip unregistering
     * when no sensor was found.
     */
    private boolean mIsCompassSensorSupported = false;

    /** Called when the activity is first created. */
    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compass_test);
        // At least one integer digit and exactly one fraction digit, e.g. 123.456 becomes "123.5"
        // and 7 becomes "7.0".
        mDecimalFormat = new DecimalFormat("####0.0");

    }

    @Override
    protected final void onResume() {
            mTextViewYaw = (TextView)findViewById(R.id.TextViewYawNum);
            mTextViewPitch = (TextView)findViewById(R.id.TextViewPitchNum);
            mTextViewRoll = (TextView)findViewById(R.id.TextViewRollNum);

            // check if orientation sensor is available
            List<Sensor> sensors =
                mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
            // No orientation sensor: the flag stays false so onPause will not unregister, and
            // finish() closes the screen after the toast is shown.
            if (sensors.isEmpty()) {
                mIsCompassSensorSupported = false;
                Toast.makeText(getApplicationContext(),
                                getString(R.string.sm_error_not_supported_txt), Toast.LENGTH_LONG)
                                .show();
                finish();
            } else {
                mIsCompassSensorSupported = true;
                Sensor sensor = sensors.get(0);
                mSensorManager.registerListener(this, sensor,
                        SensorManager.SENSOR_DELAY_FASTEST);
            }

            super.onResume();
    }

    @Override
    protected final void onPause() {
        if (mIsCompassSensorSupported) {
            mSensorManager.unregisterListener(this);
        }
        super.onPause();
    }

    public final void onAccuracyChanged(final Sensor sensor, final int accuracy) {
    }

    /**
     * Runs for each sensor reading; values[0], [1] and [2] go to the yaw, pitch and roll views
     * that onResume looked up.
     */
    public final void onSensorChanged(final SensorEvent event) {
        String retval;

        retval = mDecimalFormat.format(event.values[0]);
        mTextViewYaw.setText(retval);

        retval = mDecimalFormat.format(event.values[1]);
        mTextViewPitch.setText(retval);

        retval = mDecimalFormat.format(event.values[2]);
        mTextViewRoll.setText(retval);

    }

}
