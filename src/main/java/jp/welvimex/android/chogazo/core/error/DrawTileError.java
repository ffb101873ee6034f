/*
 * LoadError that also records the rectangle of the tile being drawn.
 */
package jp.welvimex.android.chogazo.core.error;

import android.graphics.Rect;
import android.support.annotation.NonNull;

/**
 * タイルの描画時に発生したエラーを表すクラスです。
 */
public class DrawTileError extends LoadError {
    public final Rect rect;

    public DrawTileError(int errorCode, @NonNull String source, @NonNull Rect rect, Throwable e) {
        super(errorCode, source, e);
        this.rect = rect;
    }

    /**
     * Takes the LoadError's code, source and cause; the LoadError itself is not chained as the
     * cause.
     */
    public DrawTileError(@NonNull LoadError e, @NonNull Rect rect) {
        this(e.errorCode, e.source, rect, e.getCause());
    }
}
