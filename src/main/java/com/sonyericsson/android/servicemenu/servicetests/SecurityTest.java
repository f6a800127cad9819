/*
 * Lists key-control verification results, one line per entry with its name, status and active
 * state. It fills three 16-slot arrays through JniMethod.getKeyCtrlVerify on every resume and
 * writes them into the certificate status view.
 */
package com.sonyericsson.android.servicemenu.servicetests;

import android.os.Bundle;
import android.widget.TextView;

import com.sonyericsson.android.servicemenu.R;

/**
 * Security Test class.
 */
public class SecurityTest extends ServiceTestsBase {
    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.security_test);
    }

    @Override
    protected final void onResume() {
        super.onResume();
        final String[] name = new String[16];
        final String[] status = new String[16];
        final String[] active = new String[16];
        int ret;
        // The return value is the number of filled entries; when it is zero or negative, the view
        // keeps its earlier text.
        ret = JniMethod.getKeyCtrlVerify(name, status, active);
        if (ret > 0 && null != name && null != status && null != active) {
            String resultStr = "";
            for (int i = 0; i < ret; i++) {
                // Each line is the name, a space, then the status and the active value, each
                // wrapped in the left and right parenthesis strings.
                resultStr += name[i] + " "
                        + getString(R.string.sm_left_parenthesis_txt)
                        + status[i]
                        + getString(R.string.sm_right_parenthesis_txt)
                        + getString(R.string.sm_left_parenthesis_txt)
                        + active[i]
                        + getString(R.string.sm_right_parenthesis_txt)
                        + "\n";
            }
            final TextView view = (TextView) findViewById(R.id.CertStatusView);
            view.setText(resultStr);
        }
    }
}
