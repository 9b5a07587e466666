/*
 * Strategy that picks one size from a list of candidates.
 */
package fun.calrania.android.camera.selector;

import fun.calrania.android.camera.model.Size2;

import java.util.List;

public interface SizeSelector {

    Size2 select(List<Size2> sizes);

}
