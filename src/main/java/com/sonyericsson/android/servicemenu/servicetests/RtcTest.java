/*
 * Checks that the real-time clock's seconds move forward between two readings taken one second
 * apart. onResume posts mUpdateTimeTask with a one-second delay, but only while mProgress is still
 * 0. The first run stores the seconds value and posts itself again; the second run compares
 * against it and shows ok or failed. getRtcSec reads the seconds from a sysfs file and returns -1
 * when the read fails, which ends the test as failed at once.
 */
package com.sonyericsson.android.servicemenu.servicetests;

import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sonyericsson.android.servicemenu.Log;
import com.sonyericsson.android.servicemenu.R;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * The RtcTest class checks that the real-time clock advances between two readings.
 */
public class RtcTest extends ServiceTestsBase {

    private Handler mHandler = new Handler();

    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            // Runs at most twice per activity, advancing the progress bar by one each time.
            mProgress++;

            mProgressBar.setProgress(mProgress);

            mHandler.removeCallbacks(mUpdateTimeTask);

            int time = getRtcSec();
            if (time < 0) {
                mTextView.setText(R.string.sm_failed_txt);
            } else if (mIsChecked) {
                int elapsedTime = time - mPreviousTime;
                if (elapsedTime < 0) {
                    // Handles the minute wrap: previous 59 and current 0 give -59, plus 60 is 1,
                    // which passes.
                    elapsedTime += 60;
                }
                // A difference of 1 to 2 seconds passes; 0 means the clock stood still.
                if (elapsedTime > 0 && elapsedTime <= VALID_BAIS_TIME) {
                    mTextView.setText(R.string.sm_ok_txt);
                } else {
                    mTextView.setText(R.string.sm_failed_txt);
                }
            } else {
                mPreviousTime = time;
                mIsChecked = true;
                mHandler.postDelayed(mUpdateTimeTask, 1 * MILLSECOND_BASE);
            }
        }
    };

    /**
     * Largest accepted gap, in seconds, between the two readings.
     */
    private static final int VALID_BAIS_TIME = 2;

    private static final int MILLSECOND_BASE = 1000;

    private TextView mTextView = null;

    private ProgressBar mProgressBar = null;

    private int mPreviousTime = 0;

    private int mProgress = 0;

    private boolean mIsChecked = false;

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState The saved instance.
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.rtc_test);
    }

    /**
     * Called when the activity will start interacting with the user.
     */
    @Override
    protected final void onResume() {

        mProgressBar = (ProgressBar)findViewById(R.id.ProgressBarRtc);
        mTextView = (TextView)findViewById(R.id.TextViewRtcTestDescription);

        // mProgress is nonzero after the first run, so resuming again does not start a new test.
        if (mProgress == 0) {
            mHandler.postDelayed(mUpdateTimeTask, 1 * MILLSECOND_BASE);
        }

        super.onResume();
    }

    /**
     * Called before the onDestroy() is called.
     */
    @Override
    protected final void onPause() {

        super.onPause();
    }

    private int getRtcSec() {
        int time = -1;
        try {
            FileInputStream fs = new FileInputStream("/sys/class/rtc/rtc0/time");
            byte[] rtcByte = new byte[12];
            fs.read(rtcByte);
            fs.close();
            // Takes the two characters at offsets 6 and 7 of the bytes read as a decimal number,
            // e.g. '4' and '2' give 42.
            String rtcStr = new String(rtcByte, 6, 2);
            time = Integer.parseInt(rtcStr);
        } catch (IOException e) {
            // The -1 set above is returned, and the caller treats it as failure.
            Log.e("RtcTest", "Error during reading RTC data: " + e);
        }

        return time;
    }
}
