/*
 * Hosts the Unity player and runs a camera view beside it. Preview frames and still pictures are
 * converted with OpenCV and then either handed to native recognition through PlatoJNI or saved as
 * a 400x400 configuration JPEG whose path is posted back. Commands arrive as MessageBus messages
 * in onMessage, which sets shared state such as recognizeEnabled, recognizeMode, isTakingPicture,
 * pictureDone, cameraMode and the rotate/flip settings that the preview callback and takePicture
 * read. Orientation codes from OrientationListener re-lay the preview, restart the camera and
 * rotate the window.
 */
package fun.calrania.android.plato.core;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayerActivity;

import fun.calrania.android.camera.CameraException;
import fun.calrania.android.camera.CameraView;
import fun.calrania.android.camera.FpsTracker;
import fun.calrania.android.camera.PictureCallback;
import fun.calrania.android.plato.core.jni.PlatoJNI;
import fun.calrania.android.plato.core.message.MessageBus;
import fun.calrania.android.plato.core.message.MessageListener;
import fun.calrania.android.plato.core.message.model.Message;
import fun.calrania.android.plato.core.model.ModeMessage;
import fun.calrania.android.plato.core.selector.PictureSizeSelector;
import fun.calrania.android.plato.core.selector.PreviewSizeSelector;
import fun.calrania.android.plato.core.utils.LogUtils;
import fun.calrania.android.plato.core.utils.NotchUtils;
import fun.calrania.android.plato.core.utils.RomUtils;
import fun.calrania.android.plato.core.utils.ShareUtils;
import fun.calrania.android.util.PackageUtils;
import fun.calrania.android.util.PermissionUtils;
import fun.calrania.android.util.PrefsCache;

import java.io.File;
import java.util.LinkedList;
import java.util.Queue;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Implements MessageListener so the bus can call onMessage; onCreate registers the instance and
 * onDestroy removes it.
 */
public class MainActivity extends UnityPlayerActivity implements MessageListener {

    /**
     * 日志 TAG
     */
    private static final String LOG_TAG = "plato-android";

    /**
     * Queue capacity for frame rate calculation.
     */
    private static final int FPS_QUEUE_CAPACITY = 45;

    /**
     * Message bus subscription key - request permission.
     */
    private static final String PERMISSION_REQUEST_KEY = "permission/grant/request";

    /**
     * Message bus subscription key - control object recognition on.
     */
    private static final String RECOGNIZE_ENABLE_KEY = "ai/recognize/enable";

    /**
     * Message bus subscription key - control object recognition off.
     */
    private static final String RECOGNIZE_DISABLE_KEY = "ai/recognize/disable";

    /**
     * Message bus subscription key - Unity engine loaded.
     */
    private static final String UNITY_LOAD_KEY = "unity/loaded";

    /**
     * Message bus subscription key - open auto rotate
     */
    private static final String SCREEN_ROTATE = "system/screen/rotate/open";

    /**
     * Message bus subscription key - close auto rotate
     */
    private static final String SCREEN_ROTATE_CLOSE = "system/screen/rotate/close";

    /**
     * Message bus subscription key - manual set screen rotate
     */
    private static final String SCREEN_ROTATE_SET = "system/screen/rotate/set";

    /**
     * Message bus subscription key - show camera preview.
     */
    private static final String PREVIEW_SHOW_KEY = "unity/preview/show";

    /**
     * Message bus subscription key - hide camera preview.
     */
    private static final String PREVIEW_HIDE_KEY = "unity/preview/hide";

    /**
     * Message bus subscription key - launch wechat mini programs.
     */
    private static final String MINI_PROGRAM = "wx/mini/program";

    /**
     * Message bus subscription key - share images to WeChat (Timeline).
     */
    private static final String SHARE_PIC_TIMELINE = "wx/share/picture/timeline";

    /**
     * Message bus subscription key - share images to WeChat (Session).
     */
    private static final String SHARE_PIC_SESSION = "wx/share/picture/session";

    /**
     * Message bus subscription key - modify phase configuration.
     */
    private static final String SET_PHASE = "app/phase";

    /**
     * Schemas handled in onMessage for still pictures and camera rotate/flip configuration;
     * CAMERA_SET_TEST applies a configuration without marking it final.
     */
    private static final String CAMERA_PATH = "system/camera/take-picture";

    private static final String CAMERA_SET_OK = "system/camera/set/ok";

    private static final String CAMERA_RESET = "system/camera/reset";

    public final static String CAMERA_SET_TEST = "system/camera/set/test";

    /**
     * Schema whose JSON body, parsed as ModeMessage, sets recognizeMode and recognizeReset.
     */
    public final static String MODE_RECOGNIZE_KEY = "ai/recognize/mode";

    /**
     * Schemas of the app and device information messages sent once the Unity loaded message
     * arrives, one message per value.
     */
    public final static String APP_VERSION = "app/version";

    public final static String APP_CHANNEL = "app/channel";

    public final static String APP_PHASE = "app/phase";

    public final static String DEVICE_MODEL = "device/model";

    public final static String DEVICE_ID = "device/id";

    public final static String SYSTEM_VERSION = "system/version";

    public final static String SYSTEM_PLATFORM = "system/platform";

    public final static String SYSTEM_NETWORK = "system/network";

    public final static String APP_BUILD_TIME = "app/build/time";

    public final static String DEVICE_NOTCH_HEIGHT = "device/notch/height";

    /**
     * Size of preview data.
     */
    private int previewWidth, previewHeight;
    /**
     * Full-screen splash drawn over the Unity player, faded out and removed when the Unity loaded
     * message arrives.
     */
    private View splashView;
    /**
     * Time onPreviewSize last fired; frames within 60000 ms of it feed fpsSamples, and later
     * frames trigger the average report.
     */
    private long previewStartTime;
    /**
     * Per-frame FPS values, created in onCreate and also lazily in the frame callback if still
     * null.
     */
    private Queue<Integer> fpsSamples;

