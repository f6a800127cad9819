/*
 * Shows the device's total call time as hours:minutes:seconds. On each resume it builds the number
 * formats, reads an int array from the RIL extension object created in onCreate, and passes the
 * array to notifyTotalCallTime. That method fills the text view, or shows the unknown text when
 * all three values are -1.
 */
package com.sonyericsson.android.servicemenu.servicetests;

import android.os.Bundle;
import android.widget.TextView;

import com.sonyericsson.android.semcrilextension.ISemcRilExtConfigInfo;
import com.sonyericsson.android.semcrilextension.SemcRilExtConfigInfo;
import com.sonyericsson.android.servicemenu.Log;
import com.sonyericsson.android.servicemenu.R;

import java.text.DecimalFormat;

/**
 * Total Call Time Test class.
 */
public class TotalCallTimeTest extends ServiceTestsBase {
    private DecimalFormat mHourFormat = null;
    private DecimalFormat mMinutesFormat = null;
    private DecimalFormat mSecondsFormat = null;
    private ISemcRilExtConfigInfo mSemcRilExtConfigInfo;

    /**
     * A null or empty array is only logged, and an exception from the call is logged too, so the
     * view keeps its previous text.
     */
    private void GetTotalCallTime() {
        int[] retBytes = null;
        if (mSemcRilExtConfigInfo != null) {
            try {
                retBytes = mSemcRilExtConfigInfo.getTotalCallTime();
                if (retBytes != null && retBytes.length > 0) {
                    notifyTotalCallTime(retBytes);
                } else {
                    Log.e("TotalCallTimeTest", "TotalCallTimeTest::GetTotalCallTime() buffer is empty!");
                }
            } catch (Exception e) {
                Log.e("TotalCallTimeTest", "Exception when getting total call time: " + e);
            }
        }
    }

    /**
     * When Total Call Time data arrived. Shows it as hours:minutes:seconds.
     *
     * @param buf
     *            : hours, minutes and seconds
     */
    public void notifyTotalCallTime(int[] buf) {
        // Arrays shorter than three values are ignored.
        if (buf.length >= 3) {
            if (buf[0] == -1 && buf[1] == -1 && buf[2] == -1) {
                Log.e("TotalCallTimeTest", "notify INVALID_TIME.");
                final TextView totalCallTimeView  = (TextView) findViewById(R.id.TextViewTotalCallTime);
                totalCallTimeView.setText(getString(R.string.sm_unknown_txt));
            } else {
                // The hour format is replaced here with a two-digit minimum, so {5, 3, 7} shows as
                // 05:03:07 and {123, 3, 7} as 123:03:07.
                mHourFormat = new DecimalFormat("00");
                String hourStr = mHourFormat.format(buf[0]);
                String minutesStr = mMinutesFormat.format(buf[1]);
                String secondStr = mSecondsFormat.format(buf[2]);
                final TextView totalCallTimeView  = (TextView) findViewById(R.id.TextViewTotalCallTime);
                totalCallTimeView.setText(hourStr + ":" + minutesStr + ":" + secondStr);
            }
        }
    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.total_call_time_test);
        mSemcRilExtConfigInfo = new SemcRilExtConfigInfo();
    }

    @Override
    protected final void onResume() {
        // The formats are built before GetTotalCallTime because notifyTotalCallTime uses the
        // minute and second formats.
        mHourFormat = new DecimalFormat("####0");
        mMinutesFormat = new DecimalFormat("00");
        mSecondsFormat = new DecimalFormat("00");
        GetTotalCallTime();
        super.onResume();
    }
}
