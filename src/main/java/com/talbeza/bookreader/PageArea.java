/*
 * Holds a page number and a rectangle on that page, both fixed at creation within this package;
 * only the page number is exposed.
 */
package com.talbeza.bookreader;

import android.graphics.RectF;
import android.support.annotation.NonNull;

/**
 * ページ内の領域を表すクラス
 */
public class PageArea {

    // 領域の含まれるページ
    private final int pageNumber;

    // 領域
    @NonNull
    private final RectF bounds;

    PageArea(int pageNumber, @NonNull RectF bounds) {
        this.pageNumber = pageNumber;
        this.bounds = bounds;
    }

    public int getPageNumber() {
        return pageNumber;
    }

}
