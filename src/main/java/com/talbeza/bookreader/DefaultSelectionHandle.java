/*
 * Draws one end of a text selection, chosen by Type, as a thin line on the selection edge plus a
 * handle image, and tests whether a touch falls on that image. Both images are looked up by
 * resource name in the view's own package at construction; a missing one stays null and disables
 * its drawing step, and a missing handle also makes hitTest return false. Horizontal text puts the
 * line on the left or right edge with the handle centred below it. Vertical text puts the line on
 * the top or bottom edge, with the handle beside the bounds. hitTest reuses getHandleBounds, so
 * the touch area matches the drawn image.
 */
package com.talbeza.bookreader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

/**
 * デフォルトの選択範囲ハンドル実装クラス。
 */
class DefaultSelectionHandle implements SelectionHandle {
    /** 選択範囲ハンドルの種別。 */
    public enum Type {
        START,
        END,
    }

    @NonNull
    private final SelectionHandleView view;
    @NonNull
    private final Type handleType;
    private final Drawable handleDrawable;
    private final Drawable lineDrawable;

    DefaultSelectionHandle(@NonNull SelectionHandleView view, @NonNull Type handleType) {
        this.view = view;
        this.handleType = handleType;

        final Context localContext = view.getContext();
        final Resources res = localContext.getResources();
        final String packageName = localContext.getPackageName();

        // getIdentifier returns 0 for an unknown name, and getDrawable then throws
        // NotFoundException, which loadDrawable turns into null.
        this.handleDrawable = loadDrawable(res, res.getIdentifier(
                getDrawableName(handleType), "drawable", packageName));
        this.lineDrawable = loadDrawable(res, res.getIdentifier(
                "publus_select_handle_line", "drawable", packageName));
    }

    private static String getDrawableName(Type handleType) {
        switch (handleType) {
        case START:
            return "publus_select_handle_start";
        case END:
            return "publus_select_handle_end";
        default:
            // Unreachable while Type has only START and END.
            throw new AssertionError();
        }
    }

    private static Drawable loadDrawable(Resources res, int id) {
        try {
            return res.getDrawable(id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    @Override
    public void draw(@NonNull Canvas c, @NonNull SelectionHandleParameters params) {
        // The line is drawn first so the handle image lies over it.
        drawLine(c, params);
        drawHandle(c, params);
    }

    private void drawLine(@NonNull Canvas c, @NonNull SelectionHandleParameters params) {
        if (lineDrawable == null) {
            return;
        }

        final Rect lineBounds = getLineBounds(params);

        lineDrawable.setBounds(lineBounds);
        lineDrawable.draw(c);
    }

    private Rect getLineBounds(SelectionHandleParameters params) {
        final RectF bounds = params.getBounds();
        final Rect lineBounds = new Rect(
                Math.round(bounds.left), Math.round(bounds.top),
                Math.round(bounds.right), Math.round(bounds.bottom));

        final float density = view.getContext().getResources().getDisplayMetrics().density;

        final TextDirection direction = params.getDirection();
        if (direction == TextDirection.LEFT_TO_RIGHT) {
            // 始端と終端では線分の位置が異なる。
            switch (handleType) {
            case START:
                // The start line collapses onto the left edge, the end line onto the right.
                lineBounds.right = lineBounds.left;
                break;
            case END:
                lineBounds.left = lineBounds.right;
                break;
            }

            // Widens the line by density pixels per side: at density 2.0 a zero-width line at
            // x=100 spans 98 to 102; the cast truncates, so density 1.5 widens by 1.
            lineBounds.inset(-(int)density, 0);
            if (handleDrawable != null) {
                // Lengthens the line by an eighth of the handle height at each end; a 48 px handle
                // adds 6 px above and below.
                lineBounds.inset(0, -handleDrawable.getIntrinsicHeight() / 8);
            }
            return lineBounds;
        }

        if (direction != TextDirection.TOP_TO_BOTTOM) {
            // Only the two directions are handled; any other throws.
            throw new AssertionError();
        }

        // 始端と終端では線分の位置が異なる。
        switch (handleType) {
        case START:
            lineBounds.bottom = lineBounds.top;
            break;
        case END:
            lineBounds.top = lineBounds.bottom;
            break;
        }

        lineBounds.inset(0, -(int)density);
        if (handleDrawable != null) {
            // Mirrors the horizontal case: an eighth of the handle width is added on each side.
            lineBounds.inset(-handleDrawable.getIntrinsicWidth() / 8, 0);
        }

        return lineBounds;
    }

    private void drawHandle(@NonNull Canvas c, @NonNull SelectionHandleParameters params) {
        if (handleDrawable == null) {
            return;
        }

        final Rect handleBounds = getHandleBounds(params);
        handleDrawable.setBounds(handleBounds);
        handleDrawable.draw(c);
    }

    private Rect getHandleBounds(SelectionHandleParameters params) {
        final RectF bounds = params.getBounds();
        // Only reached after the null check of handleDrawable in drawHandle and hitTest.
        final Rect hitBounds = new Rect(0, 0,
                handleDrawable.getIntrinsicWidth(),
                handleDrawable.getIntrinsicHeight());

        if (params.getDirection() == TextDirection.LEFT_TO_RIGHT) {
            hitBounds.offsetTo(Math.round(handleType == Type.START ? bounds.left : bounds.right),
                    Math.round(bounds.bottom));
            // Centers the handle on its line's edge, below the bounds. A 40 px handle at edge 100
            // spans 80 to 120.
            hitBounds.offset(-hitBounds.width() / 2, 0);
        } else if (handleType == Type.START) {
            // 横書き以外では始端を右側、終端を左側に置く。
            hitBounds.offsetTo(Math.round(bounds.right), Math.round(bounds.top));
            // Centres the start handle on the top edge, starting at the right edge: a 40 px tall
            // handle at top 200 spans 180 to 220.
            hitBounds.offset(0, -hitBounds.height() / 2);
        } else {
            hitBounds.offsetTo(Math.round(bounds.left), Math.round(bounds.top));
            // Shifting by the full width puts the end handle's right edge on bounds.left.
            hitBounds.offset(-hitBounds.width(), -hitBounds.height() / 2);
        }

        return hitBounds;
    }

    @Override
    public boolean hitTest(@NonNull PointF point, @NonNull SelectionHandleParameters params) {
        if (handleDrawable == null) {
            return false;
        }

        final Rect hitBounds = getHandleBounds(params);
        // The point is truncated to int, and Rect.contains includes the left and top edges but not
        // the right and bottom ones.
        return hitBounds.contains((int)point.x, (int)point.y);
    }
}
