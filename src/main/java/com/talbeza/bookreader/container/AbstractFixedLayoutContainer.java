/*
 * Lazily builds the Book through the subclass's createBook and caches it for later getBook calls.
 */
package com.talbeza.bookreader.container;

import android.support.annotation.NonNull;

import jp.welvimex.android.chogazo.core.Book;
import jp.welvimex.android.chogazo.core.error.CgvError;

public abstract class AbstractFixedLayoutContainer implements Container {

    private Book book;

    @NonNull
    public final Book getBook() throws CgvError {
        // If createBook throws, nothing is cached and the next call tries again.
        if (book == null) {
            book = createBook();
        }
        return book;
    }

    @NonNull
    abstract Book createBook() throws CgvError;
}
