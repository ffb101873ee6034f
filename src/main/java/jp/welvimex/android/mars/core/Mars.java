/*
 * Starts the native rendering engine once per process and hands it custom fonts. initialize stores
 * the application context, sets the private data directory suffix, loads the native library,
 * starts content main and runs nativeInit, in that order, and only then marks the process
 * initialized. When native code reports a renderer process start, onRendererProcessStartup scans
 * the app's files/fonts directory, registers each matching font file with native code and then
 * installs the external typeface provider.
 */
package jp.welvimex.android.mars.core;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

import jp.welvimex.android.mars.core.util.MarsLog;
import jp.welvimex.chromium.base.ContextUtils;
import jp.welvimex.chromium.base.PathUtils;
import jp.welvimex.chromium.base.library_loader.LibraryLoader;
import jp.welvimex.chromium.base.library_loader.ProcessInitException;
import jp.welvimex.chromium.content.app.ContentMain;

public class Mars {
    /**
     * Set only after every step succeeds, so a library load failure leaves it false and a later
     * call runs the whole sequence again.
     */
    private static boolean initialized;

    static void initialize(@NonNull Context appContext) {
        if (appContext == null) {
            throw new NullPointerException();
        }
        if (!initialized) {
            ContextUtils.initApplicationContext(appContext);
            ContextUtils.getProcessName();
            PathUtils.setPrivateDataDirectorySuffix("mars");
            try {
                LibraryLoader.getInstance().ensureInitialized(1);
            } catch (ProcessInitException e) {
                MarsLog.logException(e);
                // Logged, then rethrown unchecked so initialize needs no throws clause; the flag
                // is not set.
                throw new RuntimeException(e);
            }

            ContentMain.start(false);
            nativeInit();
            MarsLog.logVerbose("nativeInit() done");
            initialized = true;
        }
    }

    /**
     * Called from native code, as the annotation marks; it reads the application context that
     * initialize registered.
     */
    @UsedByNative
    private static void onRendererProcessStartup() {
        MarsLog.logVerbose("onRendererProcessStartup()");
        Context appContext = ContextUtils.getApplicationContext();
        String path = appContext.getFilesDir().getAbsolutePath() + "/fonts";
        registerFonts(path);
    }

    private static void registerFonts(@NonNull String path) {
        File dir = new File(path);
        File[] files = dir.listFiles(new FilenameFilter() {
            // Matches names ending in .ttf, .ttc or .otf with an optional trailing .enc, ignoring
            // case: "Serif.OTF.enc" matches, "serif.ttf.bak" does not.
            Pattern pattern = Pattern.compile("^.*\\.(tt[fc]|otf)(\\.enc)?$", Pattern.CASE_INSENSITIVE);

            @Override
            public boolean accept(File dir, String filename) {
                return pattern.matcher(filename).matches();
            }
        });
        // listFiles gives null when the directory is missing or unreadable; with no fonts the
        // typeface provider is not installed either.
        if (files == null || files.length < 1) {
            return;
        }
        for (File file : files) {
            MarsLog.logVerbose("nativeRegisterCustomFont %s", file.getAbsolutePath());
            // Only the .enc suffix decides the flag, so "Serif.OTF.ENC" is registered as
            // encrypted.
            boolean isEncrypted = file.getName().toLowerCase().endsWith(".enc");
            nativeRegisterCustomFont(file.getAbsolutePath(), isEncrypted);
        }
        nativeSetExternalTypefaceProvider();
    }

    private static native void nativeInit();

    private static native void nativeRegisterCustomFont(String fontPath, boolean isEncrypted);

    private static native void nativeSetExternalTypefaceProvider();
}
