/*
 * Serializable book backed by a file path and a key. createContentReader hands both to
 * ContentReaderFactory with the path wrapped in a File, createStorage returns a BaseStorage, and
 * no time consumer is supplied. The no-argument constructor leaves path and key null, so path must
 * be set before createContentReader is called.
 */
package jp.velvaro.mdbooks.viewer;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import jp.velvaro.mdbooks.io.ContentReader;
import jp.velvaro.mdbooks.io.ContentReaderFactory;
import jp.velvaro.mdbooks.viewer.model.BaseStorage;
import jp.velvaro.mdbooks.viewer.model.Storage;
import jp.velvaro.mdbooks.viewer.time.TimeConsumer;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public class BaseBook implements Serializable, Book {

    protected String path;
    protected byte[] key;

    public BaseBook() {
        super();
    }

    public BaseBook(String path, byte[] key) {
        this.path = path;
        this.key = key;
    }

    @Override
    @NonNull
    public Storage createStorage() {
        return new BaseStorage();
    }

    @Override
    @NonNull
    public ContentReader createContentReader() throws IOException {
        return ContentReaderFactory.createReader(new File(path), key);
    }

    @Override
    @Nullable
    public TimeConsumer createTimeConsumer() {
        return null;
    }
}
