/*
 * Carries the Context of a swipe-refresh request and no other data.
 */
package jp.velvaro.mdviewer.library;

import android.content.Context;

public class SwipeRefreshEvent {
    public Context context;

    public SwipeRefreshEvent(Context context) {
        this.context = context;
    }
}
