package com.talbeza.bookreader.container;

import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * ファイルシステム上のコンテンツフォルダにアクセスするコンテナ
 */
public class PreRenderedFileSystemContainer extends AbstractPreRenderedContainer {
    @NonNull
    private File directory;

    public PreRenderedFileSystemContainer(@NonNull File directory) {
        this.directory = directory;
    }

    @Override
    public InputStream openStream(@NonNull String path) throws IOException {
        // Both paths are canonical, so ".." segments and symbolic links are resolved before the
        // prefix check.
        File base = new File(directory, "").getCanonicalFile();
        File file = new File(directory, path).getCanonicalFile();
        if (!isInside(base, file)) {
            throw new IOException(path + " is not found.");
        }
        return new FileInputStream(file);
    }

    private static boolean isInside(File base, File file) {
        String basePath = base.getPath();
        // Without the trailing separator, a sibling such as /data/book2 would pass as inside
        // /data/book.
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return file.getPath().startsWith(basePath);
    }
}
