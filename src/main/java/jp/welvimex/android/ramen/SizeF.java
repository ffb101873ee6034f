/*
 * Immutable pair of float dimensions with value equality. Unlike Size, it accepts zero and
 * negative values, but the constructor rejects NaN and infinity.
 */
package jp.welvimex.android.ramen;

import android.support.annotation.NonNull;

public final class SizeF {

    public final float width;
    public final float height;

    public SizeF(float width, float height) throws IllegalArgumentException {
        requireFinite(width, "width");
        requireFinite(height, "height");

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
        if (o instanceof SizeF) {
            SizeF s = (SizeF) o;
            // Rejecting NaN at construction keeps this == comparison reflexive, since NaN never
            // equals itself.
            return (width == s.width) && (height == s.height);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Float.floatToIntBits(width) ^ Float.floatToIntBits(height);
    }

    @Override
    public String toString() {
        return "width=" + width + ", height=" + height;
    }

    /**
     * Checks NaN before infinity and names the field in the IllegalArgumentException message; zero
     * and negative values pass.
     */
    private static void requireFinite(final float value, @NonNull final String name) {
        if (Float.isNaN(value)) {
            throw new IllegalArgumentException(name + " must not be NaN.");
        }
        if (Float.isInfinite(value)) {
            throw new IllegalArgumentException(name + " must not be infinite.");
        }
    }

}
