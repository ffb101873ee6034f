/*
 * Immutable pair of integer dimensions with value equality; the constructor throws
 * IllegalArgumentException for a zero or negative width or height, so both are always above zero.
 */
package jp.welvimex.android.mars.core.util;

public final class Size {

    public final int width;
    public final int height;

    public Size(int width, int height) throws IllegalArgumentException {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("width=" + width + ", height=" + height);
        }
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (this == o) {
            return true;
        }
        if (o instanceof Size) {
            Size s = (Size) o;
            return (width == s.width) && (height == s.height);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Swaps the 16-bit halves of width before the XOR with height, so width 1, height 1 gives
        // 65536 ^ 1 = 65537.
        return (width << 16 | width >>> 16) ^ height;
    }

    @Override
    public String toString() {
        return "width=" + width + ", height=" + height;
    }

}
