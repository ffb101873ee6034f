/*
 * Checked exception carrying one error category with a numeric code. The message is built from the
 * category name, and an optional cause is chained.
 */
package jp.welvimex.android.mars.core;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class ViewerError extends Exception {

    @NonNull
    public final ErrorCodeType errorCodeType;

    public ViewerError(@NonNull ErrorCodeType errorCodeType) {
        this(errorCodeType, null);
    }

    public ViewerError(@NonNull ErrorCodeType errorCodeType, @Nullable Throwable cause) {
        // For example, OUT_OF_MEMORY gives the message errorCodeType = OUT_OF_MEMORY.
        super("errorCodeType = " + errorCodeType.name(), cause);

        this.errorCodeType = errorCodeType;
    }

    public enum ErrorCodeType {
        OUT_OF_MEMORY(1),
        INTERNAL_ERROR(999),
        OPEN_FAILED(1000),
        FRAME_TERMINATED(2100),
        EPUB_BROKEN_FILE(3000),
        EPUB_BROKEN_CONTAINER(3001),
        EPUB_BROKEN_OPF(3002),
        EPUB_BROKEN_NAV(3003),
        JNI_IO_EXCEPTION(5000),
        INVALID_CFI(9000),
        NO_PAGE_EXISTS(9001),
        GUARDIAN_BROKEN_FILE(9250),
        GUARDIAN_LICENSE_NOT_PROVIDED(9251),
        GUARDIAN_INVALID_KEY(9252),
        UNKNOWN_FILE_FORMAT(9999),
        OTHER_ERROR(-1);

        public final int code;

        ErrorCodeType(int code) {
            this.code = code;
        }

        /**
         * Linear search over the constants. A code of 0 throws IllegalArgumentException, a listed
         * code such as 3002 gives EPUB_BROKEN_OPF, and any unlisted code such as 42 falls back to
         * OTHER_ERROR.
         */
        @NonNull
        public static ErrorCodeType fromCode(int code) {
            if (code == 0) {
                throw new IllegalArgumentException();
            }
            for (ErrorCodeType value : values()) {
                if (value.code == code) {
                    return value;
                }
            }
            return OTHER_ERROR;
        }
    }
}
