package com.talbeza.bookreader;

import java.util.List;

import jp.welvimex.android.mars.core.SimpleViewerStateListener;

/**
 * onReady() unregisters, if a MarsView exists, and reports null. onClosed() waits until page indexes are
 * available, reports them as sorted 1-based numbers, then unregisters.
 */
class BookPageView$2 extends SimpleViewerStateListener {
    ResultCallback callback;
    BookPageView view;

    @Override
    public void onReady() {
        if(this.view.marsView != null) {
            this.view.marsView.removeViewerStateListener(this);
        }

        this.callback.onResult(null);
    }

    @Override
    public void onClosed() {
        List<Integer> currentPageIndexes = this.view.marsView.getCurrentPageIndexes();
        if(currentPageIndexes != null) {
            int[] pageNumbers = this.view.toPageNumbers(currentPageIndexes);
            this.callback.onResult(pageNumbers);
            this.view.marsView.removeViewerStateListener(this);
        }
    }
}
