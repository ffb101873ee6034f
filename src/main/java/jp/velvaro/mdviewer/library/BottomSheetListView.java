/*
 * Each of ListView's three constructors turns on nested scrolling right after super. The view then
 * hands its scrolls to a nested-scrolling parent whether it is inflated from XML or built in code.
 */
package jp.velvaro.mdviewer.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that takes part in nested scrolling, so it scrolls inside a BottomSheetDialog
 * instead of dragging the sheet.
 */
public class BottomSheetListView extends ListView {

    public BottomSheetListView(Context context) {
        super(context);
        setNestedScrollingEnabled(true);
    }

    public BottomSheetListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNestedScrollingEnabled(true);
    }

    public BottomSheetListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setNestedScrollingEnabled(true);
    }
}
