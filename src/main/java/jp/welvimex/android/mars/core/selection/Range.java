/*
 * Pairs the start and end PointToPointSelection of a text selection with a reversed flag, all
 * fixed at construction. SelectionBounds wraps an instance for its RANGE state, and the flag is
 * kept exactly as given, without comparing the two ends.
 */
package jp.welvimex.android.mars.core.selection;

import android.support.annotation.NonNull;

/**
 * テキスト選択時の選択範囲を表します。
 */
public class Range {
    @NonNull
    private final PointToPointSelection start;

    @NonNull
    private final PointToPointSelection end;

    private final boolean reversed;

    public Range(@NonNull PointToPointSelection start, @NonNull PointToPointSelection end, boolean reversed) {
        this.start = start;
        this.end = end;
        this.reversed = reversed;
    }

    @NonNull
    public PointToPointSelection getStart() {
        return start;
    }

    @NonNull
    public PointToPointSelection getEnd() {
        return end;
    }

    public boolean isReversed() {
        return reversed;
    }
}
