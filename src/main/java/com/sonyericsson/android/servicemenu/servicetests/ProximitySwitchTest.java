package com.sonyericsson.android.servicemenu.servicetests;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.sonyericsson.android.servicemenu.Log;
import com.sonyericsson.android.servicemenu.R;

import java.util.List;

/**
 * The ProximitySwitchTest class provides basic functionality of proximity switch test.
 */
public class ProximitySwitchTest extends ServiceTestsBase implements SensorEventListener {

    private SensorManager mSensorManager = null;

    /**
     * Both generators play at maximum volume on the ring stream. They are created on each resume
     * that finds a sensor and released on pause.
     */
    private ToneGenerator mSwitchOnTone = null;

    private ToneGenerator mSwitchOffTone = null;

    private boolean mIsProximitySensorAvailable = false;

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState The saved instance.
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.proximity_switch_test);

    }

    /**
     * Called when the activity will start interacting with the user. 
     */
    @Override
    protected final void onResume() {

        // Initialize proximity sensor
        List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_PROXIMITY);
        // With no proximity sensor the activity finishes, and the flag keeps onPause from
        // unregistering.
        if (sensors.size() <= 0) {
            mIsProximitySensorAvailable = false;
            Log.e("ProximitySwitchTest", "The Proximity Sensor is unavailable!");
            Toast.makeText(getApplicationContext(),
                    getString(R.string.sm_error_not_supported_txt), Toast.LENGTH_LONG).show();
            finish();
        } else {
            mIsProximitySensorAvailable = true;
            // Use the first available proximity sensor.
            Sensor sensor = sensors.get(0);
            mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);

            // The tone fields are only read and written while holding the activity's own lock.
            synchronized (this) {
                mSwitchOnTone = new ToneGenerator(AudioManager.STREAM_RING, ToneGenerator.MAX_VOLUME);
                mSwitchOffTone = new ToneGenerator(AudioManager.STREAM_RING, ToneGenerator.MAX_VOLUME);
            }
        }

        super.onResume();
    }

    /**
     * Called when the activity is paused.
     */
    @Override
    protected final void onPause() {
        // Unregisters and releases the tones only if onResume registered.
        if (mIsProximitySensorAvailable) {
            mSensorManager.unregisterListener(this);
            synchronized (this) {
                mSwitchOnTone.release();
                mSwitchOffTone.release();
            }
        }

        super.onPause();
    }

    /**
     * The system notifies the application that the sensor value has changed.
     *
     * @param event The sensor event.
     */
    @Override
    public final void onSensorChanged(SensorEvent event) {

        // Both tones are stopped first, so each reading cuts off the previous tone before a new
        // one starts.
        synchronized (this) {
            mSwitchOnTone.stopTone();
            mSwitchOffTone.stopTone();
        }

        if (event != null && event.values.length > 0) {
            TextView switchFlagView = (TextView)findViewById(R.id.TextViewSwitchFlag);
            // A reading of exactly 0 shows the on text with the NACK tone from mSwitchOffTone. Any
            // other value shows the off text with the ACK tone from mSwitchOnTone.
            if (!(event.values[0] == 0)) {
                synchronized (this) {
                    mSwitchOnTone.startTone(ToneGenerator.TONE_PROP_ACK);
                }
                switchFlagView.setText(R.string.sm_off_txt);
            } else {
                synchronized (this) {
                    mSwitchOffTone.startTone(ToneGenerator.TONE_PROP_NACK);
                }
                switchFlagView.setText(R.string.sm_on_txt);
            }
        } else {
            Log.e("ProximitySwitchTest", "SensorEvent values' length is invalid");
        }
    }

    /**
     * The system notifies the application that the accuracy changed.
     *
     * @param sensor   The sensor.
     * @param accuracy The accuracy value.
     */
    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

}
