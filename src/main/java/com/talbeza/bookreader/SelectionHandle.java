package com.talbeza.bookreader;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.support.annotation.NonNull;

/**
 * SelectionHandle provides methods for drawing and hit detection of a selection handle.
 */
public interface SelectionHandle {
    /**
     * Draws a selection handle. The shape and drawing parameters depend on concrete implementation.
     */
    void draw(@NonNull Canvas canvas, @NonNull SelectionHandleParameters param);

    /**
     * Detects whether point pt is inside of the handle or not.
     */
    boolean hitTest(@NonNull PointF pt, @NonNull SelectionHandleParameters param);
}
