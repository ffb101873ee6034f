/*
 * Contract for a serializable book: each implementation creates its own storage and content
 * reader, may throw IOException while creating the reader, and may return null when it has no time
 * consumer.
 */
package jp.velvaro.mdbooks.viewer;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.io.Serializable;

import jp.velvaro.mdbooks.io.ContentReader;
import jp.velvaro.mdbooks.viewer.model.Storage;
import jp.velvaro.mdbooks.viewer.time.TimeConsumer;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;

/**
 * ブック
 */
@Keep
@KeepClassMembers
public interface Book extends Serializable {

    @NonNull
    Storage createStorage();

    @NonNull
    ContentReader createContentReader() throws IOException;

    @Nullable
    TimeConsumer createTimeConsumer();
}
