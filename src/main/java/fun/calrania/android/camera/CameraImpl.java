/*
 * Opens an android.hardware.Camera, chooses preview and picture sizes, configures its parameters,
 * and streams NV21 preview frames through one reused buffer. openCamera finds the camera by facing
 * and index, fills the size lists inherited from CameraSettings, and passes the chosen preview
 * size to the owning CameraView so it can rescale. It then starts preview into that view's
 * SurfaceTexture. The state field goes from 0 (released) to 1 (previewing) to 2 (picture pending),
 * and back to 1 once deliverPicture restarts preview. Facing, rotation, fps and selectors take
 * effect only if set before openCamera.
 */
package fun.calrania.android.camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;

import fun.calrania.android.camera.selector.AreaComparator;
import fun.calrania.android.camera.model.Size2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements Camera.PreviewCallback so onPreviewFrame below receives each frame written into the
 * buffer registered in openCamera.
 */
final class CameraImpl extends CameraSettings implements Camera.PreviewCallback {

    private Camera camera;

    private CameraView view;

    /**
     * Chosen preview size; also supplies the width and height reported with every frame.
     */
    private Size2 previewSize;

    private PreviewListener previewListener;

    /**
     * Chosen picture size, reported with every delivered picture.
     */
    private Size2 pictureSize;

    CameraImpl(CameraView cameraView) {
        this.view = cameraView;

        // State 0 means no camera is open, and takePicture refuses until openCamera sets 1; facing
        // defaults to the front camera.
        this.state = 0;
        this.cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        this.displayRotation = 0;
    }

    /**
     * Camera.takePicture stops the preview, so it is restarted here and the state goes back to
     * previewing, unless the camera was released while the picture was pending.
     */
    private void deliverPicture(PictureCallback pictureCallback, byte[] data, Camera pictureCamera) {
        if (pictureCallback != null) {
            pictureCallback.onPicture(data, this.pictureSize.width, this.pictureSize.height);
        }
        // Comparing with the camera that took the picture detects a release or reopen in between,
        // so preview is not restarted on a camera no longer held.
        if (this.camera == pictureCamera) {
            this.camera.startPreview();
            this.state = 1;
        }
    }

    @Override
    public final void release() {
        // Stops preview and clears the frame callback before releasing, so no further frames reach
        // onPreviewFrame; with nothing open, only the fields are reset.
        Camera currentCamera = this.camera;
        if (currentCamera != null) {
            currentCamera.stopPreview();
            this.camera.setPreviewCallback(null);
            this.camera.release();
        }
        this.camera = null;
        this.previewListener = null;
        this.state = 0;
    }

