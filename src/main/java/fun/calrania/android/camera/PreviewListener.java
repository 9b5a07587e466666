/*
 * Receives preview frames, the chosen preview size, and open errors.
 */
package fun.calrania.android.camera;

public interface PreviewListener {

    void onError(CameraException cameraException);

    void onFrame(byte[] data, int width, int height);

    void onPreviewSize(int width, int height);
}
