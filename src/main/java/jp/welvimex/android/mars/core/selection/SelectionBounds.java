/*
 * Represents the selection state as one of three kinds, and carries a Range only for RANGE. The
 * INVALID and COLLAPSED instances are single shared objects built once in the static block, while
 * ofRange allocates a new wrapper on each call.
 */
package jp.welvimex.android.mars.core.selection;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class SelectionBounds {
    private static final SelectionBounds invalid;
    private static final SelectionBounds collapsed;

    static {
        invalid = new SelectionBounds(Kind.INVALID, null);
        collapsed = new SelectionBounds(Kind.COLLAPSED, null);
    }

    @NonNull
    private final Kind kind;
    @Nullable
    private final Range range;

    private SelectionBounds(@NonNull Kind kind, @Nullable Range range) {
        this.kind = kind;
        this.range = range;
    }

    public static SelectionBounds getInvalid() {
        return invalid;
    }

    public static SelectionBounds getCollapsed() {
        return collapsed;
    }

    public static SelectionBounds ofRange(@NonNull Range range) {
        return new SelectionBounds(Kind.RANGE, range);
    }

    public boolean isCollapsed() {
        return this.kind == Kind.COLLAPSED;
    }

    public boolean isRange() {
        return this.kind == Kind.RANGE;
    }

    @NonNull
    public Range getRange() {
        // Throws IllegalStateException for INVALID and COLLAPSED, so callers test isRange first;
        // the null check covers the range field, which the private constructor leaves null for
        // both shared instances.
        if (this.kind != Kind.RANGE || range == null) {
            throw new IllegalStateException();
        }
        return range;
    }

    /**
     * 選択状態の種類
     */
    public enum Kind {
        /**
         * 無効な状態。
         */
        INVALID,
        /**
         * 文字が選択されていない状態。
         */
        COLLAPSED,
        /**
         * テキストが選択された状態。
         */
        RANGE,
    }

}
