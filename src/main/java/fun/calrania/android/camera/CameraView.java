/*
 * Shows the camera preview in a TextureView and forwards configuration to a CameraImpl it creates
 * with itself as owner. start opens the camera at once if the surface texture exists; otherwise it
 * registers as the surface listener and opens in onSurfaceTextureAvailable. Open failures go to
 * the preview listener's onError. CameraImpl writes previewInfo and requests layout, and onMeasure
 * turns that into a center-crop transform. Setters must be called before start for their values to
 * be used.
 */
package fun.calrania.android.camera;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import fun.calrania.android.camera.selector.SizeSelector;
import fun.calrania.android.camera.model.Size2;

import java.util.List;

public final class CameraView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * Index among the cameras of the chosen facing; start resets it to 0, the first one.
     */
    private int cameraId;

    public final CameraApi camera;

    /**
     * Also receives open errors; with no listener set, those errors are dropped.
     */
    private PreviewListener previewListener;

    /**
     * Written by CameraImpl after it chooses a preview size; until then it is null and the view is
     * left untransformed.
     */
    PreviewInfo previewInfo;

    public CameraView(Context context) {
        super(context, null, 0);
        camera = new CameraImpl(this);
    }

    private void openCamera() {
        try {
            this.camera.openCamera(this.cameraId, this.previewListener);
        } catch (CameraException e) {
            if (this.previewListener != null) {
                this.previewListener.onError(e);
            }
        }
    }

    public final void start() {
        this.cameraId = 0;
        if (isAvailable()) {
            openCamera();
        } else {
            setSurfaceTextureListener(this);
        }
    }

    public final void stop() {
        this.camera.release();
    }

    public final List<Size2> getPictureSizes() {
        return this.camera.getPictureSizes();
    }

    public final List<Size2> getPreviewSizes() {
        return this.camera.getPreviewSizes();
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (this.previewInfo != null) {
            int width = this.previewInfo.width;
            int height = this.previewInfo.height;
            int rotation = this.previewInfo.rotation;
            Matrix matrix = new Matrix();
            int measuredWidth = getMeasuredWidth();
            int measuredHeight = getMeasuredHeight();
            int centerX = measuredWidth >> 1;
            int centerY = measuredHeight >> 1;
            float scaleX, scaleY;
            // In natural rotations the camera frame is landscape, so width and height are swapped
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                scaleX = (float) height / measuredWidth;
                scaleY = (float) width / measuredHeight;
            } else {
                scaleX = (float) width / measuredWidth;
                scaleY = (float) height / measuredHeight;
            }

            // TextureView stretches the frame to the view, so the first scale restores the frame's
            // aspect ratio and the second enlarges until both sides fill, cropping the rest.
            // Example: a 1280 x 720 frame at rotation 0 in a 1080 x 1800 view gives scaleX
            // 720/1080 = 0.667, scaleY 1280/1800 = 0.711 and max 1.5, for a final 1.0 by 1.067.
            matrix.postScale(scaleX, scaleY, centerX, centerY);
            float max = Math.max(1.0F / scaleX, 1.0F / scaleY);
            matrix.postScale(max, max, centerX, centerY);
            setTransform(matrix);
        }
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        openCamera();
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    public final void setCameraFacing(int facing) {
        this.camera.setCameraFacing(facing);
    }

    public final void setCameraPreviewListener(PreviewListener listener) {
        this.previewListener = listener;
    }

    public final void setDisplayRotation(int rotation) {
        this.camera.setDisplayRotation(rotation);
    }

    public final void setFps(int fps) {
        this.camera.setFps(fps);
    }

    public final void setPictureSizeSelector(SizeSelector sizeSelector) {
        this.camera.setPictureSizeSelector(sizeSelector);
    }

    public final void setPreviewSizeSelector(SizeSelector sizeSelector) {
        this.camera.setPreviewSizeSelector(sizeSelector);
    }

    /**
     * Snapshot of the chosen preview width, height and display rotation, read by onMeasure.
     */
    final class PreviewInfo {

        final int width;

        final int height;

        final int rotation;

        PreviewInfo(int width, int height, int rotation) {
            this.width = width;
            this.height = height;
            this.rotation = rotation;
        }
    }
}