    @Override
    public final void openCamera(int index, PreviewListener listener) throws CameraException {
        Camera openedCamera;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int facingIndex = 0;
        int cameraId = 0;
        int orientation = 0;
        // Walks every camera id, counting only those with the requested facing, until the index-th
        // one is found. For example, with cameras 0 back, 1 front and 2 front, facing front and
        // index 1 stop at cameraId 2; if none matches, cameraId becomes -1.
        while (true) {
            if (cameraId >= Camera.getNumberOfCameras()) {
                cameraId = -1;
                break;
            }
            Camera.getCameraInfo(cameraId, cameraInfo);
            if (cameraInfo.facing == this.cameraFacing) {
                if (index == facingIndex) {
                    orientation = cameraInfo.orientation;
                    break;
                }
                facingIndex++;
            }
            cameraId++;
        }
        if (cameraId != -1) {
            try {
                openedCamera = Camera.open(cameraId);
                this.camera = openedCamera;
            } catch (RuntimeException e) {
                // Camera.open throws a RuntimeException when the camera is in use or access is
                // refused; it is wrapped so callers get a CameraException.
                throw new CameraException("Camera #" + cameraId + " failed to open: " + e.getLocalizedMessage());
            }
        } else {
            throw new CameraException("No camera facing " + this.cameraFacing + " was found.");
        }
        if (openedCamera != null) {
            Camera.Parameters parameters = openedCamera.getParameters();
            List<Camera.Size> previewSizeList = parameters.getSupportedPreviewSizes();
            if (previewSizeList == null || previewSizeList.isEmpty()) {
                // Once the camera is open, every failure path calls release before throwing so the
                // device is not left held.
                release();
                throw new CameraException("No supported preview size.");
            }
            if (this.previewSizes == null) {
                this.previewSizes = new ArrayList<>();
            }
            // The same list object is cleared and refilled on every open, so a list obtained
            // earlier from getPreviewSizes shows the latest camera's sizes.
            this.previewSizes.clear();
            for (Camera.Size size : previewSizeList) {
                this.previewSizes.add(new Size2(size.width, size.height));
            }
            Size2 selectedPreviewSize = null;
            if (this.previewSizeSelector != null) {
                selectedPreviewSize = this.previewSizeSelector.select(this.previewSizes);
            } else {
                // Without a selector, the maximum under AreaComparator is taken.
                selectedPreviewSize = Collections.max(this.previewSizes, new AreaComparator());
            }
            // A selector may return null, which aborts the open with an exception.
            if (selectedPreviewSize != null) {
                this.previewSize = selectedPreviewSize;
                List<Camera.Size> pictureSizeList = parameters.getSupportedPictureSizes();
                if (pictureSizeList == null || pictureSizeList.isEmpty()) {
                    release();
                    throw new CameraException("No supported picture size.");
                }
                if (this.pictureSizes == null) {
                    this.pictureSizes = new ArrayList<>();
                }
                this.pictureSizes.clear();
                for (Camera.Size size : pictureSizeList) {
                    this.pictureSizes.add(new Size2(size.width, size.height));
                }
                Size2 selectedPictureSize;
                if (this.pictureSizeSelector != null) {
                    selectedPictureSize = this.pictureSizeSelector.select(this.pictureSizes);
                } else {
                    selectedPictureSize = Collections.max(this.pictureSizes, new AreaComparator());
                }
                if (selectedPictureSize != null) {
                    this.pictureSize = selectedPictureSize;
                    parameters.setPreviewSize(selectedPreviewSize.width, selectedPreviewSize.height);
                    parameters.setPreviewFormat(ImageFormat.NV21);
                    // A positive fps is passed through as is; zero or negative picks the highest
                    // rate the camera reports.
                    if (this.fps > 0) {
                        parameters.setPreviewFrameRate(this.fps);
                    } else {
                        List<Integer> fpsList = parameters.getSupportedPreviewFrameRates();
                        if (fpsList != null && !fpsList.isEmpty()) {
                            parameters.setPreviewFrameRate(Collections.max(fpsList));
                        }
                    }
                    // Video stabilization is turned on only for the back camera, and only when
                    // supported.
                    if (this.cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK && parameters.isVideoStabilizationSupported()) {
                        parameters.setVideoStabilization(true);
                    }
                    parameters.setJpegQuality(100);
                    parameters.setPictureSize(selectedPictureSize.width, selectedPictureSize.height);
                    List<String> supportedFocusModes = parameters.getSupportedFocusModes();
                    // Continuous-video focus is set only if the camera lists it; otherwise the
                    // default focus mode stays.
                    if (supportedFocusModes != null && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    }
                    if (listener != null) {
                        listener.onPreviewSize(selectedPreviewSize.width, selectedPreviewSize.height);
                    }

                    CameraView cameraView = this.view;
                    // Setting the size and rotation before requestLayout lets CameraView.onMeasure
                    // rebuild its transform for the new frame shape.
                    cameraView.previewInfo = cameraView.new PreviewInfo(selectedPreviewSize.width, selectedPreviewSize.height, this.displayRotation);
                    cameraView.requestLayout();

                    // The listener is stored before preview starts, because onPreviewFrame reads
                    // it for each frame.
                    this.previewListener = listener;
                    try {
                        this.camera.setParameters(parameters);
                        int degrees;
                        // Maps the Surface.ROTATION_* constant to degrees; unknown values count as
                        // 0.
                        switch (this.displayRotation) {
                            case Surface.ROTATION_0: {
                                degrees = 0;
                                break;
                            }
                            case Surface.ROTATION_90: {
                                degrees = 90;
                                break;
                            }
                            case Surface.ROTATION_180: {
                                degrees = 180;
                                break;
                            }
                            case Surface.ROTATION_270: {
                                degrees = 270;
                                break;
                            }
                            default: {
                                degrees = 0;
                                break;
                            }
                        }
                        // Front camera preview is mirrored, so its orientation is compensated the other way
                        int displayOrientation = this.cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT ?
                            (360 - (orientation + degrees) % 360) % 360 : ((orientation - degrees) + 360) % 360;
                        // Worked examples: a back camera with sensor orientation 90 and rotation
                        // 90 gives (90 - 90 + 360) % 360 = 0, and a front camera with orientation
                        // 270 and rotation 0 gives (360 - 270) % 360 = 90.
                        this.camera.setDisplayOrientation(displayOrientation);
                        this.camera.setPreviewTexture(cameraView.getSurfaceTexture());
                        // One buffer sized for a full frame: NV21 uses 12 bits per pixel, so 1280
                        // x 720 needs 1280 * 720 * 12 / 8 = 1,382,400 bytes. Frames arrive only
                        // while a buffer is queued, which is why onPreviewFrame hands it back.
                        this.camera.addCallbackBuffer(new byte[((previewSize.width * previewSize.height) * ImageFormat.getBitsPerPixel(parameters.getPreviewFormat())) / 8]);
                        this.camera.setPreviewCallbackWithBuffer(this);
                        this.camera.startPreview();
                        this.state = 1;
                        return;
                    } catch (Exception e) {
                        // Any failure while applying parameters or starting preview releases the
                        // camera and wraps the cause.
                        release();
                        throw new CameraException(e);
                    }
                } else {
                    release();
                    throw new CameraException("No suitable camera picture size");
                }
            } else {
                release();
                throw new CameraException("No suitable camera preview size");
            }
        } else {
            throw new CameraException("Camera #" + cameraId + " was not found");
        }
    }

    @Override
    public final void takePicture(PictureCallback pictureCallback) {
        // Only a previewing camera can take a picture; while another picture is pending the state
        // is 2 and the request is rejected through onError.
        if (this.state != 1) {
            pictureCallback.onError(new CameraException("Camera state is not in preview."));
            return;
        }
        Camera currentCamera = this.camera;
        if (currentCamera != null) {
            // State 2 blocks further takePicture calls until deliverPicture restores 1.
            this.state = 2;
            // Only the JPEG callback is supplied; the shutter and raw callbacks are null.
            currentCamera.takePicture(null, null, (data, camera) -> deliverPicture(pictureCallback, data, camera));
        }
    }

    @Override
    public final void onPreviewFrame(byte[] data, Camera frameCamera) {
        // Reading the field once means the null check and the call see the same listener, even if
        // release clears the field in between.
        PreviewListener listener = this.previewListener;
        if (listener != null) {
            listener.onFrame(data, this.previewSize.width, this.previewSize.height);
        }
        // Returns the buffer to the camera's queue so the single buffer is reused for the next
        // frame; without this, frames stop arriving.
        frameCamera.addCallbackBuffer(data);
    }
}
