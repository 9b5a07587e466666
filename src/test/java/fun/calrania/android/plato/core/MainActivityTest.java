/*
 * Each test gets its own main screen, launched through Host with the splash already handed over,
 * and drives it as Unity and the device would: Host.send delivers a message and runs the main
 * looper, Host.answer plays the permission dialog, and Host.rotate feeds an accelerometer reading.
 * The checks read back the camera view's layout, the requested window orientation, the state of
 * the camera Host last opened, and what was logged under the "Unity" and "SDK" tags.
 */
package fun.calrania.android.plato.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import fun.calrania.android.plato.core.message.MessageBus;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit makes a new instance for each test method, so this initialiser launches a fresh app
     * for every test, and both fields below depend on it.
     */
    private final ActivityController<Activity> controller = Host.launch();

    private final MainActivity main = (MainActivity) controller.get();

    /**
     * Width, height, margins and gravity of the camera view all come from these params.
     */
    private FrameLayout.LayoutParams preview() {
        return (FrameLayout.LayoutParams) main.cameraController.getLayoutParams();
    }

    /**
     * The request message makes the screen ask for the permission; answer then grants it and
     * delivers the result while pausing and resuming the activity, after which the camera is open
     * and previewing.
     */
    private void grantCamera() {
        Host.send("permission/grant/request", "");
        Host.answer(controller, true);
    }

    @Test
    public void mainScreenHoldsThePlayerTheCameraViewAndTheSplash() {
        ViewGroup content = main.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        assertSame(main.cameraController, content.getChildAt(1));
        // A hidden preview is a 1x1 view at the end edge rather than a removed one.
        assertEquals(List.of(1, 1, Gravity.END), List.of(preview().width, preview().height, preview().gravity));
        View splash = ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertNotNull(splash.getBackground());
        // 470 is the full height of the default test screen (320x470), so the splash covers it top
        // to bottom.
        assertEquals(470, splash.getLayoutParams().height);
        // Index 1 is the second SDK report; portrait gives transform 1 here, and the landscape
        // test below expects 0, with mirror true in both.
        assertEquals("setImageConfig 1,true", Host.sdk().get(1));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeScreenStartsWithTheLandscapeImageConfig() {
        assertEquals("setImageConfig 0,true", Host.sdk().get(1));
    }

    @Test
    public void unityLoadedFadesTheSplashAndSendsTheAppAndDeviceFacts() {
        UnityPlayer player = (UnityPlayer) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        // This calls MessageBus directly without idling the looper, so the facts are already sent
        // at once, while the splash stays until 800 ms have run.
        MessageBus.receive("unity/loaded", "");
        assertEquals(List.of("app/version", "app/channel", "app/phase", "device/model", "device/id",
                "system/network", "system/version", "system/platform", "app/build/time"), schemas());
        assertEquals(List.of("1.0"), Host.sent("app/version"));
        assertEquals(List.of("001"), Host.sent("app/channel"));
        assertEquals(List.of("production"), Host.sent("app/phase"));
        assertEquals(List.of(Host.ANDROID_ID), Host.sent("device/id"));
        assertEquals(List.of("android"), Host.sent("system/platform"));
        // The build time must be UTC to the second in ISO-8601 form.
        assertTrue(Host.sent("app/build/time").get(0).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
        assertEquals(1, player.getChildCount());
        Host.idle(800);
        assertEquals(0, player.getChildCount());
    }

    /**
     * Schemas of every message that reached Unity, in the order sent.
     */
    private static List<String> schemas() {
        return Host.sent().stream().map(message -> message.schema).toList();
    }

    @Test
    public void cameraRunsOnlyWithThePermission() {
        Host.send("permission/grant/request", "");
        Host.answer(controller, false);
        assertEquals(List.of("permission/grant/not-ok"), schemas());
        // Null because Host clears the opened camera whenever the app is created, and a denial
        // opens none.
        assertNull(Host.JpegCamera.opened);

        grantCamera();
        assertEquals(List.of("permission/grant/not-ok", "permission/grant/ok"), schemas());
        Camera camera = Host.JpegCamera.opened;
        assertTrue(shadowOf(camera).isPreviewing());
        controller.pause();
        // Pausing the screen must release the camera, not just stop the preview.
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void previewFitsTheAreaLeftByTheMargins() {
        grantCamera();
        // 320x470 screen, 640x480 preview.
        Host.send("unity/preview/show", "0.1,0.2");
        // The first two numbers take 10% and 20% of the height: 470 x 0.7 = 329 rows are left, the
        // 4:3 preview fits as 320x240, and the top margin is 47 + (329 - 240) / 2 = 91.
        assertEquals(List.of(320, 240, 0, 91), List.of(preview().width, preview().height,
                preview().leftMargin, preview().topMargin));
        Host.send("unity/preview/show", "0.1,0.2,0.25,0.25");
        // A quarter of the width goes from each side, leaving 160 columns: the preview becomes
        // 160x120 with left 80 and top 47 + (329 - 120) / 2 = 151.
        assertEquals(List.of(160, 120, 80, 151), List.of(preview().width, preview().height,
                preview().leftMargin, preview().topMargin));
        Host.send("unity/preview/hide", "");
        assertEquals(List.of(1, 1, Gravity.END), List.of(preview().width, preview().height, preview().gravity));
    }

    @Test
    public void rotationRelaysThePreviewRestartsTheCameraAndLocksTheWindow() {
        grantCamera();
        Host.send("unity/preview/show", "0.1,0.2");
        Camera before = Host.JpegCamera.opened;
        Host.rotate(270);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        // A rotation replaces the camera: the old one is released and a new one is opened with
        // display orientation 0.
        assertTrue(shadowOf(before).isReleased());
        assertEquals(0, shadowOf(Host.JpegCamera.opened).getDisplayOrientation());
        // 470x320 landscape: 470x224 left by the margins.
        assertEquals(List.of(298, 224, 86, 32), List.of(preview().width, preview().height,
                preview().leftMargin, preview().topMargin));

        // A paused screen follows no reading and opens no camera.
        controller.pause();
        Host.rotate(5);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        // The camera released on pause stays released, since a reading while paused must not
        // reopen it.
        assertTrue(shadowOf(Host.JpegCamera.opened).isReleased());
        controller.resume();

        Host.send("system/screen/rotate/close", "");
        Host.rotate(185);
        // After rotate/close, a reading that would turn the screen is ignored until rotate/open.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        Host.send("system/screen/rotate/open", "");
        Host.rotate(5);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        Host.send("system/screen/rotate/set", "3");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, main.getRequestedOrientation());
        Host.rotate(185);
        // 185 would otherwise give reverse portrait, so after rotate/set the window stays where it
        // was set.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, main.getRequestedOrientation());
    }

    @Test
    public void orientationBandsMapSensorDegreesToScreenOrientations() {
        // Rows run in sequence on one screen, and several keep the orientation already chosen (170
        // after 95, 100 after 171, 10 after 279), so reordering or removing rows changes what
        // later rows test.
        int[][] readings = {
                {95, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE},
                {170, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE},
                {171, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT},
                {100, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT},
                {279, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE},
                {10, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE},
                {351, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT},
                {81, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE},
                {80, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE},
                {9, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT},
                {261, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE},
                {260, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE},
                {189, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT},
                {190, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT},
        };
        for (int[] reading : readings) {
            Host.rotate(reading[0]);
            // The message names the failing reading.
            assertEquals("at " + reading[0], reading[1], main.getRequestedOrientation());
        }
    }
}
