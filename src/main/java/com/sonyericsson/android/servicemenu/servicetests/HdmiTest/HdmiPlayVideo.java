/*
 * Fills the activity with a VideoView built in code, points it at the app's raw test video and
 * starts playback during onCreate.
 */
package com.sonyericsson.android.servicemenu.servicetests.HdmiTest;

import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import com.sonyericsson.android.servicemenu.R;
import com.sonyericsson.android.servicemenu.servicetests.ServiceTestsBase;

/**
 * Plays the test video on screen, so that it goes out over HDMI.
 */
public class HdmiPlayVideo extends ServiceTestsBase {

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        // The android.resource URI names the raw resource by its integer id, placed after the
        // package name.
        videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/"
                + R.raw.test_video));
        videoView.start();
    }
}
