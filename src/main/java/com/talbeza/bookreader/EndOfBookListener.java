/*
 * Listener for two separate changes: whether the current page is the last page, and whether the
 * end-of-book display is shown.
 */
package com.talbeza.bookreader;

import java.util.EventListener;

public interface EndOfBookListener extends EventListener {
    /**
     * 表示中のページが最終ページであるかどうかの状態が変化すると呼び出される
     * @param isCurrentEndOfBook 最終ページであればtrue、そうでなければfalse
     */
    public void onEndOfBookStateChanged(boolean isCurrentEndOfBook);

    /**
     * 終端の表示状態が変化すると呼び出される
     * @param isEndOfBookVisible 表示されていればtrue、そうでなければfalse
     */
    public void onEndOfBookVisibilityChanged(boolean isEndOfBookVisible);
}
