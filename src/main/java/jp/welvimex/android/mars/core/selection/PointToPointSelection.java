/*
 * Holds one end of a text selection as an immutable value: a character index, the on-screen
 * rectangle at that point, and a SelectionHandleDirection. A Range pairs two of these.
 */
package jp.welvimex.android.mars.core.selection;

import android.graphics.Rect;
import android.support.annotation.NonNull;

/**
 * 文字列選択時の選択開始位置/選択終了位置を表します。
 */
public class PointToPointSelection {
    private final int index;
    @NonNull
    private final Rect bounds;
    @NonNull
    private final SelectionHandleDirection direction;

    public PointToPointSelection(int index, @NonNull Rect bounds, @NonNull SelectionHandleDirection direction) {
        this.index = index;
        this.bounds = bounds;
        this.direction = direction;
    }

    @NonNull
    public Rect getBounds() {
        return bounds;
    }

    @NonNull
    public SelectionHandleDirection getDirection() {
        return direction;
    }
}
