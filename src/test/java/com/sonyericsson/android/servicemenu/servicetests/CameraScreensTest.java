/*
 * Checks the Camera, Secondary camera and Flash LED screens on top of a camera shadow. That shadow
 * only opens cameras a test has registered and answers takePicture with a JPEG the test supplies.
 * Helpers find views by type, play the SurfaceHolder callbacks a phone would send, and read the
 * screen's private mCamera field by reflection to reach its ShadowCamera. The order matters:
 * cameras are added before a screen opens, and a screen starts its preview only after
 * createSurface. Before that it shows "Camera not connected".
 */
package com.sonyericsson.android.servicemenu.servicetests;

import static com.sonyericsson.android.servicemenu.Screens.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.android.servicemenu.ServiceMenuStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The Config line makes PhoneCamera the Camera shadow for every test in this class, in place of
 * the default one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraScreensTest.PhoneCamera.class)
public class CameraScreensTest {

    /**
     * The phone's cameras: only those the test adds can be opened, and a picture is the JPEG
     * the test gives.
     */
    @Implements(Camera.class)
    public static class PhoneCamera extends ShadowCamera {
        /**
         * Starts as an empty array. Only the shutter test puts a real JPEG here, before it presses
         * the key.
         */
        static byte[] sPicture = new byte[0];

        /**
         * The Camera this shadow stands behind. It is handed back to the picture callback as its
         * second argument.
         */
        @RealObject
        private Camera mCamera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                Camera.PictureCallback jpeg) {
            // The shutter and raw callbacks are ignored. Only the jpeg callback is called, at once
            // and on the calling thread.
            jpeg.onPictureTaken(sPicture, mCamera);
        }

        @Implementation
        protected static Camera open() {
            // The no-argument open goes through open(0), so it gets the same check on the camera
            // count.
            return open(0);
        }

