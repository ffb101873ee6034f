/*
 * Carries the picking screen's context, the user book's row id and the book id from the screen
 * where the pick happened to the subscriber that opens the book.
 */
package jp.velvaro.mdviewer.library;

import android.content.Context;

/**
 * Posted on AppBus when a book is picked on a shelf or in the purchase history; AppEventHandler
 * opens it.
 */
public class BookSelectEvent {
    public Context context;
    public long userBookId;
    public String bookId;

    public BookSelectEvent(Context context, long userBookId, String bookId) {
        this.context = context;
        this.userBookId = userBookId;
        this.bookId = bookId;
    }
}
