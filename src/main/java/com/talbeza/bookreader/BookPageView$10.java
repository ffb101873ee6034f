/*
 * Forwards each bitmap delivered to this BitmapReceiver unchanged to the callback field, which
 * must be assigned first.
 */
package com.talbeza.bookreader;

import android.graphics.Bitmap;

import jp.welvimex.android.mars.core.BitmapReceiver;

class BookPageView$10 implements BitmapReceiver{
    ResultCallback callback;

    @Override
    public void onBitmapCreated(final Bitmap outBitmap) {
        callback.onResult(outBitmap);
    }
}
