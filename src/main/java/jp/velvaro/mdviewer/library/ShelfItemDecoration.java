/*
 * Draws a repeating shelf background behind the grid and gives each item fixed spacing. The
 * constructor cuts one shelf bitmap, with a separate resource for right-to-left, into a left cap,
 * a stretchable body and a right cap. onDraw stacks rows of these, each as tall as the bitmap,
 * from just above the first visible child down past the bottom of the clip. getItemOffsets gives
 * every item the same padding, which ShelfFragment also adds into the grid column width.
 */
package jp.velvaro.mdviewer.library;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import jp.velvaro.mdviewer.R;

public class ShelfItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable leftCap;
    private Drawable body;
    private Drawable rightCap;

    int horizontalSpacing;
    int topSpacing;
    int bottomSpacing;

    ShelfItemDecoration(Context context, boolean rtl) {
        Resources resources = context.getResources();
        int resId = rtl ? R.drawable.bg_shelf_r : R.drawable.bg_shelf;
        // Cap widths come from dimension resources; the body is whatever width remains in the
        // bitmap.
        int leftWidth = resources.getDimensionPixelSize(R.dimen.bg_shelf_cap_left);
        int rightWidth = resources.getDimensionPixelSize(R.dimen.bg_shelf_cap_right);
        int bodyWidth;

        Bitmap src = BitmapFactory.decodeResource(resources, resId);
        int height = src.getHeight();

        Bitmap leftBitmap = Bitmap.createBitmap(src, 0, 0, leftWidth, height);
        leftCap = new BitmapDrawable(resources, leftBitmap);
        leftWidth += 0;

        // Example: a 300 px bitmap with 20 px and 30 px caps gives a body from x=20 to x=270, and
        // the right cap starts at 270.
        bodyWidth = src.getWidth() - leftWidth - rightWidth;
        Bitmap bodyBitmap = Bitmap.createBitmap(src, leftWidth, 0, bodyWidth, height);
        body = new BitmapDrawable(resources, bodyBitmap);

        Bitmap rightBitmap = Bitmap.createBitmap(src, leftWidth + bodyWidth, 0, rightWidth, height);
        rightCap = new BitmapDrawable(resources, rightBitmap);

        horizontalSpacing = resources.getDimensionPixelSize(R.dimen.library_shelf_horizontal_spacing);
        topSpacing = resources.getDimensionPixelSize(R.dimen.library_shelf_top_spacing);
        bottomSpacing = resources.getDimensionPixelSize(R.dimen.library_shelf_bottom_spacing);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Row height is the body bitmap's intrinsic height.
        int height = body.getIntrinsicHeight();

        int top = 0;
        if (parent.getChildCount() > 0) {
            // Rows start one row above the first child's decorated top, so they scroll with the
            // content. Example: child top 40, topSpacing 8, padding 0, height 200 gives top -168,
            // then rows at 32, 232 and so on. With no children, rows start at 0.
            top = parent.getChildAt(0).getTop() - topSpacing - parent.getPaddingTop() - height;
        }
        Rect drawBounds = c.getClipBounds();
        // The caps keep their natural width at the clip edges; the body is stretched between them.
        int leftRight = drawBounds.left + leftCap.getIntrinsicWidth();
        int rightLeft = drawBounds.right - rightCap.getIntrinsicWidth();

        while (top < drawBounds.bottom) {
            Rect rect = new Rect(drawBounds.left, top, leftRight, top + height);

            leftCap.setBounds(rect);
            leftCap.draw(c);

            rect.left = leftRight;
            rect.right = rightLeft;
            body.setBounds(rect);
            body.draw(c);

            rect.left = rightLeft;
            rect.right = drawBounds.right;
            rightCap.setBounds(rect);
            rightCap.draw(c);

            top += height;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Same offsets for every item; view, parent and state are not used.
        outRect.set(horizontalSpacing, topSpacing, horizontalSpacing, bottomSpacing);
    }
}
