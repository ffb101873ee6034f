/*
 * A grid layout manager whose span count follows the available width: each measure pass fits as
 * many fixed-width columns as the width allows, never fewer than one.
 */
package jp.velvaro.mdviewer.library;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ShelfLayoutManager extends GridLayoutManager {
    private int columnWidth;

    public ShelfLayoutManager(Context context, int columnWidth) {
        super(context, 1);
        this.columnWidth = columnWidth;
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        super.onMeasure(recycler, state, widthSpec, heightSpec);
        int width = View.MeasureSpec.getSize(widthSpec);
        // Example: width 1080 with 250 px columns gives 4 spans; width 200 gives 0, which is
        // raised to 1.
        setSpanCount(Math.max(width / columnWidth, 1));
    }
}
