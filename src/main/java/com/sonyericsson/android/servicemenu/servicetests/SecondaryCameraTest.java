/*
 * Shows a full-screen live preview from a front-facing camera as a service test, and closes at
 * once on devices that report exactly one camera. The activity drives the camera through the
 * surface callbacks. surfaceCreated opens the camera and binds it to the holder. surfaceChanged
 * picks a preview size and either pads the container or starts the preview. surfaceDestroyed stops
 * and releases the camera. onPause and onResume hide and show the SurfaceView, which destroys and
 * recreates its surface, so the camera is opened only while the activity is in the foreground.
 */
package com.sonyericsson.android.servicemenu.servicetests;

import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.sonyericsson.android.servicemenu.Log;
import com.sonyericsson.android.servicemenu.R;

import java.util.Iterator;
import java.util.List;

/**
 * Secondary camera test class.
 */
public class SecondaryCameraTest extends ServiceTestsBase implements
		SurfaceHolder.Callback {
	/**
	 * Opened in surfaceCreated and set back to null whenever opening fails or the surface is
	 * destroyed; surfaceChanged checks it for null before using it.
	 */
	private Camera mCamera;
	private SurfaceHolder mHolder;
	/**
	 * Index passed to Camera.open; stays 0 when no camera reports front facing.
	 */
	private int mCameraId = 0;
	private int cameraCount = 0; 
	private SurfaceView mSurfaceView;
	private FrameLayout mSurfaceContainer;
	
	private boolean mIsBacklightOn = true;
	
	private final int CAMERA_FACING_BACK = 0;
	/**
	 * Compared against CameraInfo.facing, where 1 marks a front-facing camera.
	 */
	private final int CAMERA_FACING_FRONT =1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The count is kept for the facing scan in surfaceCreated.
		cameraCount = Camera.getNumberOfCameras();
		if (cameraCount == 1) {
			Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.sm_error_not_supported_txt), Toast.LENGTH_SHORT);
			toast.show();
			// finish() does not return early, so the rest of onCreate still builds the view before
			// the activity closes.
			finish();
		}// end of if(cameraCount ==1)

		mSurfaceContainer = new FrameLayout(this);
        mSurfaceView = new SurfaceView(this);
        mSurfaceContainer.addView(mSurfaceView);
        setContentView(mSurfaceContainer);
		
        mHolder = mSurfaceView.getHolder();
        if (!mIsBacklightOn) {
            mHolder.setKeepScreenOn(false);
        }// end of if (!mIsBacklightOn)
        
        mHolder.addCallback(this);
        // Push buffers let the camera write preview frames straight into this surface.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	@Override
	protected void onPause() {
		// Hiding the SurfaceView destroys its surface, which runs surfaceDestroyed and frees the
		// camera before the activity is paused.
		mSurfaceView.setVisibility(View.INVISIBLE);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume(); 
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Making the view visible again recreates the surface, so surfaceCreated reopens the
        // camera.
        mSurfaceView.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	    Camera.CameraInfo info = new Camera.CameraInfo();
	    // Every camera is checked, so the last front-facing index wins.
	    for(int camIdx = 0; camIdx < cameraCount; camIdx++) {
	    	Camera.getCameraInfo( camIdx, info );
	    	if(info.facing == CAMERA_FACING_FRONT ) {
	    		mCameraId = camIdx;
	    	}// end of if(info.facing == CAMERA_FACING_FRONT )
	    }// end of for(int camIdx = 0; camIdx < cameraCount; camIdx++)
	    
		try {
			mCamera = Camera.open(mCameraId);
			mCamera.setPreviewDisplay(holder);		
		} catch (Exception e) {
		    // Releasing here covers the case where open succeeded but setPreviewDisplay threw, so
		    // the camera is not left held.
		    if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }// end of if(mCamera != null)
		    Log.e("SecondaryCameraTest", "Exception when trying to open the camera" + e);
		}// end of try
	}// end of surfaceCreated

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		try {
		    if(mCamera != null) {
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
		    }// end of if(mCamera != null)
		} catch (Exception e) {
		    Log.e("SecondaryCameraTest", "Exception when trying to destroy the surface" + e);
		}// end of try
	}// end of surfaceDestroyed

	@SuppressWarnings("deprecation")
    @Override
	public void surfaceChanged(SurfaceHolder holder, int format, int surfaceWidth, int surfaceHeight) {
		if (null != mCamera) {
			Display display = getWindowManager().getDefaultDisplay();
			int displayWidth = display.getWidth();
			int displayHeight = display.getHeight();
			Log.v("SecondaryCameraTest", "Display displayWidth = " + displayWidth + " displayHeight = "	+ displayHeight);
			Camera.Parameters camParams = mCamera.getParameters();
			List<Camera.Size> sizes = camParams.getSupportedPreviewSizes();
			int previewWidth = 0;
			int previewHeight = 0;
			Iterator<Camera.Size> iterator = sizes.iterator();
			while (iterator.hasNext()) {
				Camera.Size size = iterator.next();
				// Keeps a size only if it fits the display and is at least as large in both
				// dimensions as the current pick, so the result can depend on list order. For
				// example, on an 800x480 display, the sizes 640x480, 720x480 and 1280x720 yield
				// 720x480. If 720x400 came before 640x480, 720x400 would stay chosen.
				if (size.width <= displayWidth && size.height <= displayHeight
						&& size.width >= previewWidth
						&& size.height >= previewHeight) {
					previewWidth = size.width;
					previewHeight = size.height;
				}// end of if (size.width <= displayWidth && size.height <=
								// displayHeight && size.width >= previewWidth && size.height >= previewHeight)
			}// end of while (iterator.hasNext())
			// When no supported size fits the display, the camera's current preview size is used
			// instead.
			if (0 == previewWidth || 0 == previewHeight) {
				Camera.Size size = camParams.getPreviewSize();
				previewWidth = size.width;
				previewHeight = size.height;
			}// end of if( 0 == previewWidth || 0 == previewHeight )
			Log.v("SecondaryCameraTest", "Caculated previewWith = "	+ previewWidth + " previewHeight = " + previewHeight);
			camParams.setPreviewSize(previewWidth, previewHeight);
			
            try {
                mCamera.setParameters(camParams);
            } catch (Exception e) {
                Log.e("SecondaryCameraTest", "Exception when trying to change the surface" + e);
            }
            
			// When the preview fits but the surface differs by more than 2 px, the container is
			// padded to centre a surface of the preview's size. For example, with an 800x480
			// display, a 720x480 preview and an 800x480 surface, hPad is 40 and vPad is 0. The
			// smaller surface then brings another surfaceChanged call, which falls into the else
			// branch and starts the preview.
			if ( (previewWidth <= displayWidth) && (previewHeight <= displayHeight)
					&& (Math.abs(previewWidth - surfaceWidth) > 2 || Math
					.abs(previewHeight - surfaceHeight) > 2)) {
				int hPad = (displayWidth - previewWidth) / 2;
				int vPad = (displayHeight - previewHeight) / 2;
				Log.i("SecondaryCameraTest", "Try to Pad, hPad = " + hPad
						+ " vPad = " + vPad);
				mSurfaceContainer.setPadding(hPad, vPad, hPad, vPad);
			} else {
				mCamera.startPreview();
				mSurfaceContainer.bringToFront();
			}// end of if (previewWidth <= displayWidth && previewHeight <=
						// displayHeight&& (Math.abs(previewWidth - surfaceWidth) > 2 ...)
		} else {
			Log.e("SecondaryCameraTest", "surfaceChanged() mCamera is null!");
		}// end of if(null != mCamera)
	}// end of surfaceChanged
	
	 @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        boolean ret = true;
	        // The centre, camera and R1 keys are consumed here without reaching ServiceTestsBase;
	        // every other key goes to the base handling.
	        switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_CAMERA:
				case KeyEvent.KEYCODE_BUTTON_R1:
					ret = true;
					break;
	
				default:
					ret = super.onKeyDown(keyCode, event);
	        }// end of switch (keyCode)
	        return ret;
	    }// end of onKeyDown(int keyCode, KeyEvent event)
}
