package fun.calrania.android.plato.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AppComponentFactory;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.gson.Gson;

import fun.calrania.android.camera.CameraView;
import fun.calrania.android.plato.core.message.MessageBus;
import fun.calrania.android.plato.core.message.model.Message;
import fun.calrania.android.util.PrefsCache;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;


import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

/**
 * The device's part, for the start example and the tests: cameras, sensor, signing certificate,
 * ANDROID_ID, the launcher, the permission dialog, the compositor and System.exit.
 * robolectric.properties installs its shadows for every run.
 */
final class Host {

    static final String PACKAGE = "fun.calrania.android.plato.core";

    static final String ANDROID_ID = "a1b2c3d4e5f60718";

    static final byte[] CERTIFICATE = {0x30, (byte) 0x82, 0x01, 0x0a, 0x02, 0x01, 0x01};

    /**
     * The cameras' still pictures are real JPEGs of one colour; the open camera is kept for frames.
     */
    @Implements(Camera.class)
    public static final class JpegCamera extends ShadowCamera {

        static Camera opened;

        @RealObject
        private Camera realCamera;

        private int displayOrientation;

        @Implementation
        protected static Camera open(int cameraId) {
            opened = ShadowCamera.open(cameraId);
            return opened;
        }

        /**
         * A camera's sensor orientation stays as it is; ShadowCamera would overwrite it.
         */
        @Implementation
        @Override
        protected void setDisplayOrientation(int degrees) {
            displayOrientation = degrees;
        }

        @Override
        public int getDisplayOrientation() {
            return displayOrientation;
        }

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpeg) {
            Camera.Size size = realCamera.getParameters().getPictureSize();
            MatOfByte bytes = new MatOfByte();
            Imgcodecs.imencode(".jpg", new Mat(size.height, size.width, CvType.CV_8UC3,
                    new Scalar(40, 160, 220)), bytes);
            jpeg.onPictureTaken(bytes.toArray(), realCamera);
        }
    }

    /**
     * Thrown in place of System.exit while the trap is set.
     */
    static final class Exit extends SecurityException {
        final int status;

        Exit(int status) {
            super("exit " + status);
            this.status = status;
        }
    }

    /**
     * The device that the app is installed on: two cameras, an accelerometer, a signing
     * certificate on the app's package and an ANDROID_ID, all in place before App is made.
     */
    @Implements(AppComponentFactory.class)
    public static final class Device {

        @Implementation
        protected Application instantiateApplication(ClassLoader loader, String className)
                throws ReflectiveOperationException {
            Context system = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getSystemContext();
            shadowOf(system.getPackageManager()).getInternalMutablePackageInfo(PACKAGE)
                    .signatures = new Signature[]{new Signature(CERTIFICATE)};
            Settings.Secure.putString(system.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
            addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
            addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
            shadowOf(system.getSystemService(SensorManager.class))
                    .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
            // A new process: Robolectric keeps the app's own static state from test to test.
            MessageBus.getInstance().listeners.clear();
            JpegCamera.opened = null;
            Field prefsCaches = PrefsCache.class.getDeclaredField("instances");
            prefsCaches.setAccessible(true);
            ((Map<?, ?>) prefsCaches.get(null)).clear();
            return (Application) loader.loadClass(className).getDeclaredConstructor().newInstance();
        }
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * Starts the app from its launcher intent and returns the activity that the splash opens after
     * its delay, with its camera surface available.
     */
    static ActivityController<Activity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<Activity> splash = start(launcher);
        idle(1000);
        splash.pause();
        ActivityController<Activity> main = start(shadowOf(splash.get()).getNextStartedActivity());
        splash.stop().destroy();
        CameraView view = ((MainActivity) main.get()).cameraController;
        view.setSurfaceTexture(new SurfaceTexture(0));
        return main;
    }

    @SuppressWarnings("unchecked")
    static ActivityController<Activity> start(Intent intent) {
        try {
            Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The user answers the pending permission request; the activity pauses around the dialog.
     */
    static void answer(ActivityController<Activity> main, boolean grant) {
        ShadowActivity.IntentForResult dialog = shadowOf(main.get()).getNextStartedActivityForResult();
        if (dialog == null) {
            System.out.println("no permission request pending");
            return;
        }
        String[] permissions = dialog.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[permissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        main.pause();
        if (grant) {
            shadowOf(main.get().getApplication()).grantPermissions(permissions);
        }
        shadowOf(main.get()).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        main.resume();
    }

    /**
     * The open camera delivers count grey NV21 frames of its preview size at its frame rate.
     */
    static void frames(int count) {
        Camera camera = JpegCamera.opened;
        if (camera == null || shadowOf(camera).isReleased()) {
            System.out.println("no camera open");
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = parameters.getPreviewSize();
        for (int i = 0; i < count; i++) {
            byte[] frame = new byte[size.width * size.height * 3 / 2];
            Arrays.fill(frame, (byte) 128);
            shadowOf(camera).invokePreviewCallback(frame);
            idle(1000 / parameters.getPreviewFrameRate());
        }
    }

    /**
     * An accelerometer reading that OrientationEventListener turns into the given degrees.
     */
    static void rotate(int degrees) {
        double angle = Math.toRadians(90 - degrees);
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{(float) -Math.cos(angle) * 9.8f, (float) Math.sin(angle) * 9.8f, 0})
                .setTimestamp(1).build());
    }

    /**
     * Unity sends a message; the main looper runs what it posted.
     */
    static void send(String schema, String payload) {
        MessageBus.receive(schema, payload);
        idle(0);
    }

    /**
     * The messages that reached Unity so far, oldest first.
     */
    static List<Message> sent() {
        List<Message> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(new Gson().fromJson(item.msg.substring(item.msg.indexOf(' ') + 1), Message.class));
        }
        return messages;
    }

    /**
     * The payloads that reached Unity under the schema, oldest first.
     */
    static List<String> sent(String schema) {
        List<String> payloads = new ArrayList<>();
        for (Message message : sent()) {
            if (message.schema.equals(schema)) {
                payloads.add(message.message);
            }
        }
        return payloads;
    }

    /**
     * The native SDK stand-in's reports, oldest first.
     */
    static List<String> sdk() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDK")) {
            lines.add(item.msg);
        }
        return lines;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Turns System.exit into an Exit exception until releaseExit. Left uninstrumented, as
     * Robolectric's hooks would call back into it.
     */
    @DoNotInstrument
    @SuppressWarnings("removal")
    static final class ExitTrap extends SecurityManager {
        @Override
        public void checkPermission(java.security.Permission permission) {
        }

        @Override
        public void checkExit(int status) {
            throw new Exit(status);
        }
    }

    @SuppressWarnings("removal")
    static void trapExit() {
        System.setSecurityManager(new ExitTrap());
    }

    @SuppressWarnings("removal")
    static void releaseExit() {
        System.setSecurityManager(null);
    }
}
