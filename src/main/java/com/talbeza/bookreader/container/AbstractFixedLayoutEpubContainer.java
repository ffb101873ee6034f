/*
 * Exposes a fixed-layout EPUB through the subclass's openStream, which feeds both a bitmap loader
 * for page images and an inner reflowable container used for the publication and the spine count.
 * createBook builds a lenient EpubBook that does not fail on parse errors or missing items. close
 * releases the bitmap loader and empties its cache.
 */
package com.talbeza.bookreader.container;

import android.support.annotation.CallSuper;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;

import jp.welvimex.android.chogazo.core.AbstractBitmapLoader;
import jp.welvimex.android.chogazo.core.Book;
import jp.welvimex.android.chogazo.core.epub.EpubBook;
import jp.welvimex.android.chogazo.core.epub.NonLinearSpineItemMode;
import jp.welvimex.android.chogazo.core.error.CgvError;

public abstract class AbstractFixedLayoutEpubContainer extends AbstractFixedLayoutContainer
        implements OcfAbstractContainer, StreamOpener {

    /**
     * Adapter that reuses the reflowable container's parsing; it reads through this class's
     * openStream, reports no file sizes and has nothing of its own to close.
     */
    private final AbstractReflowableEpubContainer reflowableContainer = new AbstractReflowableEpubContainer() {

        @Override
        public long getFileSize(@NonNull String manifestItemPath) {
            throw new UnsupportedOperationException();
        }

        @Override
        public InputStream openStream(@NonNull String path) throws IOException {
            return AbstractFixedLayoutEpubContainer.this.openStream(path);
        }

        @Override
        public void close() {
            // No need to do anything.
        }
    };

    private NonLinearSpineItemMode nonLinearSpineItemMode = NonLinearSpineItemMode.SHOWN_AS_NORMAL_PAGES;

    private final AbstractBitmapLoader bitmapLoader = new AbstractBitmapLoader() {
        @Nullable
        @Override
        public InputStream openInputStream(@NonNull String manifestItemPath) throws IOException {

            // "/"で始まるパスは読み込まない
            if (manifestItemPath.startsWith("/")) {
                return null;
            }

            return openStream(manifestItemPath);
        }

        @Override
        public void close() {
            // No need to do anything.
        }
    };

    public AbstractFixedLayoutEpubContainer() {
        // Sets the loader's cache size at construction, before any Book can use the loader.
        bitmapLoader.setCacheSize(20 * 1024);
    }

    @NonNull
    @Override
    Book createBook() throws CgvError {
        int spineItemCount = getSpineItemCount();
        // A negative count is rejected with core error code 3001 before any EpubBook is built.
        if (spineItemCount < 0) {
            throw new CgvError(3001);
        }

        // The anonymous subclass keeps loading when items fail to parse or are missing, rather
        // than failing the whole book.
        return new EpubBook(bitmapLoader, nonLinearSpineItemMode, spineItemCount) {
            @Override
            protected boolean shouldFailOnParseError() {
                return false;
            }

            @Override
            protected boolean shouldFailOnMissingItem() {
                return false;
            }
        };
    }

    @IntRange
    public int getSpineItemCount() {
        return reflowableContainer.getPreferredRootFileIndex();
    }

    @Override
    @CallSuper
    public void close() throws IOException {
        // Releases the loader and then clears its cache; subclasses overriding close must call
        // this.
        bitmapLoader.release();
        bitmapLoader.clearCache();
    }

    @Override
    @Nullable
    public EpubPublication getPublication() {
        return reflowableContainer.getPublication();
    }
}
