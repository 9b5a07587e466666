package fun.calrania.android.plato.core.utils;

import android.content.Context;

import com.umeng.commonsdk.UMConfigure;

/**
 * Completes the analytics set-up that App begins with UMConfigure.preInit.
 */
public final class SdkInitializer {

    public static void init(Context context) {
        UMConfigure.init(context, "YOUR_UMENG_APP_KEY", "001", UMConfigure.DEVICE_TYPE_PHONE, null);
    }
}
