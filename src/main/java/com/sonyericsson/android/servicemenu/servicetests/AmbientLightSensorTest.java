/*
 * Polls a sysfs ambient light value file and shows its first line, refreshing every 500 ms while
 * the activity is resumed. onResume starts the polling only when the file exists; otherwise it
 * shows an error text once. The runnable reposts itself after each read, and onPause removes it to
 * stop the chain.
 */
package com.sonyericsson.android.servicemenu.servicetests;

import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.sonyericsson.android.servicemenu.Log;
import com.sonyericsson.android.servicemenu.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class AmbientLightSensorTest extends ServiceTestsBase {

    private Handler mHandler = new Handler();
    private TextView mTextView = null;

    /**
     * Each run clears any queued copy of itself before reposting, which keeps a single pending
     * callback in the chain. The chain continues until onPause removes it.
     */
    private final Runnable mUpdateText = new Runnable() {
        @Override
        public void run() {
            // Cleanup any pending callback. They are only posted if we are able
            // to work properly with the als-file.
            mHandler.removeCallbacks(mUpdateText);

            updateText();

            // Repost the Runnable.
            mHandler.postDelayed(mUpdateText, 500);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ambientlightsensor_test);

        mTextView = (TextView)findViewById(R.id.TextView);
    }

    @Override
    public void onResume() {
        super.onResume();
        File alsfile = new File("/sys/class/leds/lcd-backlight/als/value");
        if (alsfile.exists()) {
            // The delayed post starts the repeating cycle, and the direct call fills the text at
            // once instead of after the first 500 ms.
            mHandler.postDelayed(mUpdateText, 500);
            updateText();
        } else {
            mTextView.setText(R.string.sm_ambientlightsensor_error_txt);
        }
    }

    @Override
    public void onPause() {
        mHandler.removeCallbacks(mUpdateText);
        super.onPause();
    }

    /**
     * Both a missing file and any other read error log the problem and show the same error text.
     * Polling keeps going after such an error, so a readable file is shown again on a later tick.
     */
    private void updateText() {
        // Only the first line of the file is shown. The reader is closed even when reading fails.
        try (BufferedReader in = new BufferedReader(
                new FileReader("/sys/class/leds/lcd-backlight/als/value"))) {
            String line = in.readLine();
            mTextView.setText(line);
        } catch (FileNotFoundException e) {
            Log.e("AmbientLightSensorTest", "Read als value file failed.");
            mTextView.setText(R.string.sm_ambientlightsensor_error_txt);
        } catch (IOException e) {
            Log.e("AmbientLightSensorTest", "Read als value file failed.");
            mTextView.setText(R.string.sm_ambientlightsensor_error_txt);
        }
    }

}
