/*
 * Orders sizes by width/height ratio in float, so 1920x1080 and 1280x720 tie; zero height yields
 * infinity or NaN.
 */
package fun.calrania.android.camera.selector;

import fun.calrania.android.camera.model.Size2;

import java.util.Comparator;

public final class AspectComparator implements Comparator<Size2> {

    @Override
    public final int compare(Size2 lhs, Size2 rhs) {
        return Float.compare((float) lhs.width / lhs.height,
                (float) rhs.width / rhs.height);
    }

}
