/*
 * Paints up to two selection handles, start and end. Each is drawn by its own SelectionHandle with
 * its own SelectionHandleParameters, and callers swap them through setHandles or clearHandles,
 * which both request a redraw.
 */
package com.talbeza.bookreader;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Draws the start and end selection handles.
 */
class SelectionHandleView extends View {
    @Nullable
    private SelectionHandle startHandle;
    @Nullable
    private SelectionHandle endHandle;
    @Nullable
    private SelectionHandleParameters startParam;
    @Nullable
    private SelectionHandleParameters endParam;

    SelectionHandleView(Context context) {
        super(context);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A side is drawn only when both its handle and its parameters are non-null, so passing
        // either one as null hides that handle.
        if (startHandle != null && startParam != null) {
            startHandle.draw(canvas, startParam);
        }
        if (endHandle != null && endParam != null) {
            endHandle.draw(canvas, endParam);
        }
    }

    void setHandles(@Nullable SelectionHandle startHandle,
            @Nullable SelectionHandleParameters startParam,
            @Nullable SelectionHandle endHandle,
            @Nullable SelectionHandleParameters endParam) {
        this.startHandle = startHandle;
        this.startParam = startParam;
        this.endHandle = endHandle;
        this.endParam = endParam;

        invalidate();
    }

    void clearHandles() {
        // Only the handles are cleared. The old parameters stay, but onDraw ignores them because
        // it skips any side whose handle is null.
        this.startHandle = this.endHandle = null;
        invalidate();
    }
}
