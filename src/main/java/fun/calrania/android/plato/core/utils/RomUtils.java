/*
 * Identifies the device maker by comparing Build.MANUFACTURER, ignoring case, with one fixed
 * lower-case name per method.
 */
package fun.calrania.android.plato.core.utils;

import android.os.Build;

/**
 * Tells the phone makers apart by Build.MANUFACTURER.
 */
public final class RomUtils {

    public static boolean isHuawei() {
        // Calling equalsIgnoreCase on the literal returns false rather than throwing if
        // MANUFACTURER is null.
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isOppo() {
        return "oppo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isVivo() {
        return "vivo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isXiaomi() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
