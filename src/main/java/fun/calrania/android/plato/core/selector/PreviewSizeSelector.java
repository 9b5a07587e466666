/*
 * Chooses the camera preview size: exactly 640x480 if offered, else the largest by AreaComparator.
 */
package fun.calrania.android.plato.core.selector;

import fun.calrania.android.camera.model.Size2;
import fun.calrania.android.camera.selector.AreaComparator;
import fun.calrania.android.camera.selector.SizeSelector;

import java.util.Collections;
import java.util.List;

/**
 * 640x480 when the camera offers it, otherwise the largest size.
 */
public final class PreviewSizeSelector implements SizeSelector {

    @Override
    public final Size2 select(List<Size2> sizes) {
        Size2 preferred = new Size2(640, 480);
        // contains goes through Size2.equals, so the match depends on how Size2 defines equality.
        if (sizes.contains(preferred)) {
            return preferred;
        }
        // An empty list makes Collections.max throw NoSuchElementException.
        return Collections.max(sizes, new AreaComparator());
    }
}
