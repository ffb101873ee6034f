/*
 * Holds the latest scale and fitting values for a spread plus a packed flag word, all replaced
 * together by update. A new instance starts at scale 1, reflowable scale 0, fitting scale 1, zero
 * fitting size and no flags. Bits 2 and 3 of the flag word are read as booleans, and higher bit
 * fields are read as small codes.
 */
package jp.welvimex.android.mars.core;

import android.support.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

class SpreadMetrics {

    /**
     * Source-retention marker annotations with no members; they label an int as such a code but
     * check nothing.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface AcsOrientation {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface AcsScroll {
    }

    private float currentScaleFactor;
    private float currentReflowableScaleFactor;
    private float fittingScaleFactor;
    private int fittingWidth;
    private int fittingHeight;
    private int flags;

    SpreadMetrics() {
        currentScaleFactor = 1.0f;
        currentReflowableScaleFactor = 0.0f;
        fittingScaleFactor = 1.0f;
        fittingWidth = 0;
        fittingHeight = 0;
        flags = 0;
    }

    /**
     * The flag word is not included in this text.
     */
    @Override
    @NonNull
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("SpreadMetrics(");
        sb.append("currentScaleFactor=").append(currentScaleFactor)
                .append(", currentReflowableScaleFactor=")
                .append(currentReflowableScaleFactor)
                .append(", fittingScaleFactor=")
                .append(fittingScaleFactor)
                .append(", fittingWidth=").append(fittingWidth)
                .append(", fittingHeight=").append(fittingHeight);
        sb.append(")");
        return sb.toString();
    }

    /**
     * Overwrites all six fields in one call, so partial updates are not possible.
     */
    void update(float scaleFactor, float reflowableScaleFactor, float fittingScaleFactor,
                int fittingWidth, int fittingHeight, int flags) {
        this.currentScaleFactor = scaleFactor;
        this.currentReflowableScaleFactor = reflowableScaleFactor;
        this.fittingScaleFactor = fittingScaleFactor;
        this.fittingWidth = fittingWidth;
        this.fittingHeight = fittingHeight;
        this.flags = flags;
    }

    float getFittingScaleFactor() {
        return fittingScaleFactor;
    }

    // Bits 4-6 of the flags.
    @AcsOrientation
    int getAcsOrientation() {
        // Example: flags 0xB4, binary 1011 0100, shifted right by 4 gives 1011, and masking with 7
        // leaves 3.
        return (flags >> 4) & 0x07;
    }

    // Bits 7-8 of the flags.
    @AcsScroll
    int getAcsScroll() {
        // For the same 0xB4 this gives 1, since bit 7 is set and bit 8 is clear.
        return (flags >> 7) & 0x03;
    }

    boolean isSpreadEnabled() {
        // For 0xB4, bit 2 (value 4) is set, so this returns true, while isVisible returns false
        // because bit 3 is clear.
        return ((flags & (1 << 2)) != 0);
    }

    boolean isVisible() {
        return ((flags & (1 << 3)) != 0);
    }

    int getFlags() {
        return flags;
    }
}
