/*
 * Static logging helpers that forward to android.util.Log; the two-argument forms take their own
 * tag, while the one-argument d and e, and wtf, use a shared default tag that init replaces.
 */
package fun.calrania.android.plato.core.utils;

import android.content.Context;
import android.util.Log;

/**
 * Thin wrapper over android.util.Log; the one-argument forms use the tag given to init.
 */
public final class LogUtils {

    /**
     * Holds "LogUtils" until init runs; each init call overwrites it, and the last one wins.
     */
    private static String defaultTag = "LogUtils";

    public static void init(Context context, String tag) {
        defaultTag = tag;
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String msg) {
        Log.d(defaultTag, msg);
    }

    public static void e(String msg) {
        Log.e(defaultTag, msg);
    }

    /**
     * Logs the throwable with its stack trace at wtf priority under the default tag.
     */
    public static void wtf(Throwable throwable) {
        Log.wtf(defaultTag, throwable);
    }
}
