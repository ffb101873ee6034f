/*
 * Callback that receives a non-null ViewerError.
 */
package jp.welvimex.android.mars.core;

import android.support.annotation.NonNull;

public interface ViewerErrorListener {
    void onError(@NonNull ViewerError error);
}
