/*
 * Holds the camera configuration shared with CameraImpl. The setters only store values, which are
 * read when openCamera runs. The size getters return the lists CameraImpl fills, and these stay
 * null until a camera has been opened.
 */
package fun.calrania.android.camera;

import fun.calrania.android.camera.selector.SizeSelector;
import fun.calrania.android.camera.model.Size2;

import java.util.List;

public abstract class CameraSettings implements CameraApi {

    protected int cameraFacing;

    protected int displayRotation;

    protected List<Size2> pictureSizes;

    protected SizeSelector pictureSizeSelector;

    /**
     * Zero or negative means the highest rate the camera supports is used.
     */
    protected int fps;

    protected List<Size2> previewSizes;

    protected SizeSelector previewSizeSelector;

    /**
     * 0 released, 1 previewing, 2 picture pending, as set by CameraImpl.
     */
    protected int state;

    @Override
    public final void setDisplayRotation(int rotation) {
        this.displayRotation = rotation;
    }

    @Override
    public final void setPreviewSizeSelector(SizeSelector sizeSelector) {
        this.previewSizeSelector = sizeSelector;
    }

    @Override
    public final List<Size2> getPreviewSizes() {
        return this.previewSizes;
    }

    @Override
    public final void setCameraFacing(int facing) {
        this.cameraFacing = facing;
    }

    @Override
    public final void setPictureSizeSelector(SizeSelector sizeSelector) {
        this.pictureSizeSelector = sizeSelector;
    }

    @Override
    public final List<Size2> getPictureSizes() {
        return this.pictureSizes;
    }

    @Override
    public final void setFps(int fps) {
        this.fps = fps;
    }
}
