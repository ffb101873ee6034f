package jp.welvimex.android.chogazo.core.util;

import android.util.Log;

/**
 * Androidのログを簡単にラッピングするクラスです。
 */
public final class CgvLog {

    /**
     * {@link Log#println(int, String, String)}をラップするメソッドです。
     *
     * @param priority ログの優先順位。
     * @param message  ログ本文。
     * @param tr       例外。
     */
    private static void printLog(int priority, String message, Throwable tr) {
        StringBuilder buf = new StringBuilder();
        String caller = "<unknown>";
        StackTraceElement[] stackTrace = new Throwable().fillInStackTrace().getStackTrace();
        // Starting at 2 skips printLog and its direct caller. The loop also skips any other CgvLog
        // frame, so the reported caller is the first method outside this class.
        for (int i = 2; i < stackTrace.length; i++) {
            String className = stackTrace[i].getClassName();
            if (!className.equals(CgvLog.class.getName())) {
                String simpleClassName = className.substring(className.lastIndexOf('.') + 1);
                // The package and outer classes are dropped. a.b.Outer$Inner becomes Inner, and an
                // anonymous Outer$1 becomes 1.
                String localClassName = simpleClassName.substring(simpleClassName.lastIndexOf('$') + 1);
                caller = localClassName + '.' + stackTrace[i].getMethodName() + '(' + stackTrace[i].getLineNumber() +
                        ')';
                break;
            }
        }
        // Output looks like "[12] Viewer.draw(42): message" under the tag CgvLog. "<unknown>"
        // remains if no frame outside CgvLog is found.
        buf.append('[');
        buf.append(Thread.currentThread().getId());
        buf.append("] ");
        buf.append(caller);
        buf.append(": ");
        buf.append(message);
        if (tr != null) {
            buf.append('\n');
            buf.append(Log.getStackTraceString(tr));
        }
        Log.println(priority, "CgvLog", buf.toString());
    }

    /**
     * 簡素なメッセージログの出力を行います。
     */
    public static void logEmpty() {
        // trace is empty, so this prints nothing.
        trace("");
    }

    /**
     * スローされた例外を記録するためのユーティリティです。
     *
     * @param throwable スローされた例外。
     */
    public static void logThrowable(Throwable throwable) {
        // warn is empty, so this records nothing. logError is the variant that prints.
        warn(throwable, "");
    }

    /**
     * デバッグ用ログです。
     *
     * @param format フォーマット。
     * @param objects 引数。
     */

    public static void debug(String format, Object... objects) {
        // This forwards to warn, which is empty, so debug output never appears.
        warn(null, format, objects);
    }

    /**
     * Throwableログの出力を行います。
     *
     * @param throwable ログとして出力する例外。
     */
    public static void logError(Throwable throwable) {
        logErrorWithMessage(throwable, "");
    }

    /**
     * 例外メッセージログを出力します。
     *
     * @param throwable ログとして出力する例外。
     * @param format    フォーマット。
     * @param objects   引数。
     */
    public static void logErrorWithMessage(Throwable throwable, String format, Object... objects) {
        // format must be a valid String.format pattern. A literal % must be written as %%,
        // otherwise this throws before anything is logged.
        String message = String.format(format, objects);
        printLog(Log.ERROR, message, throwable);
    }

    /**
     * 警告ログです。何も出力しません。
     *
     * @param throwable ログとして出力する例外。
     * @param format    フォーマット。
     * @param objects   引数。
     */
    public static void warn(Throwable throwable, String format, Object... objects) {
    }

    /**
     * 情報ログです。何も出力しません。
     *
     * @param format  フォーマット。
     * @param objects 引数。
     */
    public static void info(String format, Object... objects) {
    }

    /**
     * 詳細ログです。何も出力しません。
     *
     * @param format  フォーマット。
     * @param objects 引数。
     */
    public static void verbose(String format, Object... objects) {
    }

    /**
     * トレースログです。何も出力しません。
     *
     * @param format  フォーマット。
     * @param objects 引数。
     */
    public static void trace(String format, Object... objects) {
    }
}
