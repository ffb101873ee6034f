package com.talbeza.bookreader.container;

import android.support.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * ZIP形式のEPUBファイルにアクセスするコンテナ
 */
public final class ReflowableEpubZipContainer extends AbstractReflowableEpubContainer {
    private ZipFile zipFile;

    public ReflowableEpubZipContainer(@NonNull File file) throws IOException {
        this.zipFile = new ZipFile(file);
    }

    @Override
    public InputStream openStream(@NonNull String path) throws IOException {
        // The path must match an entry name exactly as stored in the archive.
        ZipEntry entry = zipFile.getEntry(path);
        if (entry == null) {
            throw new IOException(path + " is not found.");
        }
        return zipFile.getInputStream(entry);
    }

    @Override
    public void close() throws IOException {
        // Closing the archive also ends any streams still open from openStream.
        zipFile.close();
    }

    @Override
    public long getFileSize(@NonNull String path) {
        ZipEntry entry = zipFile.getEntry(path);
        // -1 means there is no such entry; getSize also returns -1 when the size is unknown.
        return entry != null ? entry.getSize() : -1;
    }

}
