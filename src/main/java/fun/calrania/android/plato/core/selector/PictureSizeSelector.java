/*
 * Picks the camera picture size: the largest area among sizes that AspectComparator ranks equal to
 * 640x480, else the largest area overall.
 */
package fun.calrania.android.plato.core.selector;

import fun.calrania.android.camera.model.Size2;
import fun.calrania.android.camera.selector.AreaComparator;
import fun.calrania.android.camera.selector.AspectComparator;
import fun.calrania.android.camera.selector.SizeSelector;

import java.util.Collections;
import java.util.List;

/**
 * The largest size with the aspect of 640x480 (4:3), otherwise the largest size.
 */
public final class PictureSizeSelector implements SizeSelector {

    @Override
    public final Size2 select(List<Size2> sizes) {
        Size2 aspect = new Size2(640, 480);
        AspectComparator aspectComparator = new AspectComparator();
        AreaComparator areaComparator = new AreaComparator();
        Size2 selected = null;
        for (Size2 size : sizes) {
            // selected stays null until the first matching size, so the first match is taken and a
            // later one replaces it only with a strictly larger area; a tie keeps the earlier
            // size.
            if (aspectComparator.compare(size, aspect) == 0
                    && (selected == null || areaComparator.compare(size, selected) > 0)) {
                selected = size;
            }
        }
        // Reached only when no size matched; on an empty list Collections.max throws
        // NoSuchElementException.
        return selected != null ? selected : Collections.max(sizes, areaComparator);
    }
}
