/*
 * Resolves where a book's content lives, depending on its key. Keys starting with "/" name bundled
 * assets under Bundle/Contents and Bundle/Thumbnails. Other keys name downloaded files under a
 * "Books" directory of a Storage, or server-side thumbnails. setContext must be called first:
 * every method except getBooksDir and isAbsolutePath reads the shared context.
 */
package jp.velvaro.mdviewer.main;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import jp.velvaro.mdcms.MDCMSClient;
import jp.velvaro.mdcms.value.MDCMSValueImageType;
import jp.welrovik.storage.Storage;

public class AppFile {
    /**
     * Shared by all static methods; it stays null until setContext runs.
     */
    private static Context context;

    public static void setContext(Context context) {
        AppFile.context = context;
    }

    public static File getBooksDir(Storage storage) {
        return storage.resolve("Books");
    }

    public static File getBookFile(String bookId) {
        return AppConfig.getInstance(context).getStorage().resolve("Books", bookId);
    }

    public static void deleteBook(String bookId) {
        // Deletes from every listed storage, not only the configured one, so a copy on any volume
        // is removed.
        for (Storage storage : Storage.listStorages(context)) {
            storage.resolve("Books", bookId).delete();
        }
    }

    public static InputStream openContent(String contentsPath) {
        try {
            // The path is appended as-is, so it needs its leading "/": "/a/b" opens
            // "Bundle/Contents/a/b". Any open failure yields null rather than an exception.
            return context.getAssets().open("Bundle/Contents" + contentsPath);
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Uri getThumbnailUri(String thumbnailPath) {
        if (isAbsolutePath(thumbnailPath)) {
            return Uri.parse("file:///android_asset/Bundle/Thumbnails" + thumbnailPath);
        }
        else {
            // A relative path is read as "first/second", and those two segments become the image
            // URL arguments; a path with no "/" throws ArrayIndexOutOfBoundsException here.
            String[] components = thumbnailPath.split("/");
            return Uri.parse(MDCMSClient.buildImageUrl(components[0], components[1], MDCMSValueImageType.Permit));
        }
    }

    public static boolean bookExists(String key) {
        // Absolute paths point into the bundled assets; other keys are downloaded book files.
        if (isAbsolutePath(key)) {
            // Opening the asset is the existence test; the stream is closed at once because only
            // the outcome matters.
            InputStream stream = openContent(key);
            boolean exists = (stream != null);
            if (exists) {
                try {
                    stream.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return exists;
        }
        else {
            return getBookFile(key).exists();
        }
    }

    public static boolean isAbsolutePath(String path) {
        // Any string starting with "/" counts, so "" is relative; null throws.
        return path.startsWith("/");
    }
}
