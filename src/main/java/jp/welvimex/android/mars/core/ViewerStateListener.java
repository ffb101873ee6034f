/*
 * Viewer callbacks for readiness, viewport, zoom, scroll start and end, selection creation, render
 * and pagination completion, close and destroy.
 */
package jp.welvimex.android.mars.core;

import android.support.annotation.NonNull;

public interface ViewerStateListener {
    void onReady();

    void onViewportChanged(int page, int scrollX);

    void onSelectionCreated(int startRectHash, int endRectHash,
                            @NonNull String selectionId,
                            @NonNull String selectionKey,
                            @NonNull MarsView.CssSelectorContainer container);

    void onClosed();

    void onScrollStarted();

    void onScrollEnded();

    void onRenderComplete();

    void onZoomChanged();

    void onPaginationComplete();

    void onDestroyed();
}
