/*
 * Stand-in for the native recognition SDK (libplato can't be had here). It keeps what it is given
 * and reports each call through the log callback; it recognises nothing and checks no key.
 */
package fun.calrania.android.plato.core.jni;

public final class PlatoJNI {

    public interface LogCallback {
        void onLog(int level, String tag, String message);
    }

    private static LogCallback logCallback;

    private static String deviceId;

    private static int transform;

    private static boolean mirror;

    public static void setLogCallback(LogCallback callback) {
        logCallback = callback;
    }

    public static void init(String appKey, String appSecret, String deviceId, String operator,
                            String signature, String device, String os, String environment) {
        PlatoJNI.deviceId = deviceId;
        log("init device " + deviceId + ", operator " + operator + ", signature " + signature
                + ", " + device + ", " + os + ", " + environment);
    }

    public static void setImageConfig(int transform, boolean mirror) {
        PlatoJNI.transform = transform;
        PlatoJNI.mirror = mirror;
        log("setImageConfig " + transform + "," + mirror);
    }

    public static void inputImage(long matAddr, long mode) {
        log("inputImage mode " + mode + " for device " + deviceId + " with config " + transform
                + "," + mirror);
    }

    private static void log(String message) {
        if (logCallback != null) {
            logCallback.onLog(1, "plato", message);
        }
    }
}
