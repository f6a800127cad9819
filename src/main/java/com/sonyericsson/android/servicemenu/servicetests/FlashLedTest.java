/*
 * Lights the camera flash as a torch. A SurfaceView gives the camera a preview target, and its
 * callbacks drive the camera's life: it is opened when the surface is created, set to torch mode
 * and previewed when the surface changes, and released when the surface is destroyed. A text view
 * over the surface shows on, off or error text through setDisplayedText.
 */
package com.sonyericsson.android.servicemenu.servicetests;

import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sonyericsson.android.servicemenu.R;

import java.io.IOException;

public class FlashLedTest extends ServiceTestsBase implements
        SurfaceHolder.Callback {
    private Camera mCamera;

    private TextView mTextView;
    private SurfaceView mSurfaceView;

    private FrameLayout mFrameLayout;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFrameLayout = new FrameLayout(this);
        mTextView = new TextView(this);
        mSurfaceView = new SurfaceView(this);

        mTextView.setTextSize(20);
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setBackgroundColor(Color.BLACK);
        setDisplayedText(1);

        mFrameLayout.addView(mSurfaceView);
        // Added after the surface, so the text view is drawn on top of it in the FrameLayout.
        mFrameLayout.addView(mTextView);
        setContentView(mFrameLayout);

        mSurfaceView.setVisibility(android.view.View.VISIBLE);
        SurfaceHolder holder = mSurfaceView.getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    protected void onPause() {
        // Releases the camera on pause. If surfaceDestroyed already released it, stopCamera skips
        // the release because mCamera is null. Hiding the surface lets onResume create it anew.
        stopCamera();
        mSurfaceView.setVisibility(android.view.View.GONE);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mSurfaceView.setVisibility(android.view.View.VISIBLE);
    }

    public void surfaceCreated(final SurfaceHolder holder) {
        startCamera(holder);
    }

    public void surfaceDestroyed(final SurfaceHolder holder) {
        stopCamera();
    }

    public void surfaceChanged(final SurfaceHolder holder, final int format,
            final int w, final int h) {
        // Null here means startCamera failed to open or attach the camera, so the error text is
        // shown and no flash is lit.
        if (null == mCamera) {
            setDisplayedText(2);
        } else {
            Camera.Parameters params = mCamera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(params);
            mCamera.startPreview();
        }
    }

    /**
     * Code 0 shows the on text, 1 the off text and anything else the error text; runOnUiThread
     * lets camera and surface callbacks update the view from whichever thread they run on.
     */
    private void setDisplayedText(final int value) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (value == 0) {
                    mTextView.setText(R.string.sm_flash_led_on_txt);
                } else if (1 == value) {
                    mTextView.setText(R.string.sm_flash_led_off_txt);
                } else {
                    mTextView.setText(R.string.sm_flash_led_error_txt);
                }
            }
        });
    }

    /**
     * Opens the camera only if none is held, then attaches it to the holder. On either failure
     * stopCamera runs first and the error text is set after it, so the error replaces the off text
     * that stopCamera sets.
     */
    private void startCamera(final SurfaceHolder holder) {
        if (null == mCamera) {
            try {
                mCamera = Camera.open();
            } catch (RuntimeException e) {
                stopCamera();
                setDisplayedText(2);
                return;
            }
        }

        try {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException exception) {
            stopCamera();
            setDisplayedText(2);
            return;
        }
        setDisplayedText(0);
    }

    /**
     * Stops preview, releases the camera and clears mCamera so a later startCamera opens it again;
     * it shows the off text even when no camera was held.
     */
    private void stopCamera() {
        if (null != mCamera) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        setDisplayedText(1);
    }
}
