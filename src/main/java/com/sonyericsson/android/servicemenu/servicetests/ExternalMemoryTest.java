/*
 * Shows the external storage state as text. onCreate maps Environment.getExternalStorageState() to
 * a status string, then a broadcast receiver rewrites that text on each media event. The receiver
 * is registered in onCreate and removed in onDestroy, so the text keeps updating while the screen
 * is paused. Any state not matched falls back to the removed text.
 */
package com.sonyericsson.android.servicemenu.servicetests;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.widget.TextView;

import com.sonyericsson.android.servicemenu.R;

public class ExternalMemoryTest extends ServiceTestsBase {

    private TextView mTextView;

    /**
     * Maps each media broadcast to the same strings onCreate uses; ACTION_MEDIA_REMOVED has no
     * branch of its own and reaches the final else, showing the same removed text as a bad
     * removal.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
         @Override
        public void onReceive(Context context, Intent intent) {
             if (intent.getAction().equals(Intent.ACTION_MEDIA_BAD_REMOVAL)) {
                   mTextView.setText(getString(R.string.sm_mem_st_removed_txt));
             } else if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                   mTextView.setText(getString(R.string.sm_mem_st_inserted_unmounted_txt));
             } else if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
                // The mounted broadcast carries a "read-only" boolean extra; when it is absent the
                // card counts as writable.
                boolean readOnly = intent.getBooleanExtra("read-only", false);
                if (readOnly) {
                   mTextView.setText(getString(R.string.sm_mem_st_readonly_txt));
                } else if (!readOnly) {
                    mTextView.setText(getString(R.string.sm_mem_st_inserted_mounted_txt));
                }
            } else if (intent.getAction().equals(Intent.ACTION_MEDIA_SHARED)) {
                mTextView.setText(getString(R.string.sm_mem_st_shared_txt));
            } else if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTABLE)) {
                mTextView.setText(getString(R.string.sm_mem_st_not_formatted_txt));
            } else {
                   mTextView.setText(getString(R.string.sm_mem_st_removed_txt));
             }
         }
    };

     @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.external_memory_test);

        mTextView = (TextView) findViewById(R.id.ExternalMemoryValue);

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_UNMOUNTED.equals(state)) {
             mTextView.setText(getString(R.string.sm_mem_st_inserted_unmounted_txt));
        } else if (Environment.MEDIA_MOUNTED.equals(state)) {
             mTextView.setText(getString(R.string.sm_mem_st_inserted_mounted_txt));
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mTextView.setText(getString(R.string.sm_mem_st_readonly_txt));
        } else if (Environment.MEDIA_SHARED.equals(state)) {
            mTextView.setText(getString(R.string.sm_mem_st_shared_txt));
        } else if (Environment.MEDIA_UNMOUNTABLE.equals(state)) {
            mTextView.setText(getString(R.string.sm_mem_st_not_formatted_txt));
        } else {
            mTextView.setText(getString(R.string.sm_mem_st_removed_txt));
        }

        IntentFilter intent = new IntentFilter(Intent.ACTION_MEDIA_REMOVED);
        intent.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        intent.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intent.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intent.addAction(Intent.ACTION_MEDIA_SHARED);
        intent.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
        // Media broadcasts carry the mount point as a file URI, and a filter with no data scheme
        // does not match intents that carry data, so without this none of these actions would
        // arrive.
        intent.addDataScheme("file");
        registerReceiver(mReceiver, intent);
    }

     @Override
    protected final void onDestroy() {
        // Unregistered here to pair with the registration in onCreate.
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }
}
