/*
 * Tests the camera. It shows a live preview sized to fit the display, and on a key press or touch
 * it takes a picture, shows it for four seconds, then returns to the preview. The surface holder
 * callbacks drive the camera: surfaceCreated opens it and attaches the preview, surfaceChanged
 * chooses preview and picture sizes and starts the preview, and surfaceDestroyed and onPause
 * release it through stopCamera. mReadyToTakePicture lets one capture run at a time: it is cleared
 * when a capture starts and set again only when the preview restarts. onResume records the
 * backlight brightness and calls PowerUtility.acquire; onPause calls release and writes the
 * brightness back.
 */
package com.sonyericsson.android.servicemenu.servicetests;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sonyericsson.android.servicemenu.Log;
import com.sonyericsson.android.servicemenu.R;
import com.sonyericsson.android.servicemenu.servicetests.utility.BacklightUtility;
import com.sonyericsson.android.servicemenu.servicetests.utility.PowerUtility;

import java.io.IOException;

public class CameraTest extends ServiceTestsBase
        implements Camera.AutoFocusCallback, Camera.PictureCallback,
        SurfaceHolder.Callback {
    private static final String TAG = CameraTest.class.getSimpleName();

    private FrameLayout mRootContainer;
    private FrameLayout mSurfaceContainer;
    private TextView mTextView;
    private SurfaceView mSurfaceView;
    private ImageView mImageView;
    private Camera mCamera;
    /**
     * True only while the preview runs and no capture is in progress. While it is false, the key
     * and touch handlers ignore input.
     */
    private boolean mReadyToTakePicture = false;
    /**
     * Set in surfaceChanged from the focus mode: fixed and infinity modes skip the auto-focus step
     * before a capture.
     */
    private boolean mUseAutoFocus = false;
    private Handler mHandler = new Handler();
    /**
     * Brightness recorded on resume and restored on pause.
     */
    private int mOldBrightness = 255;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Three views are stacked in one FrameLayout, and whichever is brought to the front is
        // seen: the text for the not-connected state, the surface for the preview, or the image
        // for the captured picture.
        mRootContainer = new FrameLayout(this);
        mTextView = new TextView(this);
        mSurfaceContainer = new FrameLayout(this);
        mSurfaceView = new SurfaceView(this);
        mImageView = new ImageView(this);

        mTextView.setText(R.string.sm_camera_not_connected_txt);
        mTextView.setTextSize(20.f);
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setBackgroundColor(Color.BLACK);

        mSurfaceContainer.addView(mSurfaceView);

        mRootContainer.addView(mSurfaceContainer);
        mRootContainer.addView(mImageView);
        mRootContainer.addView(mTextView);
        mTextView.bringToFront();

        setContentView(mRootContainer);

        SurfaceHolder holder = mSurfaceView.getHolder();
        holder.addCallback(this);
        // The legacy Camera preview needs a push-buffer surface on older platform versions.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    protected void onPause() {
        stopCamera();
        PowerUtility.release();
        BacklightUtility.setBrightness(this, mOldBrightness);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mOldBrightness = BacklightUtility.getBrightness(this);
        PowerUtility.acquire(this, true, true);
        // stopCamera hides the surface. Making it visible again lets the holder create a new
        // surface, and surfaceCreated then reopens the camera.
        mSurfaceView.setVisibility(View.VISIBLE);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startCamera(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format,
            int surfaceWidth, int surfaceHeight) {

        // startCamera may have failed and left no camera open; in that case this only resets to
        // the not-connected state.
        if (mCamera == null) {
            Log.e(TAG, "surfaceChanged: camera was null");
            stopCamera();
            return;
        }

        if (surfaceWidth == 0 || surfaceHeight == 0) {
            Log.e(TAG, "surfaceChanged: invalid surface size");
            stopCamera();
            return;
        }

        Display display = getWindowManager().getDefaultDisplay();
        int displayWidth = display.getWidth();
        int displayHeight = display.getHeight();

        Camera.Parameters parameters = mCamera.getParameters();

        String focusMode = parameters.getFocusMode();
        if (Camera.Parameters.FOCUS_MODE_FIXED.equals(focusMode)
                || Camera.Parameters.FOCUS_MODE_INFINITY.equals(focusMode)) {
            mUseAutoFocus = false;
        } else {
            mUseAutoFocus = true;
        }

        int previewWidth = 0;
        int previewHeight = 0;
        // Keeps the supported size that fits inside the display and is at least as large in both
        // dimensions as the best size so far. Example: with an 800x480 display and sizes 640x480,
        // 720x480, 1280x720, the result is 720x480. A size that is wider but shorter than the
        // current best is skipped, so the list order can change the result.
        for (Camera.Size size :parameters.getSupportedPreviewSizes()) {
            if (size.width <= displayWidth && size.height <= displayHeight
                    && size.width >= previewWidth
                    && size.height >= previewHeight) {
                previewWidth = size.width;
                previewHeight = size.height;
             }
        }
        // When no supported size fits the display, the camera's current preview size is kept.
        if (previewWidth == 0 || previewHeight == 0) {
            Camera.Size size = parameters.getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;
        }

        // Picture size is chosen by the same rule as the preview size, with the same fallback.
        int pictureWidth = 0;
        int pictureHeight = 0;
        for (Camera.Size size : parameters.getSupportedPictureSizes()) {
            if (size.width <= displayWidth && size.height <= displayHeight
                    && size.width >= pictureWidth
                    && size.height >= pictureHeight) {
                pictureWidth = size.width;
                pictureHeight = size.height;
            }
        }
        if (pictureWidth == 0 || pictureHeight == 0) {
            Camera.Size size = parameters.getPictureSize();
            pictureWidth = size.width;
            pictureHeight = size.height;
        }

        parameters.setPreviewSize(previewWidth, previewHeight);
        parameters.setPictureSize(pictureWidth, pictureHeight);
        mCamera.setParameters(parameters);

        // When the preview fits the display but differs from the surface by more than 2 pixels in
        // either dimension, the container is padded to center it and the preview is not started
        // yet. Example: with an 800x480 display and surface and a 720x480 preview, hPad is 40 and
        // vPad is 0. The smaller surface brings another surfaceChanged call whose sizes now match,
        // and that call starts the preview.
        if ((previewWidth <= displayWidth && previewHeight <= displayHeight)
                && (Math.abs(previewWidth - surfaceWidth) > 2
                || Math.abs(previewHeight - surfaceHeight) > 2)) {

            int hPad = (displayWidth - previewWidth) / 2;
            int vPad = (displayHeight - previewHeight) / 2;
            mSurfaceContainer.setPadding(hPad, vPad, hPad, vPad);
        } else {
            mCamera.startPreview();
            mSurfaceContainer.bringToFront();
            mReadyToTakePicture = true;
        }
    }

    /**
     * Opens the camera only if none is open, then attaches it to the holder; the preview starts
     * later in surfaceChanged. On either failure it shows a toast and calls stopCamera, which
     * leaves mCamera null so surfaceChanged returns early.
     */
    private void startCamera(SurfaceHolder holder) {
        if (mCamera == null) {
            try {
                mCamera = Camera.open();
            } catch (RuntimeException e) {
                Log.e(TAG, "startCamera: exception while opening camera:"
                        + e.getMessage());
                Toast.makeText(this, "Failed to connect to camera.",
                        Toast.LENGTH_LONG).show();
                stopCamera();
                return;
            }
        }

        try {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.e(TAG, "startCamera: exception while setting preview display:"
                    + e.getMessage());
            Toast.makeText(this, "Failed to set preview display.",
                    Toast.LENGTH_LONG).show();
            stopCamera();
        }
    }

    /**
     * Also works when no camera is open: it still clears the ready flag, shows the not-connected
     * text and hides the surface.
     */
    private void stopCamera() {
        mReadyToTakePicture = false;
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        mTextView.setText(R.string.sm_camera_not_connected_txt);
        mTextView.bringToFront();
        mSurfaceView.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;

        // While no capture is allowed, every key is consumed here and none reaches the base class.
        if (!mReadyToTakePicture || mCamera == null) {
            return true;
        }

        switch(keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_BUTTON_R1:
                // The flag is cleared before posting so that a repeated press cannot queue a
                // second capture; the capture itself runs on a later turn of the handler.
                mReadyToTakePicture = false;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mUseAutoFocus) {
                            autoFocus();
                        } else {
                            takePicture();
                        }
                    }
                });
                break;

            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = true;

        if (!mReadyToTakePicture || mCamera == null) {
            return true;
        }

        // Only ACTION_DOWN starts a capture; other touch actions go to the base class.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mReadyToTakePicture = false;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mUseAutoFocus) {
                        autoFocus();
                    } else {
                        takePicture();
                    }
                }
            });
         } else {
             handled = super.onTouchEvent(ev);
         }
         return handled;
    }

    /**
     * If starting auto-focus throws, the picture is taken at once without focusing; otherwise
     * onAutoFocus continues the chain.
     */
    private void autoFocus() {
        try {
            mCamera.autoFocus(this);
        } catch (RuntimeException e) {
            Log.w(TAG, "autoFocus: exception while starting auto-focus, "
                    + " taking picture anyway (" + e.getMessage() + ")");
            Toast.makeText(this,
                    "Auto-focus failed to start, taking picture anyway.",
                    Toast.LENGTH_LONG).show();
            takePicture();
        }
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // A failed focus still goes on to the picture; only a missing camera stops the chain.
        if (!success) {
            Log.w(TAG, "onAutoFocus: auto-focus failed, taking picture anyway");
            Toast.makeText(this,
                    "Auto-focus failed, taking picture anyway.",
                    Toast.LENGTH_LONG).show();
        }

        if (mCamera != null) {
            takePicture();
        } else {
            Log.e(TAG, "onAutoFocus: camera was null");
            stopCamera();
        }
    }

    private void takePicture() {
        // The blank black text view is brought over the preview while the picture is taken.
        mTextView.setText("");
        mTextView.bringToFront();
        // Only the JPEG callback is given; shutter and raw are null, so onPictureTaken receives
        // the JPEG bytes.
        mCamera.takePicture(null, null, this);
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        final Bitmap bitmap;
        // A decoded picture stays on screen for 4000 ms. If decoding fails, the delay drops to 0
        // so the preview comes back at once.
        long delay = 4000;

        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap != null) {
            mImageView.setImageBitmap(bitmap);
            mImageView.setVisibility(View.VISIBLE);
            mImageView.bringToFront();
        } else {
            Log.e(TAG, "onPictureTaken: error decoding picture");
            Toast.makeText(this, "Error decoding picture.", Toast.LENGTH_LONG)
                    .show();
            delay = 0;
        }

        // After the delay, the preview restarts and captures are allowed again if the camera is
        // still open; otherwise the not-connected state is shown. The bitmap is recycled only
        // after the image view is hidden.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mCamera != null) {
                    mCamera.startPreview();
                    mSurfaceContainer.bringToFront();
                    mReadyToTakePicture = true;
                } else {
                    Log.e(TAG, "onPictureTaken: camera was null");
                    stopCamera();
                }
                mImageView.setVisibility(View.INVISIBLE);
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }, delay);
    }
}