    /**
     * Master switch for recognition; set true at the end of onCreate and toggled by the enable and
     * disable messages.
     */
    private boolean recognizeEnabled;
    /**
     * Bit mask from the mode message. -1 means unset, and preview frames are then not recognized;
     * flags 32, 64, 128 and 256 route the mode to a still picture instead of preview frames.
     */
    private long recognizeMode;
    /**
     * When true, recognizeMode is set back to -1 after the first frame or picture that reads it,
     * so one mode message drives one recognition.
     */
    private boolean recognizeReset;

    /**
     * 相机
     */
    CameraView cameraController;
    /**
     * Preview rotation from the last configuration applied in preview mode, as quarter turns: 0,
     * 1, 2, 3 for 0, 90, 180, 270 degrees.
     */
    private int previewRotation = 0;
    /**
     * Preview flip from the configuration: 1 means not mirrored, 0 means mirrored, and -1 means
     * never configured, so the fallback transform is used.
     */
    private int previewFlip = -1;

    /**
     * Same meaning as previewRotation and previewFlip, but filled when the configuration targets
     * still pictures.
     */
    private int takePicRotation = 0;
    private int takePicFlip = -1;
    /**
     *  1 前置，0 后置
     */
    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;

    /**
     * 屏幕尺寸
     */
    DisplayMetrics displayMetrics;
    /**
     * Real display size in pixels, swapped where needed so width and height match orientationMode
     * before any layout.
     */
    int screenWidth, screenHeight;

    /**
     * 方向
     */
    String logTag = "OrientationEventListener";
    /**
     * Last orientation code acted on; -2 matches none of the codes 1 to 4, so the first report is
     * handled whenever auto rotate is on.
     */
    int lastOrientation = -2;
    private OrientationEventListener orientationListener;

    /**
     * 0 横 1 竖
     */
    int orientationMode = -1;
    // -1 未设置，0 相机显示，1 拍照处理
    private int cameraMode = 0;

    private int reservedInt = 0;
    private boolean reservedFlag = false;
    private int reservedCount = 0;
    private boolean reservedToggle = false;
    /**
     * 预览区域比例
     */
    String previewRect = "";
    /**
     * Set by the take-picture and set-test messages. While true, preview recognition is skipped;
     * with cameraMode 0 and pictureDone false, the next preview frame is saved.
     */
    private boolean isTakingPicture = false;
    /**
     * Mirror flag and quarter-turn count sent to native code for preview frames, derived by
     * updatePreviewRotation.
     */
    private boolean previewMirrored = false;
    // 0-3 表示旋转 90 度的次数。
    private int previewTransform = 0;
    /**
     * The matching mirror flag and turn count for still pictures, derived by
     * updateTakePicRotation.
     */
    private boolean takePicMirrored = false;
    // 0-3 表示旋转 90 度的次数。
    private int takePicTransform = 0;

    /**
     * False until a set-ok message arrives; while false, applyImageConfig sends fixed defaults
     * instead of the configured rotate/flip.
     */
    private boolean configSet = false;
    // 是否自动旋转
    boolean autoRotateEnabled = true;

    // 手动设置的屏幕方向
    private int requestedOrientation = 0;

    // 预览帧是否已保存为配置图片
    private Boolean pictureDone = false;

    /**
     * The only route to the platform orientation request, because the public override below
     * ignores its argument.
     */
    private void superSetRequestedOrientation(int requestedOrientation) {
        super.setRequestedOrientation(requestedOrientation);
    }

