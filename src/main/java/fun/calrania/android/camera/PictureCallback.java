/*
 * Receives a captured picture with its size, or a capture error.
 */
package fun.calrania.android.camera;

public interface PictureCallback {

    void onError(CameraException cameraException);

    void onPicture(byte[] data, int width, int height);
}
