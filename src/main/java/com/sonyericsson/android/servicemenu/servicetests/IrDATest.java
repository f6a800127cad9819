/*
 * Hands off to an external IrDA sample activity, named by explicit class, and closes itself at
 * once. If that activity is not installed, a long toast says so.
 */
package com.sonyericsson.android.servicemenu.servicetests;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

/**
 * IrDATest class.
 */

public class IrDATest extends ServiceTestsBase {

    private Intent intent;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Prepare the intent; if the target app is missing,
        // a toast is shown in onResume()
        intent = new Intent();
        intent.setClassName("com.sonyericsson.android.irdasample",
            "com.sonyericsson.android.irdasample.IrDASampleMainActivity");
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(getApplicationContext(), "IrDA Test app doesn't exist",
                Toast.LENGTH_LONG).show();
        }
        // finish() runs whether or not the start succeeded, so this empty screen is never left
        // behind.
        finish();
    }
}
