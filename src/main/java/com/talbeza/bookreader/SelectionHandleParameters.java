package com.talbeza.bookreader;

import android.graphics.RectF;
import android.support.annotation.NonNull;

/**
 * SelectionHandleParameters provides drawing and hit detection parameters of handle.
 */
public class SelectionHandleParameters {
    private final TextDirection direction;
    private RectF bounds;

    /**
     * Direction is derived once from these bounds. The same RectF is kept, so later edits to it do
     * not change direction.
     */
    SelectionHandleParameters(@NonNull RectF bounds) {
        this.direction = computeDirection(bounds);

        this.bounds = bounds;
    }

    /**
     * Returns read direction.
     */
    @NonNull
    public TextDirection getDirection() {
        return this.direction;
    }

    /**
     * Returns bounding box of the handle.
     */
    @NonNull
    public RectF getBounds() {
        return this.bounds;
    }

    /**
     * Bounds wider than tall mean top-to-bottom text, otherwise left-to-right.
     */
    @NonNull
    private TextDirection computeDirection(@NonNull RectF bounds) {
        // Example: a 40x10 box yields TOP_TO_BOTTOM, while a square or taller box yields
        // LEFT_TO_RIGHT.
        if (bounds.width() > bounds.height()) {
            return TextDirection.TOP_TO_BOTTOM;
        } else {
            return TextDirection.LEFT_TO_RIGHT;
        }
    }
}
