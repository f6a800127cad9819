/*
 * Reads the flip counter through MiscTaInfo and shows it on a simple message layout. The shared
 * sMiscTaInfo is fetched in onCreate with mHandler. If it is not yet connected, onResume calls
 * Init and the handler's message 1 later triggers DisplayData; otherwise the data is shown at
 * once. The connection is closed in onDestroy.
 */
package com.sonyericsson.android.servicemenu.servicetests;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import com.sonyericsson.android.servicemenu.R;
import com.sonyericsson.android.servicemenu.servicetests.utility.MiscTaInfo;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FlipCounterTest extends ServiceTestsBase {
    private static final String TAG = "FlipCounterTest";
    /**
     * Static, so one MiscTaInfo reference is shared by every instance of this screen.
     */
    private static MiscTaInfo sMiscTaInfo = null;

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        setContentView(R.layout.simple_msg);
        sMiscTaInfo = MiscTaInfo.GetInstance(this, mHandler);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected final void onResume() {
        if (sMiscTaInfo.IsConnected()) {
            DisplayData();
        } else {
            sMiscTaInfo.Init(this, mHandler);
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        sMiscTaInfo.Close();
        super.onDestroy();
    }

    /**
     * Writes to the simple_text view, not to the window title.
     */
    private void setTitle(final String text) {
        TextView simpleTextView = (TextView) findViewById(R.id.simple_text);
        simpleTextView.setText(text);
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                // TA service connected
                case 1:
                    DisplayData();
                    break;
                default:
                    break;
            }
        }
    };

    private void DisplayData() {
        String title;
        if (sMiscTaInfo != null) {
            byte[] dataArray;
            try {
                // flip counter unit
                dataArray = sMiscTaInfo.readUnit(10200);
            } catch (MiscTaInfo.MiscTAServiceIsNotConnected e1) {
                // Not connected: a new connection is started and the method returns; the handler's
                // message 1 calls DisplayData again once connected.
                sMiscTaInfo.Init(this, mHandler);
                return;
            }

            if (dataArray != null) {
                ByteBuffer bb = ByteBuffer.wrap(dataArray);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                try {
                    // getInt consumes four bytes, low byte first, and is signed, e.g. {0x2A,0,0,0}
                    // gives 42 and {0xFF,0xFF,0xFF,0xFF} gives -1; bytes after the fourth are
                    // ignored, and fewer than four throw BufferUnderflowException.
                    long countData = bb.getInt();
                    title = getResources().getString(R.string.sm_flip_counter_txt) + " : "
                            + countData;
                } catch (BufferUnderflowException e) {
                    title = getResources().getString(R.string.sm_flip_counter_error);
                    Log.e(TAG, "Converting error:" + e);
                }
            } else {
                Log.e(TAG, "MiscTaInfo.readUnit() returned null!");
                title = getResources().getString(R.string.sm_flip_counter_error);
            }
            setTitle(title);
        } else {
            Log.e(TAG, "sMiscTaInfo is null!");
        }
    }
}
