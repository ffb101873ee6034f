package com.talbeza.bookreader;

import android.support.annotation.Nullable;

/**
 * Callback that receives a single result of type T, which may be null.
 */
public interface ResultCallback<T> {
    /**
     * @param result the result, possibly null.
     */
    void onResult(@Nullable T result);
}
