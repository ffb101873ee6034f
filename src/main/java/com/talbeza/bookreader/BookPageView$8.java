/*
 * Reports a bookmark as a fragment-only Uri when it starts with "epubcfi", so "epubcfi(/6/4)"
 * becomes "#epubcfi(/6/4)"; anything else, null included, reports null.
 */
package com.talbeza.bookreader;

import android.net.Uri;

import jp.welvimex.android.mars.core.BookmarkReceiver;

class BookPageView$8 implements BookmarkReceiver<String> {
    ResultCallback callback;

    @Override
    public void onReceive(String outBookmark) {
        if(outBookmark != null && outBookmark.startsWith("epubcfi")) {
            this.callback.onResult(Uri.parse("#" + outBookmark));
        }
        else {
            this.callback.onResult(null);
        }
    }
}
