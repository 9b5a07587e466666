/*
 * Checked exception reporting camera open, configuration or capture failures.
 */
package fun.calrania.android.camera;

public final class CameraException extends Exception {

    public CameraException(String message) {
        super(message);
    }

    public CameraException(Throwable cause) {
        super(cause);
    }
}
