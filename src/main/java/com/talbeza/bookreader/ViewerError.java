/*
 * Wraps an ErrorType in a checked exception that is handed to the viewer through
 * ViewerErrorListener, keeping an optional cause and building the message from the type's name.
 * ErrorType.fromCoreError maps an error from the core viewer library onto one of these types by
 * comparing numeric codes, and falls back to OTHER_ERROR when nothing matches.
 */
package com.talbeza.bookreader;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * ViewerErrorListenerインタフェースを通じてViewer側に通知されるエラー情報
 */
public class ViewerError extends Exception {

    /**
     * Never null, since both constructors require it; the message repeats its name, e.g.
     * "ErrorType = OPEN_FAILED".
     */
    @NonNull
    public final ErrorType errorType;

    /**
     * Package-private, so only code in this package creates these errors; this form leaves the
     * cause null.
     */
    ViewerError(@NonNull ErrorType errorType) {
        this(errorType, null);
    }

    ViewerError(@NonNull ErrorType errorType, @Nullable Throwable cause) {
        super("ErrorType = " + errorType.name(), cause);
        this.errorType = errorType;
    }

    /**
     * 主要なエラー種別を定義する列挙型。
     */
    public enum ErrorType {

        /** OutOfMemoryError */
        OUT_OF_MEMORY(1),

        /** 内部エラー */
        INTERNAL_ERROR(999),

        /** ファイルを開けなかった */
        OPEN_FAILED(1000),

        /** フレーム実行中のエラーで読み込みを中断した */
        FRAME_TERMINATED(2100),

        /** EPUBファイルとして不正 */
        EPUB_BROKEN_FILE(3000),

        /** container.xmlを解析できなかった */
        EPUB_BROKEN_CONTAINER(3001),

        /** OPFファイルを解析できなかった */
        EPUB_BROKEN_OPF(3002),

        /** NCXファイルまたはnavファイルを解析できなかった */
        EPUB_BROKEN_NAVIGATION_DOCUMENT(3003),

        /** JNI呼び出し中にIOExceptionが発生したことを示すエラーコード。 */
        JNI_IO_EXCEPTION(5000),

        /** 不正なCFI */
        INVALID_CFI(9000),

        /** 指定したCFIに対応するページが実在しない */
        NO_PAGE_EXISTS(9001),

        /** 未知のファイル形式 */
        UNKNOWN_FILE_FORMAT(9999),

        /** FileNotFoundException */
        FILE_NOT_FOUND(10000),

        /** 画像のデコードに失敗した */
        IMAGE_DECODING_FAILED(11000),

        /** 画像の読み込み中にIOExceptionが発生した */
        IO_ERROR_WHILE_LOADING_IMAGE(11001),

        OTHER_ERROR(-1); // used when a core viewer error matches no other type

        /**
         * Compared against the core library's error code in fromCoreError; each code listed here
         * is distinct.
         */
        final int errorCode;

        ErrorType(int errorCode) {
            this.errorCode = errorCode;
        }

        @NonNull
        static ErrorType fromCoreError(@NonNull jp.welvimex.android.mars.core.ViewerError coreViewerError) {
            // A linear scan in declaration order: a core code of 3002 returns EPUB_BROKEN_OPF,
            // while a code with no entry, such as 42, falls through to OTHER_ERROR.
            for (ErrorType errorType : ErrorType.values()) {
                if (errorType.errorCode == coreViewerError.errorCodeType.code) {
                    return errorType;
                }
            }
            return OTHER_ERROR;
        }
    }
}
