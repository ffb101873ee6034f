/*
 * Adapts a LoadExecutor result callback: onResult passes the bitmap, which may be null, straight
 * to the callback field, which must be assigned first.
 */
package com.talbeza.bookreader;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;

import jp.welvimex.android.chogazo.core.LoadExecutor;

class BookPageView$11 implements LoadExecutor.ResultCallback<Bitmap> {
    ResultCallback callback;

    @Override
    public void onResult(final @Nullable Bitmap outBitmap) {
        callback.onResult(outBitmap);
    }
}
