/*
 * Orders sizes by pixel count, smaller first; each product is taken in long, so 50000x50000 does
 * not overflow int.
 */
package fun.calrania.android.camera.selector;

import fun.calrania.android.camera.model.Size2;

import java.util.Comparator;

public final class AreaComparator implements Comparator<Size2> {

    @Override
    public final int compare(Size2 lhs, Size2 rhs) {
        return Long.signum((long) lhs.width * lhs.height -
                (long) rhs.width * rhs.height);
    }

}
