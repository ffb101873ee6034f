/*
 * Contract for driving a book viewer from outside: its listener, readiness, page position and
 * counts, and UI visibility.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import android.support.annotation.Keep;

@Keep
public interface Viewer {
    ViewerListener getListener();
    void setListener(ViewerListener listener);

    boolean isReady();
    long getTotalPageCount();
    long getPageCount();
    void setPageIndex(long index);
    long getPageIndex();

    void setUiVisible(boolean visible);
    boolean isUiVisible();
}
