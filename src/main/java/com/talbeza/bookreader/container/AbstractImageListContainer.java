/*
 * Presents an ordered list of image paths as a Book, loading each image through the subclass's
 * openStream. createBook applies the inherited progression direction and page layout to the
 * ImageListBook, and close releases the loader and clears its cache.
 */
package com.talbeza.bookreader.container;

import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;

import jp.welvimex.android.chogazo.core.AbstractBitmapLoader;
import jp.welvimex.android.chogazo.core.Book;
import jp.welvimex.android.chogazo.core.error.CgvError;
import jp.welvimex.android.chogazo.core.imagelist.ImageListBook;

public abstract class AbstractImageListContainer extends AbstractArrangeableContainer
        implements StreamOpener {

    @NonNull
    private String[] imagePaths;

    private AbstractBitmapLoader bitmapLoader = new AbstractBitmapLoader() {
        @Nullable
        @Override
        public InputStream openInputStream(@NonNull String manifestItemPath) throws IOException {
            return openStream(manifestItemPath);
        }

        @Override
        public void close() {
            // No need to do anything.
        }
    };

    /**
     * @param imagePaths the image of each page, in page order, as openStream names it
     */
    public AbstractImageListContainer(@NonNull String[] imagePaths) {
        this.imagePaths = imagePaths;
    }

    @NonNull
    @Override
    Book createBook() throws CgvError {
        Book book = new ImageListBook(bitmapLoader, imagePaths);
        // The direction is set first because the next line derives the layout from
        // book.isRightToLeft(); with layout DEFAULT that value alone picks RIGHT or LEFT.
        book.setRightToLeft(getPageProgressionDirection() == PageProgressionDirection.RIGHT_TO_LEFT);
        book.setForcedLayout(toSheetLayout(getPageLayout(), book.isRightToLeft()));
        return book;
    }

    @Override
    @CallSuper
    public void close() throws IOException {
        // Subclasses overriding close must call this so the loader is released and its cache
        // emptied.
        bitmapLoader.release();
        bitmapLoader.clearCache();
    }
}
