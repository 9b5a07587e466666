/*
 * Robolectric tests of the camera object under CameraView: which camera a facing and index open,
 * release after a failed opening, display orientation, size-then-frame callbacks with buffer
 * reuse, pictures outside preview, and FpsTracker's count. Private state is read by reflection so
 * shadows can inspect the real Camera.
 */
package fun.calrania.android.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.Surface;

import fun.calrania.android.camera.model.Size2;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class CameraImplTest {

    /**
     * JUnit makes a new test instance per test, so each test starts from its own CameraView.
     */
    private final CameraApi camera = new CameraView(RuntimeEnvironment.getApplication()).camera;

    /**
     * Filled by the listener in call order, so a test can check that the size arrives before
     * frames.
     */
    private final List<String> events = new ArrayList<>();

    private final PreviewListener listener = new PreviewListener() {
        @Override
        public void onError(CameraException cameraException) {
        }

        @Override
        public void onFrame(byte[] data, int width, int height) {
            events.add("frame " + width + "x" + height);
        }

        @Override
        public void onPreviewSize(int width, int height) {
            events.add("size " + width + "x" + height);
        }
    };

    /**
     * Releases whatever is open so repeated calls in one test start clean, then returns the id
     * Robolectric last saw opened.
     */
    private int open(int facing, int index, int rotation) throws CameraException {
        camera.release();
        camera.setCameraFacing(facing);
        camera.setDisplayRotation(rotation);
        camera.openCamera(index, listener);
        return ShadowCamera.getLastOpenedCameraId();
    }

    /**
     * Reads CameraImpl's private camera field, so camera must be a CameraImpl; the returned object
     * is what shadowOf inspects.
     */
    private Camera opened() throws ReflectiveOperationException {
        Field field = CameraImpl.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(camera);
    }

    @Test
    public void cameraIsChosenByFacingAndIndexAmongThatFacing() throws CameraException {
        // Camera 2 is a second back camera, so the index counts within a facing: back 0 opens id
        // 0, back 1 opens id 2, front 0 opens id 1, and front 1 finds none.
        Camera.CameraInfo second = new Camera.CameraInfo();
        second.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(2, second);
        assertEquals(0, open(Camera.CameraInfo.CAMERA_FACING_BACK, 0, Surface.ROTATION_0));
        assertEquals(2, open(Camera.CameraInfo.CAMERA_FACING_BACK, 1, Surface.ROTATION_0));
        assertEquals(1, open(Camera.CameraInfo.CAMERA_FACING_FRONT, 0, Surface.ROTATION_0));
        try {
            open(Camera.CameraInfo.CAMERA_FACING_FRONT, 1, Surface.ROTATION_0);
            throw new AssertionError("there is one front camera");
        } catch (CameraException e) {
            assertEquals("No camera facing 1 was found.", e.getMessage());
        }
    }

    @Test
    public void aFailedOpeningReleasesTheCamera() {
        List<Camera> held = new ArrayList<>();
        // A selector returning null fails the opening; it also records the Camera open at that
        // moment, which the failure must release.
        camera.setPreviewSizeSelector(sizes -> {
            try {
                held.add(opened());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return null;
        });
        try {
            open(Camera.CameraInfo.CAMERA_FACING_BACK, 0, Surface.ROTATION_0);
            throw new AssertionError("no preview size was selected");
        } catch (CameraException e) {
            assertEquals("No suitable camera preview size", e.getMessage());
        }
        assertTrue(shadowOf(held.get(0)).isReleased());
    }

    @Test
    public void displayOrientationTurnsBackAndFrontCamerasOppositeWays() throws Exception {
        // Columns are facing, display rotation and expected orientation; back results follow (90 -
        // degrees + 360) % 360, so ROTATION_270 gives 180, and front ones (360 - (270 + degrees) %
        // 360) % 360, so ROTATION_180 gives 270.
        int[][] cases = {
                {Camera.CameraInfo.CAMERA_FACING_BACK, Surface.ROTATION_0, 90},
                {Camera.CameraInfo.CAMERA_FACING_BACK, Surface.ROTATION_270, 180},
                {Camera.CameraInfo.CAMERA_FACING_FRONT, Surface.ROTATION_90, 0},
                {Camera.CameraInfo.CAMERA_FACING_FRONT, Surface.ROTATION_180, 270},
        };
        for (int[] c : cases) {
            open(c[0], 0, c[1]);
            assertEquals(c[2], shadowOf(opened()).getDisplayOrientation());
        }
    }

    @Test
    public void openingHandsOnTheSizeThenEveryFrameAndReturnsTheBuffer() throws Exception {
        // Set before opening, so the rate is among the parameters the opening applies.
        camera.setFps(15);
        open(Camera.CameraInfo.CAMERA_FACING_BACK, 0, Surface.ROTATION_0);
        assertEquals(15, opened().getParameters().getPreviewFrameRate());
        // An NV21 frame holds width times height times 1.5 bytes: 640 * 480 * 3 / 2 = 460800.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        shadowOf(opened()).invokePreviewCallback(frame);
        assertEquals(List.of("size 640x480", "frame 640x480"), events);
        // assertEquals on arrays compares identity, so the delivered array itself must be queued
        // again; index 0 holds a buffer queued before it.
        assertEquals(frame, shadowOf(opened()).getAddedCallbackBuffers().get(1));
    }

    @Test
    public void pictureIsRefusedOutsideThePreview() throws Exception {
        List<String> results = new ArrayList<>();
        PictureCallback callback = new PictureCallback() {
            @Override
            public void onError(CameraException cameraException) {
                results.add(cameraException.getMessage());
            }

            @Override
            public void onPicture(byte[] data, int width, int height) {
                results.add("picture " + width + "x" + height);
                // Released before the capture ends: the camera stays released.
                camera.release();
            }
        };
        // Refused: nothing is open yet, so the camera is not in preview.
        camera.takePicture(callback);
        open(Camera.CameraInfo.CAMERA_FACING_BACK, 0, Surface.ROTATION_0);
        camera.takePicture(callback);
        // The capture before this one released the camera, so this call is refused too.
        camera.takePicture(callback);
        assertEquals(List.of("Camera state is not in preview.", "picture 800x600",
                "Camera state is not in preview."), results);
    }

    @Test
    public void fpsCountsTheFramesOfTheLastSecondUpTo45() {
        List<Integer> rates = new ArrayList<>();
        FpsTracker tracker = new FpsTracker() {
            @Override
            protected void onFrameWithFps(byte[] data, int width, int height, int fps) {
                rates.add(fps);
            }

            @Override
            public void onError(CameraException cameraException) {
            }

            @Override
            public void onPreviewSize(int width, int height) {
            }
        };
        // Frames at 0, 400 and 800 ms see 1, 2 and 3 frames within the last second.
        for (int i = 0; i < 3; i++) {
            tracker.onFrame(null, 0, 0);
            ShadowSystemClock.advanceBy(Duration.ofMillis(400));
        }
        assertEquals(List.of(1, 2, 3), rates);
        // At 1200 ms the frame at 0 is over a second old, leaving 400, 800 and 1200: still 3.
        tracker.onFrame(null, 0, 0);
        assertEquals(3, (int) rates.get(3));
        // Fifty frames at one instant would make 53 in the window, but the reported rate stops at
        // 45.
        for (int i = 0; i < 50; i++) {
            tracker.onFrame(null, 0, 0);
        }
        assertEquals(45, (int) rates.get(rates.size() - 1));
    }
}
