/*
 * Turns a bookmark string from MarsView into an array of Uris, one slot for each of the first and
 * second page spreads that is set, and reports that array to the callback.
 */
package com.talbeza.bookreader;

import android.net.Uri;

import jp.welvimex.android.mars.core.BookmarkReceiver;
import jp.welvimex.android.mars.core.epub.PageSpread;

class BookPageView$7 implements BookmarkReceiver<String> {
    ResultCallback callback;
    BookPageView view;

    @Override
    public void onReceive(String outBookmark) {
        // Each spread other than PAGE_SPREAD_ANY adds one slot: first set and second ANY gives
        // length 1, both ANY gives an empty array.
        int spreadCount = this.view.marsView.getFirstPageSpread() != PageSpread.PAGE_SPREAD_ANY ? 1 : 0;
        if(this.view.marsView.getSecondPageSpread() != PageSpread.PAGE_SPREAD_ANY) {
            ++spreadCount;
        }

        Uri[] uris = new Uri[spreadCount];
        int i;
        for(i = 0; i < spreadCount; ++i) {
            // A null bookmark leaves every slot null; otherwise each slot gets its own Uri parsed
            // from the same string.
            if(outBookmark != null) {
                uris[i] = Uri.parse(outBookmark);
            }
        }

        this.callback.onResult(uris);
    }
}
