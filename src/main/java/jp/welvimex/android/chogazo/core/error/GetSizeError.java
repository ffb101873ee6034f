/*
 * Error raised while getting a size. fromThrowable turns any Throwable into one: it reuses a
 * GetSizeError, copies another LoadError's fields, or assigns the out-of-memory or unknown code.
 */
package jp.welvimex.android.chogazo.core.error;

import android.support.annotation.NonNull;

/**
 * サイズの取得時に発生したエラーを表すクラスです。
 */
public class GetSizeError extends LoadError {
    public GetSizeError(int errorCode, @NonNull String source) {
        this(errorCode, source, null);
    }

    public GetSizeError(int errorCode, @NonNull String source, Throwable e) {
        super(errorCode, source, e);
    }

    public GetSizeError(@NonNull LoadError e) {
        super(e.errorCode, e.source, e.getCause());
    }

    /**
     * Throwableからエラーを構築します。
     */
    @NonNull
    public static GetSizeError fromThrowable(@NonNull String source, @NonNull Throwable e) {
        // GetSizeError is tested before LoadError because it is a subclass; with the order
        // reversed it would be copied instead of returned as is. A DrawTileError passed in becomes
        // a plain GetSizeError without its rect.
        if (e instanceof GetSizeError) {
            return (GetSizeError) e;
        } else if (e instanceof LoadError) {
            return new GetSizeError((LoadError) e);
        } else if (e instanceof OutOfMemoryError) {
            // OOM
            return new GetSizeError(LoadError.LOAD_ERROR_OUT_OF_MEMORY, source, e);
        } else {
            // その他のエラー
            return new GetSizeError(LoadError.LOAD_ERROR_UNKNOWN, source, e);
        }
    }
}
