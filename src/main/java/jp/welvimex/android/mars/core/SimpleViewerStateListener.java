/*
 * No-op ViewerStateListener: every callback body is empty, so a subclass overrides only the events
 * it needs. Some parameter names differ from the interface's, but Java binds arguments by
 * position.
 */
package jp.welvimex.android.mars.core;

import android.support.annotation.NonNull;

public class SimpleViewerStateListener implements ViewerStateListener {

    @Override
    public void onReady() {
    }

    @Override
    public void onViewportChanged(int offsetX, int offsetY) {
    }

    @Override
    public void onSelectionCreated(int x, int y, @NonNull String text, @NonNull String cfi,
            @NonNull MarsView.CssSelectorContainer cssSelectorContainer) {
    }

    @Override
    public void onClosed() {
    }

    @Override
    public void onScrollStarted() {
    }

    @Override
    public void onScrollEnded() {
    }

    @Override
    public void onRenderComplete() {
    }

    @Override
    public void onZoomChanged() {
    }

    @Override
    public void onPaginationComplete() {
    }

    @Override
    public void onDestroyed() {
    }
}
