/*
 * Reports connector status each time the screen resumes. It asks ConnectorUtility whether a
 * connector exists and, if so, shows the camera, keypad and touch status strings it returns;
 * otherwise it shows a not-supported toast and closes.
 */
package com.sonyericsson.android.servicemenu.servicetests;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.sonyericsson.android.servicemenu.R;
import com.sonyericsson.android.servicemenu.servicetests.utility.ConnectorUtility;

public class ConnectorGroundTest extends ServiceTestsBase {

    /** Called when the activity is first created. */
    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connector_ground_test);
    }

    @Override
    protected final void onResume() {
        super.onResume();
        // Checked on every resume rather than once in onCreate, so the statuses are read again
        // whenever the screen returns to the front.
        if (!ConnectorUtility.SysFS_CheckConnectorExist()) {
            /* Device has no connector */
            Toast.makeText(getApplicationContext(),
                    getString(R.string.sm_error_not_supported_txt), Toast.LENGTH_LONG).show();
            finish();
        } else {
            /* Get camera connector status*/
            TextView result = (TextView) findViewById(R.id.connection_ground_camera_status_value);
            // Each status string comes straight from ConnectorUtility and is shown as is.
            result.setText(ConnectorUtility.SysFS_GetCameraStatus());

            /* Get keypad connector status*/
            result = (TextView) findViewById(R.id.connection_ground_keypad_status_value);
            result.setText(ConnectorUtility.SysFS_GetKeypadStatus());

            /* Get touch ground  connector status*/
            result = (TextView) findViewById(R.id.connection_ground_touch_status_value);
            result.setText(ConnectorUtility.SysFS_GetTouchStatus());
        }
    }
}
