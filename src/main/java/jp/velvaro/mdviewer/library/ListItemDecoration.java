/*
 * Draws the theme's list divider below each visible RecyclerView row. getItemOffsets reserves the
 * divider's intrinsic height under each item, and onDraw paints the divider into that gap,
 * spanning the parent's width inside its left and right padding.
 */
package jp.velvaro.mdviewer.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ListItemDecoration extends RecyclerView.ItemDecoration {

    private static final int[] ATTRS = new int[] {
            android.R.attr.listDivider
    };

    private Drawable divider;

    public ListItemDecoration(Context context) {
        // Reads android:listDivider from the context's theme; the TypedArray is recycled once the
        // drawable has been taken.
        TypedArray typedArray = context.obtainStyledAttributes(ATTRS);

        divider = typedArray.getDrawable(0);

        typedArray.recycle();
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int count = parent.getChildCount();

        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // For a child whose bottom is 120 with no margin and a divider 2 high, the divider
            // fills 120 to 122.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, divider.getIntrinsicHeight());
    }
}
