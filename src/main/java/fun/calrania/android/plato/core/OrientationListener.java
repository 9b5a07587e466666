/*
 * Maps the sensor angle from OrientationEventListener to the four codes that
 * MainActivity.onDeviceOrientationChanged takes, dropping angles between the accepted bands.
 */
package fun.calrania.android.plato.core;

import android.content.Context;
import android.view.OrientationEventListener;

final class OrientationListener extends OrientationEventListener {
    final MainActivity activity;

    OrientationListener(MainActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public final void onOrientationChanged(int orientation) {
        // Reported for example when the device lies flat.
        if (orientation == ORIENTATION_UNKNOWN) {
            return;
        }
        // 1 正竖屏，2 正横屏，3 反竖屏，4 反横屏
        int code;
        // Bands: below 10 or above 350 gives 1, 81 to 99 gives 4, 171 to 189 gives 3, and 261 to
        // 279 gives 2; any other angle is dropped. Example: 270 gives 2, while 45 is ignored.
        if (orientation >= 10 && orientation <= 350) {
            if (orientation < 100 && orientation > 80) {
                code = 4;
            } else if (orientation >= 190 || orientation <= 170) {
                if (orientation < 280 && orientation > 260) {
                    code = 2;
                } else {
                    return;
                }
            } else {
                code = 3;
            }
        } else {
            code = 1;
        }

        MainActivity.onDeviceOrientationChanged(this.activity, code);
    }
}
