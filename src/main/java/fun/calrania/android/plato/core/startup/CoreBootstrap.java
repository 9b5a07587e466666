package fun.calrania.android.plato.core.startup;

import android.content.Context;

/**
 * Loads OpenCV's native library, which the image code of MainActivity needs.
 */
public final class CoreBootstrap {

    public static void init(Context context) {
        nu.pattern.OpenCV.loadLocally();
    }
}