    /**
     * Ignores every request, so no caller going through this method can change the orientation;
     * this class uses superSetRequestedOrientation instead.
     */
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
    }

    /**
     * Stops the camera, applies the current cameraFacing, then starts it again. Called after a
     * facing switch and after each handled orientation change.
     */
    final void restartCamera() {
        cameraController.stop();
        cameraController.setCameraFacing(cameraFacing);
        cameraController.start();
    }

    /**
     * Shrinks the camera view to 1x1 pixel pinned to the end edge, the same state onCreate starts
     * in, so the view stays attached but is practically invisible.
     */
    private void hideCameraView() {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.cameraController.getLayoutParams();
        layoutParams.width = 1;
        layoutParams.height = 1;
        layoutParams.gravity = Gravity.END;
        this.cameraController.setLayoutParams(layoutParams);
    }

    /**
     * Both facing handlers only restart the camera, because applyCameraConfig has already updated
     * cameraFacing before posting them.
     */
    private void onBackCamera() {
        restartCamera();
    }

    private void onFrontCamera() {
        restartCamera();
    }

    /**
     * True only if every bit of flag is set in mode; for example, mode 288 (256+32) contains both
     * flag 256 and flag 32.
     */
    private static boolean hasFlag(long mode, long flag) {
        return (mode & flag) == flag;
    }

    /**
     * Modes with any of bits 32, 64, 128 or 256 are served by a still picture rather than by
     * preview frames. Zero and negative values, including the unset -1, never qualify. Example: 33
     * contains 32, so true; 16 contains none, so false.
     */
    private static boolean isRecognizeMode(long mode) {
        return mode > 0L && (hasFlag(mode, 32L)
                || hasFlag(mode, 64L)
                || hasFlag(mode, 128L)
                || hasFlag(mode, 256L));
    }

    /**
     * Captures one still picture. With isRecognize true, the decoded image goes to native
     * recognition; with false, a corrected 400x400 camera_config.jpg is saved and its path posted.
     * Errors from the callback or from the call itself are posted as system/camera/error/init.
     */
    private void takePicture(Boolean isRecognize) {
        try {
            cameraController.camera.takePicture(new PictureCallback() {
                @Override
                public void onError(CameraException ex) {
                    LogUtils.e("Camera take picture error: " + ex.getMessage());
                    MessageBus.send(new Message("system/camera/error/init", ex.getMessage()));
                }

                @Override
                public void onPicture(byte[] data, int orientation, int frameLength) {
                    if (data == null) {
                        LogUtils.e("Camera take picture error: data is null");
                        MessageBus.send(new Message("system/camera/error/init", "data is null"));
                    } else {
                        LogUtils.d("Camera take picture ok: " + orientation + "x" + frameLength);
                        // Reads the mode before a possible reset, so this picture is still
                        // recognized with the requested mode.
                        long recognizeMode = MainActivity.this.recognizeMode;
                        if (MainActivity.this.recognizeReset) {
                            MainActivity.this.recognizeMode = -1L;
                        }
                        // Decodes the picture bytes as an encoded image into a 3-channel BGR Mat.
                        Mat frame = Imgcodecs.imdecode(new MatOfByte(data), Imgcodecs.IMREAD_COLOR);
                        if (isRecognize) {
                            // Switching to picture mode first makes applyImageConfig send the
                            // take-picture rotate/mirror pair rather than the preview pair.
                            MainActivity.this.cameraMode = 1;
                            applyImageConfig();
                            PlatoJNI.inputImage(frame.getNativeObjAddr(), recognizeMode);
                            File dir = getExternalFilesDir(null);
                            if (!dir.exists()) {
                                dir.mkdir();
                            }
                        } else {
                            // Recomputes the take-picture transform from the current orientation
                            // and configuration before rotating.
                            updateTakePicRotation();
                            LogUtils.d("translateImageInput2Natural:", MainActivity.this.takePicTransform + "," + MainActivity.this.takePicMirrored);
                            // Squashes the image to a fixed 400x400 before rotating; because the
                            // result is square, quarter turns keep that size.
                            Imgproc.resize(frame, frame, new Size(400.0d, 400.0d));
                            rotateImage(frame, frame, MainActivity.this.takePicTransform, MainActivity.this.takePicMirrored);
                            File dir2 = getExternalFilesDir(null);
                            if (!dir2.exists()) {
                                dir2.mkdir();
                            }
                            File file = new File(dir2, "camera_config.jpg");
                            LogUtils.d("take pic save path: ", file.getAbsolutePath());
                            Imgcodecs.imwrite(file.getAbsolutePath(), frame);
                            MessageBus.send(new Message("system/camera/data/path", file.getAbsolutePath()));
                        }
                        // Releases the native image memory once inputImage has returned or the
                        // file has been written.
                        frame.release();
                    }
                }
            });
        } catch (Exception ex) {
            LogUtils.e("Camera take picture error 111: " + ex.getMessage());
            MessageBus.send(new Message("system/camera/error/init", ex.getMessage()));
        }
    }
    /**
     * Landscape (orientationMode 0) uses the configured rotation as is; any other mode, including
     * the initial -1, adds one quarter turn. Flip 1 clears the mirror and flip 0 sets it; an unset
     * flip falls back to 0 or 1 turns, mirrored. Example: portrait, rotation 3, flip 1 gives
     * (3+1)%4 = 0 turns, not mirrored.
     */
    private void updatePreviewRotation() {
        LogUtils.d("cameraMode", String.valueOf(cameraMode));
        LogUtils.d("preview updateRotateAndFlip: ", orientationMode + "," + previewRotation + "," + previewMirrored);
        if (orientationMode == 0) {// 0:横屏，1:竖屏
            if (previewFlip == 1) {
                previewTransform = (previewRotation + 0) % 4;
                previewMirrored = false;
                return;
            } else if (previewFlip == 0) {
                previewTransform = (previewRotation + 0) % 4;
                previewMirrored = true;
                return;
            } else {
                previewTransform = 0;
                previewMirrored = true;
                return;
            }
        }
        if (previewFlip == 1) {
            previewTransform = (previewRotation + 1) % 4;
            previewMirrored = false;
        } else if (previewFlip == 0) {
            previewTransform = (previewRotation + 1) % 4;
            previewMirrored = true;
        } else {
            previewTransform = 1;
            previewMirrored = true;
        }
    }

    /**
     * Same derivation as updatePreviewRotation, but using the take-picture fields. Example:
     * landscape, rotation 2, flip 0 gives 2 turns, mirrored.
     */
    private void updateTakePicRotation() {
        LogUtils.d("cameraMode", String.valueOf(cameraMode));
        LogUtils.d("takepic updateRotateAndFlip: ", orientationMode + "," + takePicRotation + "," + takePicMirrored);
        if (orientationMode == 0) {// 0:横屏，1:竖屏
            if (takePicFlip == 1) {
                takePicTransform = (takePicRotation + 0) % 4;
                takePicMirrored = false;
                return;
            } else if (takePicFlip == 0) {
                takePicTransform = (takePicRotation + 0) % 4;
                takePicMirrored = true;
                return;
            } else {
                takePicTransform = 0;
                takePicMirrored = true;
                return;
            }
        }
        if (takePicFlip == 1) {
            takePicTransform = (takePicRotation + 1) % 4;
            takePicMirrored = false;
        } else if (takePicFlip == 0) {
            takePicTransform = (takePicRotation + 1) % 4;
            takePicMirrored = true;
        } else {
            takePicTransform = 1;
            takePicMirrored = true;
        }
    }

    /**
     * Sends one rotate/mirror pair to native code. Before a set-ok message the pair is a fixed
     * default: 0 turns in landscape, 1 otherwise, mirrored. Afterwards it is recomputed from the
     * configuration. cameraMode 0 selects the preview pair; any other value, including -1, selects
     * the take-picture pair.
     */
    private void applyImageConfig() {
        if (!configSet) {
            if (orientationMode == 0) {// 0:横屏，1:竖屏
                previewTransform = 0;
                previewMirrored = true;
                takePicTransform = 0;
            } else {
                previewTransform = 1;
                previewMirrored = true;
                takePicTransform = 1;
            }

            takePicMirrored = true;
        } else {
            if (cameraMode == 0){
                updatePreviewRotation();
            }else {
                updateTakePicRotation();
            }

        }

        if (cameraMode == 0) {
            LogUtils.d("set preview cfg camera:", this.previewTransform + ":" + this.previewMirrored);
            PlatoJNI.setImageConfig(this.previewTransform, this.previewMirrored);
        } else {
            LogUtils.d("set take pic cfg camera:", this.previewTransform + ":" + this.previewMirrored);
            PlatoJNI.setImageConfig(this.takePicTransform, this.takePicMirrored);
        }
    }

    /**
     * Parses previewRect as top,bottom[,left,right] fractions of the screen height and width, then
     * lays out the preview on the UI thread. The screen size is swapped to match orientationMode
     * even when the string is empty or has fewer than two fields. Non-numeric fields throw
     * NumberFormatException. Example: height 2000, width 1000, "0.25,0.125" gives top 500, bottom
     * 250, left and right 0.
     */
    private void applyPreviewRect(String previewRect) {
        if (orientationMode == 0) {
            if (this.screenWidth < this.screenHeight) {
                int width = this.screenWidth;
                this.screenWidth = this.screenHeight;
                this.screenHeight = width;
            }
        } else if (this.screenWidth > this.screenHeight) {
            int width = this.screenWidth;
            this.screenWidth = this.screenHeight;
            this.screenHeight = width;
        }
        if (TextUtils.isEmpty(previewRect)) {
            return;
        }
        String[] ratios = previewRect.split(",");
        if (ratios.length < 2) {
            return;
        }
        float topRatio = Float.parseFloat(ratios[0]);
        float bottomRatio = Float.parseFloat(ratios[1]);
        // Math.ceil rounds partial pixels up, so a margin never comes out smaller than its
        // fraction of the screen.
        final int topMargin = (int) Math.ceil(this.screenHeight * topRatio);
        final int bottomMargin = (int) Math.ceil(bottomRatio * this.screenHeight);
        final int leftMargin;
        final int rightMargin;
        if (ratios.length >= 4) {
            leftMargin = (int) Math.ceil(Float.parseFloat(ratios[2]) * this.screenWidth);
            rightMargin = (int) Math.ceil(Float.parseFloat(ratios[3]) * this.screenWidth);
        } else {
            leftMargin = 0;
            rightMargin = 0;
        }
        // Margins are computed on the calling thread; only the layout change runs on the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layoutPreview(topMargin, bottomMargin, leftMargin, rightMargin);
            }
        });
    }

    /**
     * Scales the preview by the smaller of the two fit ratios so it fits inside the area left by
     * the margins with its aspect ratio kept, then centres it there. Example: screen 1080x2340, no
     * margins, preview 1280x720: the ratio is min(0.84375, 3.25), giving 1080x607 placed at left
     * 0, top (2340-607)/2 = 866.
     */
    private void layoutPreview(int topMargin, int bottomMargin, int leftMargin, int rightMargin) {
        int canUseWidth = (this.screenWidth - leftMargin) - rightMargin;
        int canUseHeight = (this.screenHeight - topMargin) - bottomMargin;
        float zoomRatio = Math.min((float) canUseWidth / this.previewWidth,
                (float) canUseHeight / this.previewHeight);
        int zoomPreviewWidth = (int) (this.previewWidth * zoomRatio);
        int zoomPreviewHeight = (int) (this.previewHeight * zoomRatio);
        LogUtils.d("mScreenWidth", String.valueOf(this.screenWidth));
        LogUtils.d("mScreenHeight", String.valueOf(this.screenHeight));
        LogUtils.d("previewWidth", String.valueOf(this.previewWidth));
        LogUtils.d("previewHeight", String.valueOf(this.previewHeight));
        LogUtils.d("canUseWidth", String.valueOf(canUseWidth));
        LogUtils.d("canUseHeight", String.valueOf(canUseHeight));
        LogUtils.d("canUseHeight", String.valueOf(canUseHeight));
        LogUtils.d("bottom", String.valueOf(bottomMargin));
        LogUtils.d("top", String.valueOf(topMargin));
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.cameraController.getLayoutParams();
        layoutParams.width = zoomPreviewWidth;
        layoutParams.height = zoomPreviewHeight;
        // No gravity lets the margins position the view, replacing the END gravity set by
        // hideCameraView.
        layoutParams.gravity = Gravity.NO_GRAVITY;
        layoutParams.leftMargin = leftMargin + ((canUseWidth - zoomPreviewWidth) / 2);
        layoutParams.topMargin = topMargin + ((canUseHeight - zoomPreviewHeight) / 2);
        this.cameraController.setLayoutParams(layoutParams);
    }

    /**
     * Wraps an NV21 frame as a single-channel Mat of height*3/2 rows: the luma plane plus
     * interleaved chroma, so 640x480 gives 720 rows by 640 columns. Without recognition, the frame
     * becomes a rotated 400x400 BGR camera_config.jpg whose path is posted. With recognition, the
     * raw YUV Mat goes to native code with the given mode.
     */
    private void processVideoFrame(byte[] data, int width, int height, boolean isRecognize, long recognizeMode) {
        if (!isRecognize) {
            updatePreviewRotation();
            LogUtils.d("translateImageInput2Natural:", this.previewTransform + "," + this.previewMirrored);
            File dir = getExternalFilesDir(null);
            if (!dir.exists()) {
                dir.mkdir();
            }
            File file = new File(dir, "camera_config.jpg");
            LogUtils.d("take pic save path: ", file.getAbsolutePath());

            Mat yuvMat = new Mat(height * 3 / 2, width, CvType.CV_8UC1);
            yuvMat.put(0, 0, data);

            // The in-place conversion turns the tall YUV Mat into a height-by-width 3-channel BGR
            // image.
            Imgproc.cvtColor(yuvMat, yuvMat, Imgproc.COLOR_YUV2BGR_NV21);
            Imgproc.resize(yuvMat, yuvMat, new Size(400.0d, 400.0d));
            rotateImage(yuvMat, yuvMat, previewTransform, previewMirrored);
            Imgcodecs.imwrite(file.getAbsolutePath(), yuvMat);
            MessageBus.send(new Message("system/camera/data/path", file.getAbsolutePath()));
            yuvMat.release();
            return;
        }

        Mat yuvMat = new Mat(height * 3 / 2, width, CvType.CV_8UC1);
        yuvMat.put(0, 0, data);
        // Native code receives the original YUV layout, not BGR, on the recognition path.
        PlatoJNI.inputImage(yuvMat.getNativeObjAddr(), recognizeMode);
        yuvMat.release();
    }
    /**
     * Applies the quarter-turn count with an optional horizontal mirror. Callers pass the same Mat
     * as source and destination, so in the rotate-then-flip branches the flip works on the already
     * rotated image. Mirrored with 2 turns is a vertical flip, which equals a 180-degree turn plus
     * a horizontal mirror. Zero turns without mirror, or counts outside 0 to 3, change nothing.
     */
    private static void rotateImage(Mat bitmap, Mat dst, int orientation, boolean mirror) {
        if (mirror) {
            if (orientation == 0) {
                Core.flip(bitmap, dst, 1);
            } else if (orientation == 1) {
                Core.rotate(bitmap, dst, Core.ROTATE_90_COUNTERCLOCKWISE);
                Core.flip(bitmap, dst, 1);
            } else if (orientation == 2) {
                Core.flip(bitmap, dst, 0);
            } else if (orientation == 3) {
                Core.rotate(bitmap, dst, Core.ROTATE_90_CLOCKWISE);
                Core.flip(bitmap, dst, 1);
            }
        } else if (orientation == 1) {
            Core.rotate(bitmap, dst, Core.ROTATE_90_COUNTERCLOCKWISE);
        } else if (orientation == 2) {
            Core.rotate(bitmap, dst, Core.ROTATE_180);
        } else if (orientation == 3) {
            Core.rotate(bitmap, dst, Core.ROTATE_90_CLOCKWISE);
        }
    }
    /**
     * cameraConfig = rotate,flip,cameraState,res,cMode
     */
    private void applyCameraConfig(String cameraConfig) {
        // Expects at least five comma-separated fields (rotate, flip, camera state, a fourth field
        // that is not read, mode); fewer fields throw ArrayIndexOutOfBoundsException. Mode "0"
        // updates the preview fields and any other value updates the take-picture fields. Example:
        // "90,0,1,x,0" sets previewRotation 1, previewFlip 0 and the front camera.
        String[] fields = cameraConfig.split(",");
        String rotateAngle = fields[0];
        String flipMode = fields[1];
        String cameraState = fields[2];
        String cMode = fields[4];
        LogUtils.e(LOG_TAG, cameraConfig);
        if (cMode.equals("0")) {
            cameraMode = 0;
        } else {
            cameraMode = 1;
        }

        // Angles other than 0, 90, 180 and 270 leave the stored rotation unchanged, and flip
        // values other than 0 and 1 leave the stored flip unchanged.
        if (rotateAngle.equals("0")) {
            if (cameraMode == 0) {
                previewRotation = 0;
            } else {
                takePicRotation = 0;
            }
        } else if (rotateAngle.equals("90")) {
            if (cameraMode == 0) {
                previewRotation = 1;
            } else {
                takePicRotation = 1;
            }
        } else if (rotateAngle.equals("180")) {
            if (cameraMode == 0) {
                previewRotation = 2;
            } else {
                takePicRotation = 2;
            }
        } else if (rotateAngle.equals("270")) {
            if (cameraMode == 0) {
                previewRotation = 3;
            } else {
                takePicRotation = 3;
            }
        }

        if (flipMode.equals("1")) {
            if (cameraMode == 0) {
                previewFlip = 1;
            } else {
                takePicFlip = 1;
            }
        } else if (flipMode.equals("0")) {
            if (cameraMode == 0) {
                previewFlip = 0;
            } else {
                takePicFlip = 0;
            }
        }

        // The camera is restarted only when the facing actually changes, and the restart is posted
        // to the UI thread.
        if (cameraState.equals("1")) {
            LogUtils.d(LOG_TAG, "前置");  //前置
            if (cameraFacing != Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onFrontCamera();
                    }
                });
            }
        } else if (cameraState.equals("0")) {
            LogUtils.d(LOG_TAG, "后置");    //后置
            if (cameraFacing != Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onBackCamera();
                    }
                });
            }
        }

    }

    /**
     * Keep the activity window from being full screen
     */
    private void forceNotFullscreen() {
        // Called only after a positive notch height is found, so windows on devices without one
        // keep the immersive layout set in onCreate.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

    }

    /**
     * Only forwards to the base class; rotation is driven by onDeviceOrientationChanged instead.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 窗口 flags
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // 沉浸式状态栏
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        // Sticky immersive mode with hidden navigation, laid out behind the status bar that was
        // made transparent above.
        getWindow().getDecorView().setSystemUiVisibility (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );

        // 注册消息总线
        MessageBus.getInstance().register(this);

        // Init camera
        ViewGroup contentLayout =  findViewById(android.R.id.content);
        // The camera view is added directly to the content view beside the Unity player. It starts
        // as a 1x1 view pinned to the end edge, as in hideCameraView, until a preview-show message
        // lays it out.
        cameraController = new CameraView(this);
        contentLayout.addView(cameraController);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) cameraController.getLayoutParams();
        layoutParams.width = 1;
        layoutParams.height = 1;
        layoutParams.gravity = Gravity.END;
        cameraController.setLayoutParams(layoutParams);

        cameraController.setKeepScreenOn(true);
        cameraController.setPreviewSizeSelector(new PreviewSizeSelector());
        cameraController.setPictureSizeSelector(new PictureSizeSelector());

        mUnityPlayer.requestFocus();

        // Front camera at start, matching cameraFacing.
        cameraController.setCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);

        // Real metrics include the system bars, so these are full display pixels.
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = this.getWindowManager();
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics.heightPixels;

        LogUtils.d("screen size mScreenWidth and mScreenHeight: ", this.screenWidth + "," + this.screenHeight);


        // Initial transform chosen from the screen aspect: landscape needs no turn and portrait
        // one turn, both mirrored. The same pair reaches native code before any configuration
        // exists.
        if(screenWidth > screenHeight){
            cameraController.setDisplayRotation(Surface.ROTATION_90);
            previewMirrored = true;
            previewTransform = 0;
            takePicMirrored = true;
            takePicTransform = 0;
            PlatoJNI.setImageConfig(0, true);
        }else {
            cameraController.setDisplayRotation(Surface.ROTATION_0);
            previewMirrored = true;
            previewTransform = 1;
            takePicMirrored = true;
            takePicTransform = 1;
            PlatoJNI.setImageConfig(1, true);

        }
        // Preview callback steps: FPS statistics, then one-shot saving of a configuration frame,
        // then preview recognition gated by the flags below.
        cameraController.setCameraPreviewListener(new FpsTracker() {

            @Override
            public void onPreviewSize(int width, int height) {
                LogUtils.d("Camera preview started: " + width + "x" + height);

                // Restarts the 60-second FPS sampling window each time a preview size is reported.
                previewStartTime = System.currentTimeMillis();
                previewWidth = width;
                previewHeight = height;
            }

            @Override
            public void onError(final CameraException ex) {
                LogUtils.e("Camera preview started error: " + ex.getMessage());
                MessageBus.send(new Message("system/camera/error/init", ex.getMessage()));
            }

            @Override
            public void onFrameWithFps(byte[] data, int width, int height, int fps) {
                // For 60000 ms after preview start, samples are queued. A sample is dropped only
                // once the queue already holds more than 45, so it tops out at 46.
                if (System.currentTimeMillis() - previewStartTime < 60000) {
                    if (fpsSamples == null) {
                        fpsSamples = new LinkedList<Integer>();
                    }

                    if (fpsSamples.size() > FPS_QUEUE_CAPACITY) {
                        fpsSamples.poll();
                    }

                    fpsSamples.offer(fps);
                } else if (fpsSamples.size() > 0) {
                    int sum = 0;
                    int averageFPS = 0;

                    if (fpsSamples != null && fpsSamples.size() != 0) {
                        for (Integer item : fpsSamples) {
                            sum += item;
                        }
                        averageFPS = sum / fpsSamples.size();
                    }

                    if (averageFPS > 0) {
                        MessageBus.send(new Message("system/camera/fps", String.valueOf(averageFPS)));

                        fpsSamples.clear();
                    }
                }

                // Saves a single preview frame after a take-picture message with a value other
                // than "1" cleared pictureDone, provided preview mode is active.
                if (isTakingPicture && cameraMode == 0 && !pictureDone) {
                    processVideoFrame(data, width, height, false, -1L);
                    pictureDone = true;
                    return;
                }

                if (!recognizeEnabled) {
                    // camera recognition is disabled
                    return;
                }

                long recognizeMode = MainActivity.this.recognizeMode;

                // Still-picture modes are handled by takePicture from onMessage, so preview frames
                // skip them.
                if (recognizeMode == -1 || isRecognizeMode(recognizeMode) || isTakingPicture) {
                    // recognition mode is unset, handled by taking a picture, or taking picture is in progress
                    return;
                }

                // 预览相机
                cameraMode = 0;

                // The mode was copied above, so this frame still uses it after the reset.
                if (MainActivity.this.recognizeReset) {
                    MainActivity.this.recognizeMode = -1L;
                }
                // Stores the frame size that layoutPreview reads for the next preview layout.
                previewWidth = width;
                previewHeight = height;

                // Because cameraMode was just set to 0, native code receives the preview
                // rotate/mirror pair before the frame.
                applyImageConfig();

                processVideoFrame(data, width, height, true, recognizeMode);
            }
        });

        // The splash fills the width and the real display height measured above.
        splashView = new View(this);
        splashView.setBackgroundResource(R.drawable.splash);
        mUnityPlayer.addView(splashView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, metrics.heightPixels));
        this.fpsSamples = new LinkedList<>();
        recognizeEnabled = true;
        recognizeMode = -1L;
        /** 屏幕旋转初始化**/
        orientationListener = new OrientationListener(this, this);
        // Listening starts here and is also switched off in onPause and back on in onResume.
        orientationListener.enable();

    }

    /**
     * orientation: 1 正竖屏，2 正横屏，3 反竖屏，4 反横屏
     */
    static void onDeviceOrientationChanged(MainActivity activity, int orientation) {
        // Acts only on a new code while auto rotate is on. lastOrientation changes only here, so a
        // code reported while auto rotate was off still counts as new later. Each case re-reads
        // the real display size, swaps it to fit, sets the camera display rotation, re-applies any
        // stored preview rect, restarts the camera and then requests the matching platform
        // orientation.
        if (orientation != activity.lastOrientation && activity.autoRotateEnabled) {
            activity.displayMetrics = new DisplayMetrics();
            WindowManager windowManager = activity.getWindowManager();
            windowManager.getDefaultDisplay().getRealMetrics(activity.displayMetrics);
            activity.screenWidth = activity.displayMetrics.widthPixels;
            activity.screenHeight = activity.displayMetrics.heightPixels;
            activity.lastOrientation = orientation;
            if (orientation == 1) {
                LogUtils.d(activity.logTag, "正竖屏:");
                activity.orientationMode = 1;// 竖屏
                if (activity.screenWidth > activity.screenHeight) {
                    int width = activity.screenWidth;
                    activity.screenWidth = activity.screenHeight;
                    activity.screenHeight = width;
                }
                // Codes 1, 2, 3 and 4 use display rotations of 0, 90, 180 and 270 degrees
                // respectively.
                activity.cameraController.setDisplayRotation(Surface.ROTATION_0);
                if (!activity.previewRect.equals("")) {
                    activity.applyPreviewRect(activity.previewRect);
                }
                activity.restartCamera();
                activity.superSetRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            } else if (orientation == 2) {
                LogUtils.d(activity.logTag, "正横屏:");
                activity.orientationMode = 0;// 横屏
                if (activity.screenWidth < activity.screenHeight) {
                    int width = activity.screenWidth;
                    activity.screenWidth = activity.screenHeight;
                    activity.screenHeight = width;
                }
                activity.cameraController.setDisplayRotation(Surface.ROTATION_90);
                if (!activity.previewRect.equals("")) {
                    activity.applyPreviewRect(activity.previewRect);
                }
                activity.restartCamera();
                activity.superSetRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            } else if (orientation == 3) {
                LogUtils.d(activity.logTag, "反竖屏:");
                activity.orientationMode = 1;// 竖屏
                if (activity.screenWidth > activity.screenHeight) {
                    int width = activity.screenWidth;
                    activity.screenWidth = activity.screenHeight;
                    activity.screenHeight = width;
                }
                activity.cameraController.setDisplayRotation(Surface.ROTATION_180);
                if (!activity.previewRect.equals("")) {
                    activity.applyPreviewRect(activity.previewRect);
                }
                activity.restartCamera();
                activity.superSetRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);

            } else if (orientation == 4) {
                LogUtils.d(activity.logTag, "反横屏:");
                activity.orientationMode = 0;// 横屏
                if (activity.screenWidth < activity.screenHeight) {
                    int width = activity.screenWidth;
                    activity.screenWidth = activity.screenHeight;
                    activity.screenHeight = width;
                }
                activity.cameraController.setDisplayRotation(Surface.ROTATION_270);
                if (!activity.previewRect.equals("")) {
                    activity.applyPreviewRect(activity.previewRect);
                }
                activity.restartCamera();
                activity.superSetRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);

            }
        }
    }

    @Override
    public void onDestroy() {
        // Removes this listener directly from the bus list before the base teardown.
        MessageBus.getInstance().listeners.remove(this);

        super.onDestroy();
    }

    @Override
    public void onMessage(Message message) {
        LogUtils.i(LOG_TAG, "on message" + message.schema);

        // Request code 1 is the one matched in onRequestPermissionsResult.
        if (PERMISSION_REQUEST_KEY.equals(message.schema)) {
            String[] PERMISSIONS = {
                    Manifest.permission.CAMERA
            };
            ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
        } else if (RECOGNIZE_ENABLE_KEY.equals(message.schema)) {
            recognizeEnabled = true;
        } else if (RECOGNIZE_DISABLE_KEY.equals(message.schema)) {
            recognizeEnabled = false;
        } else if (UNITY_LOAD_KEY.equals(message.schema)) {
            // Fades the splash to transparent over 750 ms; only the end callback acts, removing
            // the view on the UI thread.
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(splashView, "alpha", 1, 0);
            objectAnimator.setDuration(750);
            objectAnimator.addListener(new Animator.AnimatorListener() {

                private void removeSplash() {
                    mUnityPlayer.removeView(splashView);
                }

                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    runOnUiThread(() -> removeSplash());
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            objectAnimator.start();
            // 向 Unity 发送应用与设备信息
            PackageInfo packageInfo = PackageUtils.getPackageInfo2(this, this.getPackageName());

            String versionName = null;
            if (null != packageInfo) versionName = packageInfo.versionName;
            MessageBus.send(new Message(APP_VERSION, versionName)); // 应用版本
            MessageBus.send(new Message(APP_CHANNEL, "001")); // 渠道号
            MessageBus.send(new Message(APP_PHASE, App.getInstance().getPhase())); // 线上环境
            MessageBus.send(new Message(DEVICE_MODEL, Build.MANUFACTURER + " " + Build.MODEL)); // 设备信息
            MessageBus.send(new Message(DEVICE_ID, App.getInstance().deviceId)); // 设备ID
            MessageBus.send(new Message(SYSTEM_NETWORK, App.getInstance().getNetworkType())); // 系统网络
            MessageBus.send(new Message(SYSTEM_VERSION, Build.VERSION.RELEASE)); // 系统版本
            MessageBus.send(new Message(SYSTEM_PLATFORM, "android")); // 系统平台
            MessageBus.send(new Message(APP_BUILD_TIME, App.getInstance().getBuildTime())); // 构建时间


            // 获取刘海屏(挖孔屏、水滴屏)的高度
            int notchHeight = 0;
            // 刘海屏高度(新)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // On API 28 and later, the top safe inset of the display cutout is used; the root
                // insets are null until the decor view is attached, which leaves the height 0.
                // Older versions fall back to the RomUtils and NotchUtils checks or to system
                // dimen resources.
                Window window = this.getWindow();
                if (window != null) {
                    WindowInsets windowInsets = window.getDecorView().getRootWindowInsets();
                    if (windowInsets != null) {
                        DisplayCutout cutout = windowInsets.getDisplayCutout();
                        if (cutout != null) notchHeight = cutout.getSafeInsetTop();
                    }
                }
            }
            // 刘海屏(华为)
            else if (RomUtils.isHuawei() && NotchUtils.hasHuaweiNotch(this)) {
                // Element 1 of the returned size array is taken as the height.
                notchHeight = NotchUtils.getHuaweiNotchSize(getApplicationContext())[1];
            }
            // 刘海屏(OPPO)
            else if (RomUtils.isOppo() && NotchUtils.hasOppoNotch(this)) {
                Context context = getApplicationContext();
                // The resource is looked up by name among the platform's resources; an id of 0
                // means it is absent and the height stays 0.
                int id = context.getResources().getIdentifier("notch_height", "dimen", "android");
                if (id > 0) notchHeight = context.getResources().getDimensionPixelSize(id);
            }
            // 挖孔屏(vivo、小米)
            else if (RomUtils.isVivo() || RomUtils.isXiaomi()) {
                Context context = getApplicationContext();
                // This branch takes the status bar height as the notch height.
                int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (id > 0) notchHeight = context.getResources().getDimensionPixelSize(id);
            }
            // 需要检测高度时进行相关配置
            if (notchHeight > 0) {
                // A positive height is posted and the window leaves full-screen mode; a height of
                // zero sends nothing.
                MessageBus.send(new Message(DEVICE_NOTCH_HEIGHT, String.valueOf(notchHeight)));
                runOnUiThread(() -> forceNotFullscreen());
            }

        } else if (PREVIEW_SHOW_KEY.equals(message.schema)) {
            // Kept so that later orientation changes can redo the layout with the same rect.
            previewRect = message.message;
            applyPreviewRect(previewRect);
        } else if (PREVIEW_HIDE_KEY.equals(message.schema)) {
            // The hidden state is stored as a non-empty rect, so later orientation changes still
            // call applyPreviewRect with it.
            previewRect = "1.0,1.0,1.0,1.0";
            runOnUiThread(() -> hideCameraView());
        } else if (MINI_PROGRAM.equals(message.schema)) {
            runOnUiThread(() -> ShareUtils.openMiniProgram());
        } else if (SHARE_PIC_TIMELINE.equals(message.schema)) {
            runOnUiThread(() -> shareToTimeline(message));
        } else if (SHARE_PIC_SESSION.equals(message.schema)) {
            runOnUiThread(() -> shareToSession(message));
        } else if (SET_PHASE.equals(message.schema)) {
            // commit writes synchronously before System.exit(0) ends the process, so the new phase
            // is stored for the next launch.
            PrefsCache prefsCache = PrefsCache.getInstance(App.getInstance(), "plato").putString("phase", message.message);
            if (prefsCache.preferences != null) {
                if (prefsCache.editor == null) {
                    prefsCache.editor = prefsCache.preferences.edit();
                }
                prefsCache.editor.commit();
            }
            System.exit(0);
        } else if (SCREEN_ROTATE.equals(message.schema)) {
            autoRotateEnabled = true;
        } else if (SCREEN_ROTATE_CLOSE.equals(message.schema)) {
            autoRotateEnabled = false;
        } else if (SCREEN_ROTATE_SET.equals(message.schema)) {
            // Turns auto rotate off. "0" to "3" select portrait, landscape, reverse portrait and
            // reverse landscape; any other value only turns auto rotate off.
            this.autoRotateEnabled = false;
            String rotate = message.message;
            if (rotate.equals("0")) {
                this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                superSetRequestedOrientation(this.requestedOrientation);
            } else if (rotate.equals("1")) {
                this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                superSetRequestedOrientation(this.requestedOrientation);
            } else if (rotate.equals("2")) {
                this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                superSetRequestedOrientation(this.requestedOrientation);
            } else if (rotate.equals("3")) {
                this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                superSetRequestedOrientation(this.requestedOrientation);
            }
        } else if (MODE_RECOGNIZE_KEY.equals(message.schema)) {
            // If getJsonMessage returns null, the previous mode and reset flag are kept and
            // nothing else changes.
            ModeMessage msg = message.getJsonMessage(ModeMessage.class);

            if (msg == null) {
                LogUtils.d(LOG_TAG, "mode message is null");

                return;
            }

            this.recognizeMode = msg.mode;
            this.recognizeReset = msg.isReset;
            // Clearing isTakingPicture lets preview recognition resume with the new mode.
            this.isTakingPicture = false;

            if (this.recognizeEnabled && isRecognizeMode(msg.mode)) {
                LogUtils.d(LOG_TAG, "do take picture");

                // Flag 256 produces the saved configuration picture; the other still-picture flags
                // send the picture to recognition.
                if (hasFlag(msg.mode, 256L)) {
                    takePicture(false);
                } else {
                    takePicture(true);
                }
            }
        } else if (CAMERA_PATH.equals(message.schema)) {
            // Blocks preview recognition until a mode, set-ok or reset message clears the flag.
            // "1" captures a still picture now; any other value lets the preview callback save its
            // next frame.
            isTakingPicture = true;
            String isPre = message.message;
            if (isPre.equals("1")) {
                takePicture(false);
            } else {
                pictureDone = false;
            }

        } else if (CAMERA_SET_OK.equals(message.schema)) {
            // The configuration and configSet are set before applyImageConfig so that the
            // configured pair reaches native code; cameraMode becomes -1 only afterwards.
            applyCameraConfig(message.message);
            configSet = true;
            applyImageConfig();
            isTakingPicture = false;
            cameraMode = -1;
            pictureDone = true;
        } else if (CAMERA_RESET.equals(message.schema)) {
            // Returns native code to the default pairs, again before cameraMode becomes -1.
            configSet = false;
            applyImageConfig();
            isTakingPicture = false;
            cameraMode = -1;
        } else if (CAMERA_SET_TEST.equals(message.schema)) {
            // Applies a trial configuration without setting configSet, and sets isTakingPicture so
            // preview recognition stays paused.
            applyCameraConfig(message.message);
            isTakingPicture = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener and camera pause together and resume in onResume; the camera is touched
        // only when the permission has been granted.
        orientationListener.disable();

        if (PermissionUtils.hasPermission(this, Manifest.permission.CAMERA)) {
            cameraController.stop();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            boolean gotAccess = true;
            // Any denied result sends not-ok, while an empty result array counts as granted.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    gotAccess = false;
                    break;
                }
            }
            MessageBus.send(new Message(gotAccess ? "permission/grant/ok" : "permission/grant/not-ok"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        orientationListener.enable();

        if (PermissionUtils.hasPermission(this, Manifest.permission.CAMERA)) {
            cameraController.start();
        }
    }

    /**
     * Both share helpers pass the message body to ShareUtils; shareToTimeline passes true and
     * shareToSession passes false.
     */
    private static void shareToSession(Message message) {
        ShareUtils.shareImage(message.message, false);
    }

    private static void shareToTimeline(Message message) {
        ShareUtils.shareImage(message.message, true);
    }

}
