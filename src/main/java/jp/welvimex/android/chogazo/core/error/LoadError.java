/*
 * Error raised while getting a size or texture, which adds a source string to the CgvError code;
 * fromThrowable maps any Throwable onto this hierarchy.
 */
package jp.welvimex.android.chogazo.core.error;

import android.support.annotation.NonNull;

/**
 * サイズやテクスチャの取得時に発生したエラーを表すクラスです。
 */
public class LoadError extends CgvError {
    /** 不明なエラーです。 */
    protected static final int LOAD_ERROR_UNKNOWN = 999999;
    /** OutOfMemoryです。 */
    protected static final int LOAD_ERROR_OUT_OF_MEMORY = 1;

    /** エラーの発生元を表します。 */
    public final String source;

    public LoadError(int errorCode, @NonNull String source) {
        this(errorCode, source, null);
    }

    public LoadError(int errorCode, @NonNull String source, Throwable e) {
        super(errorCode, e);
        this.source = source;
    }

    /**
     * Throwableからエラーを構築します。
     * @param source エラーの発生元。
     * @param e Throwableのインスタンス。
     * @return エラーのインスタンス。
     */
    @NonNull
    public static LoadError fromThrowable(@NonNull String source, @NonNull Throwable e) {
        // Any LoadError subclass, such as GetSizeError or DrawTileError, comes back unchanged with
        // its own source, and the source argument is ignored. Every other Throwable except
        // OutOfMemoryError gets code 999999, with the Throwable as its cause.
        if (e instanceof LoadError) {
            return (LoadError) e;
        } else if (e instanceof OutOfMemoryError) {
            return new LoadError(LOAD_ERROR_OUT_OF_MEMORY, source, e);
        } else {
            return new LoadError(LOAD_ERROR_UNKNOWN, source, e);
        }
    }
}
