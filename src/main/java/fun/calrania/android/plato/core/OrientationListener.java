package fun.calrania.android.plato.core;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Maps sensor degrees to the 1-4 codes used by onDeviceOrientationChanged.
 */
final class OrientationListener extends OrientationEventListener {
    final MainActivity activity;

    OrientationListener(MainActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public final void onOrientationChanged(int orientation) {
        // -1 is ORIENTATION_UNKNOWN, reported for example when the device lies flat.
        if (orientation == -1) {
            return;
        }
        // 1 正竖屏，2 正横屏，3 反竖屏，4 反横屏
        int j;
        // Angles within 10° of 0 map to 1, 81-99 to 4, 171-189 to 3 and 261-279 to 2. Angles in
        // between return early, so the last orientation holds.
        if (orientation >= 10 && orientation <= 350) {
            if (orientation < 100 && orientation > 80) {
                j = 4;
            } else if (orientation >= 190 || orientation <= 170) {
                if (orientation < 280 && orientation > 260) {
                    j = 2;
                } else {
                    return;
                }
            } else {
                j = 3;
            }
        } else {
            j = 1;
        }

        MainActivity.onDeviceOrientationChanged(this.activity, j);
    }
}
