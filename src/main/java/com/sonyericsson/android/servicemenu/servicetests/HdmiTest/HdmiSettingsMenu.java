/*
 * Lets the user choose the HDMI output resolution from auto, 480p or 720p radio buttons and stores
 * the choice as 0, 3 or 4 under "videoresolution" in the private "VideoResolutionPrefsFile".
 * HdmiOperationMenu reads that value when it sets the output. The group is first checked from the
 * stored value, then a listener writes each later change. The activity also binds to the control
 * service between onStart and onStop, though its HDMI hooks do nothing.
 */
package com.sonyericsson.android.servicemenu.servicetests.HdmiTest;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.RadioGroup;

import com.sonyericsson.android.servicemenu.R;

public class HdmiSettingsMenu extends HdmiTestsBase {

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.hdmi_settings_menu);

        RadioGroup videoResolutionGroup = (RadioGroup) findViewById(R.id.hdmi_resolution_radiogroup);

        SharedPreferences sharedResolution = getSharedPreferences(
                "VideoResolutionPrefsFile",
                Context.MODE_PRIVATE);
        int videoResolution = sharedResolution.getInt("videoresolution", 0);

        // Any stored value other than 4 or 3, including the default 0, shows as auto.
        if (videoResolution == 4) {
            videoResolutionGroup.check(R.id.hdmi_resolution_720p);
        } else if (videoResolution == 3) {
            videoResolutionGroup.check(R.id.hdmi_resolution_480p);
        } else {
            videoResolutionGroup.check(R.id.hdmi_resolution_auto);
        }

        // The listener is attached after the initial check, so restoring the saved choice does not
        // write it back.
        videoResolutionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                int hdmiVideoResolution;

                switch (checkedId) {
                case R.id.hdmi_resolution_auto:
                    hdmiVideoResolution = 0;
                    break;
                case R.id.hdmi_resolution_480p:
                    hdmiVideoResolution = 3;
                    break;
                case R.id.hdmi_resolution_720p:
                    hdmiVideoResolution = 4;
                    break;
                default:
                    hdmiVideoResolution = 0;
                    break;
                }
                SharedPreferences settings = getSharedPreferences(
                        "VideoResolutionPrefsFile",
                        Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("videoresolution",
                        hdmiVideoResolution);
                // commit writes synchronously, so the operation menu reads the new value the next
                // time it sets the resolution.
                editor.commit();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        bindHdmiService();
    }

    @Override
    protected void onStop() {
        unbindHdmiService();
        super.onStop();
    }


    @Override
    protected void doHdmiOperation() {
    }

    @Override
    protected void updateHdmiStatus() {
    }
}
