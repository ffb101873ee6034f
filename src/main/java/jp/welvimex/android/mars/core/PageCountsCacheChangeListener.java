/*
 * Callback interface that is handed an array of PageCountCache objects.
 */
package jp.welvimex.android.mars.core;

import android.support.annotation.NonNull;

public interface PageCountsCacheChangeListener {
    void onPageCountsChanged(@NonNull PageCountCache[] caches);
}
