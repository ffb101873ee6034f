// Plain stand-in for the native Chromium renderer's bootstrap (a renderer that is not rebuilt
// here): no native library is loaded.
package jp.welvimex.chromium.base.library_loader;

public class LibraryLoader {
    private static final LibraryLoader INSTANCE = new LibraryLoader();

    public static LibraryLoader getInstance() {
        return INSTANCE;
    }

    /**
     * Never throws here, unlike Chromium's, which can.
     */
    public void ensureInitialized(int processType) throws ProcessInitException {
    }
}
