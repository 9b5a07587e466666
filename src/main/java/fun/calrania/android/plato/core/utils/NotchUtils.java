package fun.calrania.android.plato.core.utils;

import android.content.Context;

/**
 * Notch queries of ROMs older than Android P. Huawei's go through its HwNotchSizeUtil by
 * reflection, so a device without it reports no notch.
 */
public final class NotchUtils {

    private static Object callHuaweiNotchUtil(Context context, String method) throws Exception {
        Class<?> util = context.getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
        return util.getMethod(method).invoke(null);
    }

    public static boolean hasHuaweiNotch(Context context) {
        try {
            return (Boolean) callHuaweiNotchUtil(context, "hasNotchInScreen");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns {width, height}, or {0, 0} without Huawei's util.
     */
    public static int[] getHuaweiNotchSize(Context context) {
        try {
            return (int[]) callHuaweiNotchUtil(context, "getNotchSize");
        } catch (Exception e) {
            return new int[]{0, 0};
        }
    }

    public static boolean hasOppoNotch(Context context) {
        return context.getPackageManager()
                .hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }
}
