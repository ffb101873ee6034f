// Plain stand-in for the native Chromium renderer's bootstrap (a renderer that is not rebuilt
// here): no renderer process is started.
package jp.welvimex.chromium.content.app;

public class ContentMain {
    public static int start(boolean startServiceManagerOnly) {
        // Always 0, unlike Chromium's native result.
        return 0;
    }
}
