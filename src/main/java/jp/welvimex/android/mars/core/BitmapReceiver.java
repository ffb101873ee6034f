package jp.welvimex.android.mars.core;

import android.graphics.Bitmap;

interface BitmapReceiver {
    void onBitmapCreated(Bitmap bitmap);
}
