/*
 * Listener interface told whenever a custom view has been shown.
 */
package com.talbeza.bookreader;

import java.util.EventListener;

public interface CustomViewListener extends EventListener {
    /**
     * カスタムビューが表示されたときに呼び出されます。
     */
    void onCustomViewShown();
}
