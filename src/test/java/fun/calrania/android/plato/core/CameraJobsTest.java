/*
 * Robolectric tests of the camera work MainActivity does on request: preview set-up, frames or
 * pictures fed to the native SDK by mode, 400x400 config images, turn and mirror settings, the fps
 * report, image rotation and WeChat requests. Each test launches through Host, grants the camera,
 * then drives everything with messages.
 */
package fun.calrania.android.plato.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import fun.calrania.android.plato.core.utils.ShareUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {

    /**
     * Launched once per test, since JUnit builds a new instance for each.
     */
    private final ActivityController<Activity> controller = Host.launch();

    @Before
    public void grantCamera() {
        // Granting the permission before each test means every test starts with the preview
        // running.
        Host.send("permission/grant/request", "");
        Host.answer(controller, true);
    }

    private static List<String> inputs() {
        return Host.sdk().stream().filter(line -> line.startsWith("inputImage")).toList();
    }

    /**
     * Fails with IndexOutOfBoundsException when no setImageConfig call was recorded.
     */
    private static String lastImageConfig() {
        List<String> configs = Host.sdk().stream().filter(line -> line.startsWith("setImageConfig")).toList();
        return configs.get(configs.size() - 1);
    }

    @Test
    public void previewOpensTheFrontCameraWithTheSelectedSizes() {
        // The front camera, id 1, opens by default, with these sizes, 30 fps and NV21 preview
        // format.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera.Parameters parameters = Host.JpegCamera.opened.getParameters();
        assertEquals(List.of(640, 480, 800, 600, 30, ImageFormat.NV21), List.of(
                parameters.getPreviewSize().width, parameters.getPreviewSize().height,
                parameters.getPictureSize().width, parameters.getPictureSize().height,
                parameters.getPreviewFrameRate(), parameters.getPreviewFormat()));
        // Front camera, orientation 270, display rotation 0.
        assertEquals(90, shadowOf(Host.JpegCamera.opened).getDisplayOrientation());

        // With every camera's info cleared, the reopening after the rotation fails and the error
        // goes out under system/camera/error/init.
        ShadowCamera.clearCameraInfo();
        Host.rotate(5);
        assertEquals(List.of("No camera facing 1 was found."), Host.sent("system/camera/error/init"));
    }

    @Test
    public void recognitionTakesFramesOrPicturesByMode() {
        Host.send("ai/recognize/mode", "{\"mode\":1,\"isReset\":true}");
        // After a reset, two frames give a single input, with config 1,true.
        Host.frames(2);
        assertEquals(List.of("inputImage mode 1 for device " + Host.ANDROID_ID + " with config 1,true"), inputs());

        Host.send("ai/recognize/mode", "{\"mode\":1,\"isReset\":false}");
        Host.send("ai/recognize/disable", "");
        // The frame sent while recognition is disabled is dropped; the two after enabling each
        // give an input, making 3.
        Host.frames(1);
        Host.send("ai/recognize/enable", "");
        Host.frames(2);
        assertEquals(3, inputs().size());

        Host.send("ai/recognize/mode", "{\"mode\":64,\"isReset\":false}");
        // In mode 64 the two frames give one input.
        Host.frames(2);
        assertEquals(4, inputs().size());
        assertTrue(inputs().get(3).startsWith("inputImage mode 64 "));

        Host.send("ai/recognize/mode", "{\"mode\":288,\"isReset\":false}");
        // Mode 288 feeds no frame to the SDK; it answers with one image path instead.
        assertEquals(4, inputs().size());
        assertEquals(1, Host.sent("system/camera/data/path").size());
    }

    @Test
    public void malformedModeKeepsTheCurrentMode() {
        Host.send("ai/recognize/mode", "{\"mode\":2,\"isReset\":false}");
        // Truncated JSON and an empty payload both yield null from Message.getJsonMessage, so mode
        // 2 stays.
        Host.send("ai/recognize/mode", "{\"mode\":");
        Host.send("ai/recognize/mode", "");
        Host.frames(1);
        assertTrue(inputs().get(0).startsWith("inputImage mode 2 "));
    }

    @Test
    public void configImageIsA400SquareFromAPictureOrTheNextFrame() {
        // Payload 1 writes a 400x400 image and replies with its path; deleting the file lets the
        // next check see a fresh write.
        Host.send("system/camera/take-picture", "1");
        String path = Host.sent("system/camera/data/path").get(0);
        Mat image = Imgcodecs.imread(path);
        assertEquals(List.of(400, 400), List.of(image.cols(), image.rows()));
        assertTrue(new File(path).delete());

        // Payload 0 waits for the next preview frame instead: of two frames only one is saved, to
        // the same path.
        Host.send("system/camera/take-picture", "0");
        Host.frames(2);
        assertEquals(List.of(path, path), Host.sent("system/camera/data/path"));
        assertEquals(400, Imgcodecs.imread(path).rows());
    }

    @Test
    public void cameraConfigTurnsFlipsAndSwitchesTheCamera() {
        // This config moves to the back camera, id 0; sending it again keeps the same Camera
        // object, so there is no reopening.
        Host.send("system/camera/set/test", "90,0,0,x,0");
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        Camera back = Host.JpegCamera.opened;
        Host.send("system/camera/set/test", "90,0,0,x,0");
        assertEquals(back, Host.JpegCamera.opened);

        // Each accepted config gives one setImageConfig call of turn and mirror flag: 90 with flip
        // 0 gives 2,true, and 180 with flip 1 gives 3,false.
        Host.send("system/camera/set/ok", "90,0,0,x,0");
        assertEquals("setImageConfig 2,true", lastImageConfig());
        Host.send("system/camera/set/ok", "180,1,0,x,1");
        assertEquals("setImageConfig 3,false", lastImageConfig());
        // An unknown flip keeps the last one.
        Host.send("system/camera/set/ok", "270,2,0,x,1");
        assertEquals("setImageConfig 0,false", lastImageConfig());
        // Reset restores the default for the current rotation: 1,true here, and 0,true after
        // Host.rotate(270).
        Host.send("system/camera/reset", "");
        assertEquals("setImageConfig 1,true", lastImageConfig());

        Host.rotate(270);
        Host.send("system/camera/set/ok", "270,1,0,x,0");
        assertEquals("setImageConfig 3,false", lastImageConfig());
        Host.send("system/camera/reset", "");
        assertEquals("setImageConfig 0,true", lastImageConfig());
    }

    @Test
    public void unsetFlipKeepsTheDefaultTurn() {
        // Flip 2 makes no mirror choice, so the default turn and mirror remain: 1,true, then
        // 0,true after Host.rotate(270).
        Host.send("system/camera/set/ok", "90,2,1,x,0");
        assertEquals("setImageConfig 1,true", lastImageConfig());
        Host.rotate(270);
        Host.send("system/camera/set/ok", "90,2,1,x,0");
        assertEquals("setImageConfig 0,true", lastImageConfig());
    }

    @Test
    public void fpsAverageIsSentOnceAfterTheFirstMinute() {
        // Host.idle moves the clock on; by 30 s nothing has been reported, and the single report
        // comes with the frames after 60 s.
        Host.frames(3);
        Host.idle(30000);
        Host.frames(1);
        assertEquals(List.of(), Host.sent("system/camera/fps"));
        Host.idle(30000);
        Host.frames(2);
        // Frames 33 ms apart count 1, 2 and 3 frames in their last second; the fourth 1.
        assertEquals(List.of("1"), Host.sent("system/camera/fps"));
    }

    @Test
    public void rotateImageTurnsAndMirrors() throws Exception {
        // rotateImage is private and static, so it is called by reflection with a null target.
        Method rotate = MainActivity.class.getDeclaredMethod("rotateImage", Mat.class, Mat.class, int.class,
                boolean.class);
        rotate.setAccessible(true);
        // Rows 0 to 3 are 0 to 3 quarter turns and rows 4 to 7 the same turns with mirroring; one
        // turn maps rows 1 2 3 / 4 5 6 to 3 6 / 2 5 / 1 4, counter-clockwise.
        byte[][] expected = {
                {1, 2, 3, 4, 5, 6}, {3, 6, 2, 5, 1, 4}, {6, 5, 4, 3, 2, 1}, {4, 1, 5, 2, 6, 3},
                {3, 2, 1, 6, 5, 4}, {6, 3, 5, 2, 4, 1}, {4, 5, 6, 1, 2, 3}, {1, 4, 2, 5, 3, 6}};
        for (int i = 0; i < expected.length; i++) {
            Mat image = new Mat(2, 3, CvType.CV_8UC1);
            image.put(0, 0, new byte[]{1, 2, 3, 4, 5, 6});
            // Source and destination are the same Mat, so in-place use is covered; odd turns
            // reshape it to 3x2, and get still reads all six bytes row by row.
            rotate.invoke(null, image, image, i % 4, i >= 4);
            byte[] pixels = new byte[6];
            image.get(0, 0, pixels);
            assertArrayEquals("turns " + i % 4 + ", mirror " + (i >= 4), expected[i], pixels);
        }
    }

    @Test
    public void weChatGetsTheMiniProgramAndTheSharedPicture() {
        List<BaseReq> requests = new ArrayList<>();
        // A dynamic proxy implements IWXAPI, recording each sendReq and answering true to boolean
        // methods and null to the rest.
        ShareUtils.wxApi = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(),
                new Class<?>[]{IWXAPI.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) {
                        requests.add((BaseReq) args[0]);
                    }
                    return method.getReturnType() == boolean.class ? true : null;
                });
        Host.send("wx/mini/program", "");
        WXLaunchMiniProgram.Req mini = (WXLaunchMiniProgram.Req) requests.get(0);
        assertEquals("YOUR_WECHAT_MINI_PROGRAM_ID", mini.userName);
        assertEquals(WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE, mini.miniprogramType);

        Host.send("system/camera/take-picture", "1");
        String path = Host.sent("system/camera/data/path").get(0);
        Host.send("wx/share/picture/timeline", path);
        Host.send("wx/share/picture/session", path);
        // Requests arrive in order: index 0 the mini program, 1 the timeline share, 2 the chat
        // share.
        SendMessageToWX.Req timeline = (SendMessageToWX.Req) requests.get(1);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, timeline.scene);
        assertEquals(path, ((WXImageObject) timeline.message.mediaObject).imagePath);
        // A non-empty thumbnail shows the saved picture was decoded.
        assertTrue(timeline.message.thumbData.length > 0);
        assertEquals(SendMessageToWX.Req.WXSceneSession, ((SendMessageToWX.Req) requests.get(2)).scene);
    }
}
