// Plain stand-in for the native Chromium renderer's bootstrap (a renderer that is not rebuilt here).
package jp.welvimex.chromium.base.library_loader;

public class ProcessInitException extends Exception {
    /**
     * Code kept only in the message.
     */
    public ProcessInitException(int errorCode) {
        super("process init error " + errorCode);
    }
}
