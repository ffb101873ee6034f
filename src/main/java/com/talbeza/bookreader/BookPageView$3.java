/*
 * When run, reports the view's current 1-based page numbers, or null, to the callback.
 */
package com.talbeza.bookreader;

class BookPageView$3 implements Runnable {
    ResultCallback callback;
    BookPageView view;

    @Override
    public void run() {
        this.callback.onResult(this.view.getCurrentPageNumbers());
    }
}
