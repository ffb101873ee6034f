/*
 * Immutable margins between page text and page edge, one per side, given in top, right, bottom,
 * left order.
 */
package com.talbeza.bookreader;

import android.support.annotation.IntRange;

/**
 * ページのテキストとページ端との間の余白を示すクラス
 */
public class MarginSet {
    // 各辺の余白
    @IntRange
    public final int top;
    @IntRange
    public final int right;
    @IntRange
    public final int bottom;
    @IntRange
    public final int left;

    public MarginSet(@IntRange int top, @IntRange int right, @IntRange int bottom, @IntRange int left) {
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.left = left;
    }

    /**
     * Defaults are 10 at top and bottom and 24 at right and left.
     */
    public MarginSet() {
        this(10, 24, 10, 24);
    }

}
