/*
 * Main HDMI test menu: on creation it starts the control service, binds to it and wires four
 * buttons. Three buttons open the play-video, status and EDID screens, and the fourth shuts HDMI
 * down. When the binding connects, doHdmiOperation asks the service to begin turning on and then
 * sets the output resolution from the value stored by HdmiSettingsMenu. The binding lasts for the
 * whole activity, not just from onStart to onStop.
 */
package com.sonyericsson.android.servicemenu.servicetests.HdmiTest;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.sonyericsson.android.servicemenu.R;

public class HdmiOperationMenu extends HdmiTestsBase{


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.hdmi_operation_menu);

        startHdmiService();
        bindHdmiService();

        findViewById(R.id.hdmi_play_video_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        startActivity(new Intent(HdmiOperationMenu.this, HdmiPlayVideo.class));
                    }
                });

        findViewById(R.id.hdmi_get_status_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                startActivity(new Intent(HdmiOperationMenu.this, HdmiGetStatus.class));
            }
        });

        findViewById(R.id.hdmi_read_edid_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                startActivity(new Intent(HdmiOperationMenu.this, HdmiReadEdid.class));
            }
        });

        findViewById(R.id.hdmi_turn_off_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Unbinds before stopping so the listener is removed while the service is still
                // reachable; the later unbind in onDestroy then does nothing, because the base
                // class has cleared its bind flag.
                unbindHdmiService();
                stopHdmiService();
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Back leaves without the turn-off button, so the binding ends with the screen.
        unbindHdmiService();
        super.onDestroy();
    }

    private void setVideoOutputResolution() {
        SharedPreferences sharedResolution = getSharedPreferences(
                "VideoResolutionPrefsFile",
                Context.MODE_PRIVATE);
        // HdmiSettingsMenu writes 0, 3 or 4 under this same file and key; the 0 default means a
        // device that never saved a choice takes the auto path.
        int videoResolution = sharedResolution.getInt("videoresolution", 0);

        // Auto: try 720p first, fall back to 480p if not supported
        if (videoResolution == 0) {
            // setVideoResolution returns SETAVOUTPUTPARAM_NO_ERROR when the remote call throws, so
            // only a real reply of 2 leads to the retry with 3.
            if (setVideoResolution(4) == SETAVOUTPUTPARAM_NOSUPPORT_ERROR) {
                setVideoResolution(3);
            }
        } else {
            setVideoResolution(videoResolution);
        }
    }

    @Override
    protected void doHdmiOperation() {
        turnOnStart();

        setVideoOutputResolution();
    }

    /**
     * Turn-on and disconnect callbacks need no screen update on this menu, so the hook is empty.
     */
    @Override
    protected void updateHdmiStatus() {

    }
}
