/*
 * Immutable description of a page or spread: its item, layout, index, scroll access and
 * orientation. The constructor keeps a scroll mode other than NONE only for CENTER layout.
 * Otherwise it logs the pair and forces NONE. withIndex copies everything with a new index.
 */
package jp.welvimex.android.chogazo.core;

import android.support.annotation.NonNull;

import jp.welvimex.android.chogazo.core.util.CgvLog;

/**
 * The spread or page item information.
 */
public class SheetItem {

    public final PageItem item;
    public final SheetLayout layout;
    public final int index;
    public final AccessScroll scroll;
    public final AccessOrientation orientation;

    public SheetItem(@NonNull PageItem item, @NonNull SheetLayout layout, int index) {
        this(item, layout, index, AccessScroll.NONE, AccessOrientation.BOTH);
    }

    public SheetItem(@NonNull PageItem item, @NonNull SheetLayout layout, int index,
                     @NonNull AccessScroll scroll, @NonNull AccessOrientation orientation) {
        if (!(layout == SheetLayout.CENTER || scroll == AccessScroll.NONE)) {
            CgvLog.debug("SheetLayout=%s, AccessScroll=%s", layout, scroll);
            scroll = AccessScroll.NONE;
        }
        this.item = item;
        this.layout = layout;
        this.index = index;
        this.scroll = scroll;
        this.orientation = orientation;
    }

    @NonNull
    SheetItem withIndex(int newIndex) {
        // Goes through the full constructor, so the scroll check runs again on the copy.
        return new SheetItem(item, layout, newIndex, scroll, orientation);
    }

    boolean isSpread() {
        return false;
    }
}
