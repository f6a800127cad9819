/*
 * Tests the FM radio receiver. An FmReceiver's ServiceListener callbacks report when its service
 * is up, and the radio is started then only if a headset is plugged in; otherwise a warning dialog
 * is shown. Pressing OK tunes to the typed number, which has effect only while the FM enabled
 * broadcast has set mTuneEnabled. Leaving by the back key or the dialog's OK disables a running
 * radio, and the FM disabled broadcast then sends message 2 to mHandler, which destroys the
 * receiver and finishes; with the radio off, both paths finish at once.
 */
package com.sonyericsson.android.servicemenu.servicetests;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sonyericsson.android.servicemenu.Log;
import com.sonyericsson.android.servicemenu.R;
import com.ti.fm.FmReceiver;

public class FmRadioTest extends ServiceTestsBase implements android.content.DialogInterface.OnClickListener, View.OnClickListener, FmReceiver.ServiceListener {

    private static final String TAG = "FMRadioTest";

    private Button mOkButton;
    private EditText mTuneEditText;
    /**
     * True only between FM_ENABLED and FM_DISABLED.
     */
    private boolean mTuneEnabled;
    private FmReceiver mFmReceiver;
    /**
     * Last "state" extra from ACTION_HEADSET_PLUG; 0 means unplugged and any other value plugged.
     */
    private int mHandsfreeIsPlugged = 0;
    private AlertDialog mDlgWarning;
    /**
     * Read by onServiceConnected to choose between starting the radio and warning; only the
     * headset broadcast sets it.
     */
    private boolean mHeadsetInserted = false;

    @Override
    public void onServiceConnected() {
        if (mHeadsetInserted) {
            startRadio();
        } else {
            ShowWarningDialog(getResources().getString(R.string.sm_fm_radio_handsfree_is_absent));
        }
    }

    @Override
    public void onServiceDisconnected() {
        // Each use of mFmReceiver checks for null, so after this every call into the receiver is
        // skipped.
        mFmReceiver = null;
    }

    @Override
    public void onClick(final View v) {

        if (v == mOkButton) {

            int tuneFrequency = 0;

            try {
                tuneFrequency = Integer.parseInt(mTuneEditText.getText().toString());

            } catch (NumberFormatException e) {
                // invalid input, tune to 0
            }

            // Presses before FM_ENABLED arrives, or after the service disconnects, do nothing.
            if (mTuneEnabled && mFmReceiver != null) {
                mFmReceiver.tune(tuneFrequency);
            }
        }
    }

    /** Called when the activity is first created. */
    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        mTuneEnabled = false;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.fm_radio_test);

        mOkButton = (Button) findViewById(R.id.okButton);
        mTuneEditText = (EditText) findViewById(R.id.fmradioEditText);
        mOkButton.setOnClickListener(this);

        // Registered before FmReceiver is created; ACTION_HEADSET_PLUG is a sticky broadcast, so
        // the current headset state is delivered on registration and sets mHeadsetInserted.
        IntentFilter intent = new IntentFilter();
        intent.addAction("com.ti.fm.rx.intent.action.FM_ENABLED");
        intent.addAction("com.ti.fm.rx.intent.action.FM_DISABLED");
        intent.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(mReceiver, intent);

        // A failing constructor only shows a toast and calls finish(); onCreate keeps running, so
        // the warning dialog is still built.
        try {

            mFmReceiver = new FmReceiver(this, this);
            if (mFmReceiver == null) {
                finish();
            }
        } catch (Exception e) {
            Log.e(TAG, "Test is not implemented yet.");
            Toast.makeText(this, "Test is not implemented yet.", Toast.LENGTH_LONG).show();
            finish();
        }
        createWarningDialog();
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
        if (mFmReceiver != null) {
            mFmReceiver.close();
            mFmReceiver = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent ev) {
        Log.i(TAG, "onKeyDown");

        switch (keyCode) {
            // Back is consumed: with the radio on it only calls disable(), and the FM_DISABLED
            // broadcast later finishes the screen through message 2; with the radio off, the
            // screen finishes here.
            case KeyEvent.KEYCODE_BACK:

                disableKeyguardAfterOnPause();
                if (mFmReceiver != null && mFmReceiver.isEnabled()) {
                    mFmReceiver.disable();
                } else {
                    finish();
                }
                return true;
            default:
                return super.onKeyDown(keyCode, ev);
        }
    }

    private void startRadio() {
        if (mFmReceiver != null) {
            // mTuneEnabled becomes true only when the FM_ENABLED broadcast arrives after enable().
            mFmReceiver.create();
            mFmReceiver.enable();
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.ti.fm.rx.intent.action.FM_ENABLED")) {
                mTuneEnabled = true;
            }
            if (intent.getAction().equals("com.ti.fm.rx.intent.action.FM_DISABLED")) {
                mTuneEnabled = false;
                // Hands destruction to mHandler as message 2; the handler does not read the 0
                // object.
                mHandler.sendMessage(mHandler.obtainMessage(2, 0));

            }

            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {

                mHandsfreeIsPlugged = intent.getIntExtra("state", 0);

                // An unplug at any time calls setMuteMode(0) and shows the warning, whose OK then
                // leaves the test; plugging in only records the state and does not start the
                // radio.
                if (mHandsfreeIsPlugged == 0) {
                    mHeadsetInserted = false;
                    if (mFmReceiver != null) {
                        mFmReceiver.setMuteMode(0);
                    }
                    ShowWarningDialog(getResources().getString(
                            R.string.sm_fm_radio_handsfree_is_absent));
                } else {
                    mHeadsetInserted = true;
                }
            }
        }
    };

    @SuppressWarnings("deprecation")
    private void createWarningDialog() {
        View dlgView = LayoutInflater.from(this).inflate(R.layout.dialog_window, null);
        // The OK button reports to this activity's DialogInterface onClick, which leaves the test.
        mDlgWarning = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.warning))
                .setView(dlgView).setPositiveButton(
                        getResources().getString(R.string.sm_ok_txt), this)
                .create();
    }

    private void ShowWarningDialog(String text) {
        Log.w(TAG, text);
        // show() comes first because the dialog builds its views when first shown, and
        // findViewById would not find the text view before that; with cancel turned off, only OK
        // dismisses it.
        mDlgWarning.show();
        TextView dialog_message = (TextView) mDlgWarning.findViewById(R.id.text);
        dialog_message.setText(text);
        mDlgWarning.setCancelable(false);
    }

    // call back from the dialog
    public void onClick(DialogInterface dialog, int which) {

        // Same exit path as the back key: a running radio is disabled and FM_DISABLED finishes the
        // screen; otherwise it finishes now.
        if (dialog == mDlgWarning) {
            dialog.dismiss();
            if (mFmReceiver != null && mFmReceiver.isEnabled()) {
                mFmReceiver.disable();
            } else {
                finish();
            }
        }
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Starts true so a missing receiver is not logged as a failed destroy().
            boolean status = true;
            switch (msg.what) {
                case 2:
                    // Finishes even when destroy() reports failure or the service has gone.
                    if (mFmReceiver != null) {
                        status = mFmReceiver.destroy();
                    }
                    if (!status) {
                        Log.e(TAG, "Unable to destroy()");
                    }
                    finish();
                    break;
            }
        }
    };
}
