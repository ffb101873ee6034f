/*
 * Writes log lines through android.util.Log, prefixed with the current thread id and the first
 * caller location outside this class. Only logError and the two methods that forward to it,
 * logErrorMessage and logException, reach println, at error priority. logEmpty and logVerbose
 * forward to the logNoop methods, whose bodies are empty, so they write nothing.
 */
package jp.welvimex.android.mars.core.util;

import android.util.Log;

public final class MarsLog {

    /**
     * メソッド名無しのvelbose表示。
     */
    public static void logEmpty() {
        logNoop("");
    }

    /**
     * velbose表示。
     *
     * @param message 表示文字列。 Debug時のみ表示され、それ以外では何も行いません
     * @param args    messageに渡すパラメータ
     */
    public static void logVerbose(String message, Object... args) {
        logNoopException(null, message, args);
    }

    /**
     * catchされたログ表示。
     *
     * @param ex 例外
     */
    public static void logException(Throwable ex) {
        logError(ex, "");
    }

    public static void logErrorMessage(String message, Object... args) {
        logError(null, message, args);
    }

    /**
     * catchされたログ表示。
     *
     * @param ex      例外
     * @param message 表示文字列
     * @param args    messageに渡すパラメータ
     */
    public static void logError(Throwable ex, String message, Object... args) {
        // message is a String.format pattern, so a literal percent sign in it has to be doubled.
        println(Log.ERROR, String.format(message, args), ex);
    }

    private static void println(int priority, String message, Throwable ex) {
        final String TAG = "MarsLog";
        final StringBuilder buffer = new StringBuilder();

        String location = "<unknown>";
        // Index 0 of the trace is println itself and index 1 is logError; scanning on and skipping
        // every remaining MarsLog frame lands on the code that called the public logging method.
        StackTraceElement[] elements = new Throwable().fillInStackTrace().getStackTrace();
        for (int i = 2; i < elements.length; ++i) {
            String name = elements[i].getClassName();
            if (!name.equals(MarsLog.class.getName())) {
                name = name.substring(name.lastIndexOf('.') + 1);
                name = name.substring(name.lastIndexOf('$') + 1);
                name += '.';
                name += elements[i].getMethodName();
                name += '(';
                name += elements[i].getLineNumber();
                name += ')';
                location = name;
                break;
            }
        }

        buffer.append('[');
        buffer.append(Thread.currentThread().getId());
        buffer.append(']');
        buffer.append(' ');
        buffer.append(location);
        buffer.append(':');
        buffer.append(' ');
        buffer.append(message);

        if (ex != null) {
            buffer.append('\n');
            buffer.append(Log.getStackTraceString(ex));
        }
        // ログ出力
        Log.println(priority, TAG, buffer.toString());
    }

    public static void logNoop(String message, Object... args) {
    }

    public static void logNoopException(Throwable ex, String message, Object... args) {
    }

    public static void logNoopError(String message, Object... args) {
    }

}
