package com.sonyericsson.android.servicemenu.servicetests;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.sonyericsson.android.servicemenu.R;

/**
 * This class is used for setting running period and using or not using
 * network data.
 */

public class GpsTestSettings extends ServiceTestsBase implements View.OnKeyListener {

    private int mMinute = 0;
    private int mSecond = 0;
    private int mTimeOutSec = 0;
    private boolean mEnabled = false;
    private EditText mEditMinute;
    private EditText mEditSecond;

    /**
    * Called when the activity is first created
    *
    * @param savedInstanceState
    *            The saved instance state
    */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gps_test_settings);
        Bundle data = getIntent().getExtras();
        if (data != null) {
            mEnabled = data.getBoolean("Standalone");
            mTimeOutSec = data.getInt("TimeOutValue");
            // Splits seconds for the two fields, e.g. 600 gives 10 minutes and 0 seconds.
            mMinute = mTimeOutSec / 60;
            mSecond = mTimeOutSec % 60;
        }
        mEditMinute = (EditText) findViewById(R.id.minute_edit);
        mEditMinute.setText(String.valueOf(mMinute));
        mEditMinute.setOnKeyListener(this);
        mEditSecond = (EditText) findViewById(R.id.second_edit);
        mEditSecond.setText(String.valueOf(mSecond));
        mEditSecond.setOnKeyListener(this);
    }

    @Override
    protected final void onPause() {
        // Fields are parsed and clamped whenever the screen is left, not only on back.
        setConvert();
        super.onPause();
    }

    /**
     * onKeyDown
     *
     * @param keyCode the keycode to use.
     * @param event the KeyEvent to use.
     *
     * @return the boolean value.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        Intent intent = new Intent(Intent.ACTION_VIEW);

        // The superclass sees the key first. On back, the clamped values are broadcast to
        // GpsTest's receiver.
        boolean ret = super.onKeyDown(keyCode, event);

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                setConvert();
                intent.addCategory(Intent.CATEGORY_TEST);
                intent.putExtra("Standalone", mEnabled);
                intent.putExtra("TimeOutValue", mTimeOutSec);
                sendBroadcast(intent);
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Called when a hardware key is dispatched to a view.
     * This allows listeners to get a chance to respond to a key before the
     * view.
     *
     * @param v indicates a view
     * @param keyCode the keycode to use
     * @param event the KeyEvent to use
     *
     * @return the boolean value
     */
    @Override
    public boolean onKey(final View v, final int keyCode, final KeyEvent event) {

        if ((event.getAction() == KeyEvent.ACTION_DOWN)
           &&  (keyCode == KeyEvent.KEYCODE_ENTER)) {
            // Enter clamps and rewrites the fields, and the event is consumed.
            setConvert();
            return true;
        }

        if ((event.getAction() == KeyEvent.ACTION_UP)
            &&  (keyCode == KeyEvent.KEYCODE_BACK)) {
            setConvert();
            // Returns false so the activity still gets back and sends the broadcast.
            return false;
        }
        if ((event.getAction() == KeyEvent.ACTION_UP)
            &&  (keyCode == KeyEvent.KEYCODE_MENU)) {
            setConvert();
            return true;
        }

        return false;
    }

   /**
    * Convert data
    */
    private void setConvert() {


        String tmp = mEditMinute.getText().toString();
        // An empty field counts as 0.
        if (tmp.length() == 0) {
            mMinute = 0;
        } else {
            mMinute = Integer.parseInt(tmp);
            // 166 min 40 s is the upper bound, 10000 s in all, enforced together with the seconds
            // limit below.
            if (mMinute > 166) {
                mMinute = 166;
            }
        }
        tmp = mEditSecond.getText().toString();
        if (tmp.length() == 0) {
            mSecond = 0;
        } else {
            mSecond = Integer.parseInt(tmp);
            if (mMinute != 166
                && mSecond > 59) {
                mSecond = 59;
            } else if (mMinute == 166
                && mSecond > 40) {
                mSecond = 40;
            }
        }
        // For non-negative seconds this equals 60 * minutes + seconds, e.g. 10 min 30 s gives 630.
        mTimeOutSec = 60 * mMinute + (mSecond / 60) * 60
            + mSecond % 60;

        // Clamped values are written back so the fields show what will be used.
        mEditMinute.setText(String.valueOf(mMinute));
        mEditSecond.setText(String.valueOf(mSecond));
    }
}
