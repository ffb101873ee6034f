/*
 * Carries the id of the Book row about to be deleted to AppBus subscribers.
 */
package jp.velvaro.mdviewer.library;

/**
 * Posted on AppBus just before a Book row that no user owns any more is deleted.
 */
public class BookDeleteEvent {
    public String bookId;

    public BookDeleteEvent(String bookId) {
        this.bookId = bookId;
    }
}
