/*
 * Immutable width-by-height pair compared by value: equals matches both fields, hashCode mixes
 * them, and toString prints the form 640x480.
 */
package fun.calrania.android.camera.model;

public final class Size2 {

    public final int width;

    public final int height;

    public Size2(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (this == o) {
            return true;
        }
        if (o instanceof Size2) {
            Size2 size = (Size2) o;
            return width == size.width &&
                    height == size.height;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Width is rotated by 16 bits before the XOR so that swapped sizes hash apart: 1x2 gives
        // 65538, while 2x1 gives 131073.
        return height ^
                ((width << (Integer.SIZE / 2)) | (width >>> (Integer.SIZE / 2)));
    }

    @Override
    public final String toString() {
        return width + "x" + height;
    }
}
