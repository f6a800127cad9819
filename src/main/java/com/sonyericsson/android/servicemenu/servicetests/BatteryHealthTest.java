/*
 * Rates the battery as good or bad by comparing its current full-charge capacity with its design
 * capacity. On each resume, onResume sets the design capacity in mAh from a system property, or
 * from a fuel-gauge sysfs file given in µAh, or else keeps 1500. It sets the threshold percentage
 * from another property or keeps 50. It then reads the current full capacity from sysfs. When that
 * value parses, checkBatteryStatus computes the percentage and shows the verdict in colour;
 * otherwise an error toast is shown and the activity finishes.
 */
package com.sonyericsson.android.servicemenu.servicetests;

import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemProperties;
import android.widget.TextView;
import android.widget.Toast;

import com.sonyericsson.android.servicemenu.Log;
import com.sonyericsson.android.servicemenu.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class BatteryHealthTest extends ServiceTestsBase {

    /**
     * Design capacity in mAh. It stays 1500 when no source gives a number, and since it is never
     * reset, a value parsed on an earlier resume carries over.
     */
    private int mNewBatteryMaxCapacity = 1500;// mAh units
    private float mBatteryHealthValue;
    /**
     * Health percentage below which the battery counts as bad. It defaults to 50 and keeps its
     * last value when the property is missing or bad.
     */
    private int mzThreshold = 50;
    /**
     * Current full-charge capacity exactly as read from sysfs; checkBatteryStatus treats it as
     * µAh.
     */
    private int mCurrentBatteryCapacity;

    private TextView mCurrentBatteryCapacityValue;
    private TextView mBatteryHealthStatusValue;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.battery_health_test);
        mCurrentBatteryCapacityValue =
                (TextView) this.findViewById(R.id.actual_batt_value);
        mBatteryHealthStatusValue = (TextView) this
                .findViewById(R.id.battery_health_value);
    }

    @Override
    public void onResume() {
        super.onResume();

        // An IllegalArgumentException from a property read skips whatever steps remain in this
        // block, and those fields keep their current values.
        try {
            /** Get design Battery capacity mAH unit */
            String designedCapacity = SystemProperties.get(
                    "ro.semc.batt.capacity", "");
            if (!isValidValue(designedCapacity)) {
                Log.w("BatteryHealthTest",
                        "Property 'ro.semc.batt.capacity' is not set in build.prop file. Try to read it from driver.");
                designedCapacity = getSysFSValue(
                        "/sys/class/power_supply/bq27520/charge_full_design");
                if (!isValidValue(designedCapacity)) {
                    Log.e("BatteryHealthTest",
                            "Can not get value from /sys/class/power_supply/bq27520/charge_full_design Using default = "
                                    + mNewBatteryMaxCapacity + "mAh");
                } else {
                    try {
                        // driver value is in uAh, convert into mAh units
                        mNewBatteryMaxCapacity = Integer.parseInt(designedCapacity) / 1000;
                    } catch (NumberFormatException nfe) {
                        Log.e("BatteryHealthTest", "Format error for value: " + designedCapacity);
                    }
                }
            } else { // designedCapacity is set
                try {
                    // The property value is taken as mAh already, so no conversion is applied.
                    mNewBatteryMaxCapacity = Integer.parseInt(designedCapacity);
                } catch (NumberFormatException nfe) {
                    Log.e("BatteryHealthTest", "Format error for value: " + designedCapacity);
                }
            }
            Log.d("BatteryHealthTest", "The max designed capacity is: " + mNewBatteryMaxCapacity + " mAh");

            /** Get Threshold value */
            String zThreshold = SystemProperties.get(
                    "ro.semc.batt.test.z_threshold", "");
            if (!isValidValue(zThreshold)) {
                Log.w("BatteryHealthTest",
                        "Property 'ro.semc.batt.test.z_threshold' is not set in build.prop file. " +
                        "Using default=" + mzThreshold + "%");
            } else { // zThreshold is set
                try {
                    mzThreshold = Integer.parseInt(zThreshold);
                } catch (NumberFormatException nfe) {
                    Log.e("BatteryHealthTest", "Format error in property ro.semc.batt.test.z_threshold");
                }
            }
            Log.d("BatteryHealthTest", "The determined z Threshold(%) is: " + mzThreshold + " %");
        }
        catch (IllegalArgumentException e) {
            Log.e("BatteryHealthTest", "property length is more than limit:" + e);
        }

        String currentCapacity;
        boolean suported = false;

        // This value has no default. A null, empty or non-numeric result leaves suported false,
        // which leads to the toast and finish below.
        currentCapacity = getSysFSValue("/sys/class/power_supply/bq27520/charge_full");

        if (!isValidValue(currentCapacity)) { // currentCapacity is null or empty
            Log.e("BatteryHealthTest", "Can not read current capacity for driver sysfs: "
                    + "/sys/class/power_supply/bq27520/charge_full");
            mCurrentBatteryCapacityValue.setText(R.string.battery_health_invalid_data_txt);
        } else { // currentCapacity is set
            try {
                mCurrentBatteryCapacity = Integer.parseInt(currentCapacity);
                suported = true;
                mCurrentBatteryCapacityValue.setText(
                        Integer.toString(mCurrentBatteryCapacity));
            } catch (NumberFormatException nfe) {
                Log.e("BatteryHealthTest", "Format error for value: " + currentCapacity);
                mCurrentBatteryCapacityValue.setText(R.string.battery_health_invalid_data_txt);
            }
        }

        // Only a successfully parsed current capacity reaches the health check.
        if (suported == true) {
            checkBatteryStatus();
        } else {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.battery_health_error_txt),
                    Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Check battery health status, display a text "BAD" in red if the health value is less than
     * the determined Threshold. Otherwise display a text "GOOD" in green
     */
    private void checkBatteryStatus() {

        // The design capacity is multiplied by 1000 to match the µAh reading, and the float cast
        // keeps the division fractional. Example: 1200000 / (1500 * 1000) * 100 = 80.0, which is
        // not below 50, so GOOD is shown.
        mBatteryHealthValue = (float) mCurrentBatteryCapacity / (mNewBatteryMaxCapacity * 1000) * 100.0F;
        Log.d("BatteryHealthTest", "Battery Health Value: " + mBatteryHealthValue + " %");
        // A value exactly equal to the threshold counts as good.
        if (mBatteryHealthValue < mzThreshold) {
            Log.w("BatteryHealthTest", "********---------- Battery is BAD! ----------********");
            mBatteryHealthStatusValue.setText((getResources().
                    getString(R.string.battery_health_bad)));
            mBatteryHealthStatusValue.setTextColor(Color.RED);
        } else {
            Log.w("BatteryHealthTest", " +++++++++++++ Battery is Good! +++++++++++++");
            mBatteryHealthStatusValue.setText((getResources().
                    getString(R.string.battery_health_good)));
            mBatteryHealthStatusValue.setTextColor(Color.GREEN);
        }// if
    }// checkBatteryStatus

    /**
     * Reads a single value from a file in the driver SysFS
     *
     * @param sysfs
     *            The path to the file we want to read
     * @return The read value or null if the file could not be read
     */
    private String getSysFSValue(final String sysfs) {
        String value = null;
        File file = new File(sysfs);

        // A missing or unreadable file returns null without any exception.
        if (file.exists() && file.canRead()) {
            FileReader reader = null;
            BufferedReader input = null;
            try {
                reader = new FileReader(file);
                input = new BufferedReader(reader);
                // Only the first line is read, and readLine gives null for an empty file.
                value = input.readLine();
            } catch (FileNotFoundException e) {
                Log.e("BatteryHealthTest", "FileNotFound: " + sysfs);
            } catch (IOException e) {
                Log.e("BatteryHealthTest", "Can not read file: " + e.toString());
            } finally {
                // Closing the BufferedReader also closes the FileReader it wraps.
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        Log.e("BatteryHealthTest", "Can not close the file: " + e.toString());
                    }
                }
            }
        }
        return value;
    }

    /**
     * Rejects only null and the empty string. Whitespace or non-numeric text passes here and is
     * left to Integer.parseInt to reject.
     */
    private boolean isValidValue(String value) {
        if ((value == null) || (value.equals(""))) {
            return false;
        }
        return true;
    }

}// BatteryHealthTest
