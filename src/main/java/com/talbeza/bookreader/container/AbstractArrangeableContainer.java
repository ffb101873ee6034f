/*
 * Adds a page progression direction (left-to-right by default) and a page layout (DEFAULT) to
 * fixed-layout containers, and converts a layout into the core library's SheetLayout for
 * subclasses that build a Book.
 */
package com.talbeza.bookreader.container;

import android.support.annotation.NonNull;

import jp.welvimex.android.chogazo.core.SheetLayout;

public abstract class AbstractArrangeableContainer extends AbstractFixedLayoutContainer {

    @NonNull
    private PageProgressionDirection progressionDirection = PageProgressionDirection.LEFT_TO_RIGHT;
    @NonNull
    private PageLayout pageLayout = PageLayout.DEFAULT;

    @NonNull
    public PageProgressionDirection getPageProgressionDirection() {
        return progressionDirection;
    }

    @NonNull
    public PageLayout getPageLayout() {
        return pageLayout;
    }

    /**
     * CENTER, LEFT and RIGHT map one to one; DEFAULT has no fixed side, so it becomes RIGHT when
     * isRightToLeft is true and LEFT otherwise.
     */
    @NonNull
    SheetLayout toSheetLayout(@NonNull PageLayout pageLayout, boolean isRightToLeft) {
        switch (pageLayout) {
            case CENTER:
                return SheetLayout.CENTER;
            case LEFT:
                return SheetLayout.LEFT;
            case RIGHT:
                return SheetLayout.RIGHT;
            case DEFAULT:
            default:
                return isRightToLeft ? SheetLayout.RIGHT : SheetLayout.LEFT;
        }
    }
}
