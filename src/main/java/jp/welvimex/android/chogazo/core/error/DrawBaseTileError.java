/*
 * Tile error for partial tiles that either re-wraps an existing DrawTileError, copying its code,
 * source, rect and cause, or pairs a LoadError with a rect.
 */
package jp.welvimex.android.chogazo.core.error;

import android.graphics.Rect;
import android.support.annotation.NonNull;

/**
 * 部分タイルの構築時に発生するエラーです。
 */
public class DrawBaseTileError extends DrawTileError {
    public DrawBaseTileError(@NonNull DrawTileError e) {
        super(e.errorCode, e.source, e.rect, e.getCause());
    }

    public DrawBaseTileError(@NonNull LoadError e, @NonNull Rect rect) {
        super(e, rect);
    }
}
