package com.talbeza.bookreader;

import java.util.EventListener;

/**
 * 描画の開始と終了を通知するリスナ。
 */
public interface DrawListener extends EventListener {
    /**
     * Called when the view starts drawing new content.
     */
    void onDrawStart();

    /**
     * Called when the content has been drawn.
     */
    void onDrawEnd();
}
