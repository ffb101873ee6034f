/*
 * Base checked exception that carries an integer error code, which also forms the message; for
 * example, code 7 gives "errorCode=7".
 */
package jp.welvimex.android.chogazo.core.error;

/**
 * CgvのErrorを表す基本クラスです。
 */
public class CgvError extends Exception {
    public final int errorCode;

    public CgvError(int errorCode) {
        this(errorCode, null);
    }

    public CgvError(int errorCode, Throwable e) {
        super("errorCode=" + errorCode, e);
        this.errorCode = errorCode;
    }
}
