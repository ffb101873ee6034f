package com.talbeza.bookreader;

import android.support.annotation.NonNull;

/**
 * エラーをViewer側に通知するためのリスナー
 */
public interface ViewerErrorListener {

    /**
     * エラー発生時に呼び出される。
     * @param errorId 発生したエラー
     */
    public void onViewerError(@NonNull ViewerError errorId);

}
