// Plain stand-in for the native Chromium renderer's bootstrap (a renderer that is not rebuilt here).
package jp.welvimex.chromium.base;

public class PathUtils {
    /**
     * Ignores the suffix, unlike Chromium, which records it.
     */
    public static void setPrivateDataDirectorySuffix(String suffix) {
    }
}
