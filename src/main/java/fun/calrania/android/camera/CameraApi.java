package fun.calrania.android.camera;

import fun.calrania.android.camera.selector.SizeSelector;
import fun.calrania.android.camera.model.Size2;

import java.util.List;

/**
 * The setters only record values that are applied when a camera is next opened. The size getters
 * return null until a camera has been opened at least once, and afterwards they reflect the most
 * recently opened camera.
 */
public interface CameraApi {

    /**
     * 得到可选的 预览尺寸 列表
     * @return {@link Size2}
     */
    List<Size2> getPreviewSizes();

    /**
     * 得到可选的 图片尺寸 列表
     * @return {@link Size2}
     */
    List<Size2> getPictureSizes();

    /**
     * 打开摄像头
     *
     * @param index 摄像头下标 值 0 表示打开指定朝向的第一个摄像头
     * @param previewListener 预览数据监听
     * @throws CameraException 找不到可用摄像头
     */
    void openCamera(int index, PreviewListener previewListener) throws CameraException;

    /**
     * 释放摄像头
     */
    void release();

    /**
     * 拍摄图片
     *
     * @param pictureCallback 拍摄图片回调
     */
    void takePicture(PictureCallback pictureCallback);

    /**
     * 显示方向
     *
     * @value {@link android.view.Surface#ROTATION_0}
     * @value {@link android.view.Surface#ROTATION_90}
     * @value {@link android.view.Surface#ROTATION_180}
     * @value {@link android.view.Surface#ROTATION_270}
     *
     * @param displayRotation 摄像头数据 旋转方向
     */
    void setDisplayRotation(int displayRotation);

    /**
     * 摄像头朝向
     *
     * @value {@link android.hardware.Camera.CameraInfo#CAMERA_FACING_BACK}
     * @value {@link android.hardware.Camera.CameraInfo#CAMERA_FACING_FRONT}
     *
     * @param facing 摄像头朝向
     */
    void setCameraFacing(int facing);

    /**
     * 设置 预览帧数
     *
     * @param fps 帧数
     */
    void setFps(int fps);

    /**
     * 设置 预览尺寸 选择器
     * <p>
     *     默认 选择数据尺寸最大的
     *
     * @param previewSizeSelector 预览尺寸 选择器
     */
    void setPreviewSizeSelector(SizeSelector previewSizeSelector);

    /**
     * 设置 图片尺寸 选择器
     * <p>
     *     默认 选择数据尺寸最大的
     *
     * @param pictureSizeSelector 图片尺寸 选择器
     */
    void setPictureSizeSelector(SizeSelector pictureSizeSelector);
}
