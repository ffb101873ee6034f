package com.talbeza.bookreader;

import jp.welvimex.android.mars.core.SimpleViewerStateListener;

/**
 * onReady() unregisters and reports -1. onClosed() keeps waiting until the page count is positive, reports it,
 * then unregisters.
 */
class BookPageView$4 extends SimpleViewerStateListener {
    ResultCallback callback;
    BookPageView view;

    @Override
    public void onReady() {
        if(this.view.marsView != null) {
            this.view.marsView.removeViewerStateListener(this);
        }

        this.callback.onResult(-1);
    }

    @Override
    public void onClosed() {
        if(this.view.marsView.getPageCount() > 0) {
            this.callback.onResult(this.view.marsView.getPageCount());
            this.view.marsView.removeViewerStateListener(this);
        }
    }
}