        @Implementation
        protected static Camera open(int id) {
            // An id at or above the number of cameras added with addCameraInfo fails like an
            // unreachable camera service. With no camera added, even id 0 throws, and the
            // no-camera test depends on that.
            if (id >= Camera.getNumberOfCameras()) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open(id);
        }
    }

    @Before
    public void wire() throws Exception {
        ServiceMenuStart.wire();
    }

    /**
     * Registers a camera with the given facing under its id. A test must call this before it opens
     * the screen that will use the camera.
     */
    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * Walks the tree depth first and puts each parent before its children, so get(0) returns the
     * first match in that order.
     */
    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    private static SurfaceView surfaceView(Activity activity) {
        // Takes the first SurfaceView under the decor view and throws if the screen has none.
        return views(activity.getWindow().getDecorView(), SurfaceView.class).get(0);
    }

    private static ShadowSurfaceView.FakeSurfaceHolder holder(Activity activity) {
        // The shadow's fake holder keeps the callbacks the screen added, which is why the helpers
        // below can call them.
        return ((ShadowSurfaceView) Shadow.extract(surfaceView(activity))).getFakeSurfaceHolder();
    }

    /** The phone creates the preview surface at this size. */
    private static void createSurface(Activity activity, int width, int height) {
        ShadowSurfaceView.FakeSurfaceHolder holder = holder(activity);
        // Loops over a copy, so a callback that adds or removes holder callbacks does not break
        // the iteration.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            // Sends created and then changed with format 0 and the given size, the same order a
            // real surface uses.
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, width, height);
        }
    }

    /** Like the phone, destroys the surface of a SurfaceView that is not shown. */
    private static boolean dropHiddenSurface(Activity activity) {
        // A visible view keeps its surface. The method returns false without calling any callback,
        // so a test can assert whether the surface went away.
        if (surfaceView(activity).getVisibility() == View.VISIBLE) {
            return false;
        }
        ShadowSurfaceView.FakeSurfaceHolder holder = holder(activity);
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceDestroyed(holder);
        }
        return true;
    }

    private static Camera camera(Activity activity) throws Exception {
        // getDeclaredField looks only at the screen's own class and not its superclasses, so it
        // throws if that class does not declare mCamera itself.
        Field field = activity.getClass().getDeclaredField("mCamera");
        field.setAccessible(true);
        return (Camera) field.get(activity);
    }

    private static String shownText(Activity activity) {
        // The first TextView under the content view is where these screens put their status text.
        return views(activity.findViewById(android.R.id.content), TextView.class).get(0)
                .getText().toString();
    }

    @Test
    public void cameraPreviewsTakesAPictureOnTheShutterKeyAndResumes() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        Activity screen = ServiceMenuStart.open("Camera").get();
        assertEquals("Camera not connected", shownText(screen));
        // The surface is what starts the preview. After this call the camera reports that it is
        // previewing.
        createSurface(screen, 320, 240);
        ShadowCamera camera = shadowOf(camera(screen));
        assertTrue(camera.isPreviewing());
        Camera.Size preview = camera(screen).getParameters().getPreviewSize();
        // The preview size the screen chose has to fit inside the bounds asserted here for a
        // 320×240 surface.
        assertTrue(preview.width <= 320 && preview.height <= 470);

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Builds a valid JPEG from a 32×24 bitmap, so the screen gets a real image and not
        // arbitrary bytes.
        Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        PhoneCamera.sPicture = jpeg.toByteArray();
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        // Runs the work the key handler posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(camera.hasRequestedAutoFocus());
        camera.invokeAutoFocusCallback(true, camera(screen));
        ImageView picture = views(screen.getWindow().getDecorView(), ImageView.class).get(0);
        assertEquals(View.VISIBLE, picture.getVisibility());
        // After 4 s the picture is hidden again and the camera goes back to previewing.
        idleFor(4000);
        assertEquals(View.INVISIBLE, picture.getVisibility());
        assertTrue(camera.isPreviewing());
    }

    @Test
    public void cameraWithAFixedFocusTakesThePictureOnATapWithoutAutoFocus() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        // Sets fixed focus on camera 0 and then releases it, so the screen can open the camera and
        // the test relies on it reading these same parameters.
        Camera phoneCamera = Camera.open(0);
        Camera.Parameters fixed = phoneCamera.getParameters();
        fixed.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
        phoneCamera.setParameters(fixed);
        phoneCamera.release();
        Activity screen = ServiceMenuStart.open("Camera").get();
        createSurface(screen, 320, 240);
        long now = SystemClock.uptimeMillis();
        // A tap at (5, 5) takes the picture when focus is fixed; no autofocus is asked for.
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(camera(screen)).hasRequestedAutoFocus());
        assertEquals(View.VISIBLE,
                views(screen.getWindow().getDecorView(), ImageView.class).get(0).getVisibility());
    }

    @Test
    public void cameraWithoutACameraShowsFailedToConnectAndNotConnected() throws Exception {
        // No camera is added, so PhoneCamera.open throws when the surface comes.
        Activity screen = ServiceMenuStart.open("Camera").get();
        createSurface(screen, 320, 240);
        // The failure shows both a toast and the "Camera not connected" text on the screen.
        assertEquals("Failed to connect to camera.", ShadowToast.getTextOfLatestToast());
        assertEquals("Camera not connected", shownText(screen));
    }

    @Test
    public void secondaryCameraOpensTheFrontCamera() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        Activity screen = ServiceMenuStart.open("Secondary camera").get();
        createSurface(screen, 320, 240);
        // The secondary screen opens camera id 1, the one registered as front facing.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera(screen)).isPreviewing());
    }

    @Test
    public void secondaryCameraIsNotSupportedWithOneCamera() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        Activity screen = ServiceMenuStart.open("Secondary camera").get();
        // With only one camera, the screen finishes during startup and shows a toast.
        assertTrue(screen.isFinishing());
        assertEquals("Not supported", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void flashLedTurnsTheTorchOnOrShowsTheError() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        Activity screen = ServiceMenuStart.open("Flash LED").get();
        createSurface(screen, 320, 240);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Flash LED on", shownText(screen));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH,
                camera(screen).getParameters().getFlashMode());
        assertTrue(shadowOf(camera(screen)).isPreviewing());

        // Clearing every camera makes the second Flash LED screen fail to open one, so it shows
        // the error text.
        ShadowCamera.clearCameraInfo();
        screen = ServiceMenuStart.open("Flash LED").get();
        createSurface(screen, 320, 240);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Flash LED error", shownText(screen));
    }

    @Test
    public void flashLedKeepsItsSurfaceSoTheTorchStaysOnAndComesBackOnResume() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        ActivityController<? extends Activity> controller = ServiceMenuStart.open("Flash LED");
        Activity screen = controller.get();
        createSurface(screen, 320, 240);
        // The result is not asserted here. The torch staying on afterwards shows that the shown
        // screen kept its surface.
        dropHiddenSurface(screen);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Flash LED on", shownText(screen));
        assertTrue(shadowOf(camera(screen)).isPreviewing());

        controller.pause();
        // After pause the SurfaceView is no longer visible, so its surface is destroyed, and
        // asserting true proves the drop happened.
        assertTrue(dropHiddenSurface(screen));
        controller.resume();
        // Resume alone is not enough: the new surface is what brings the torch back on.
        createSurface(screen, 320, 240);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Flash LED on", shownText(screen));
    }
}
