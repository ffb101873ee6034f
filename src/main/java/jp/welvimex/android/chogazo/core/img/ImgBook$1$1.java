package jp.welvimex.android.chogazo.core.img;

import android.support.annotation.NonNull;

import jp.welvimex.android.chogazo.core.SimpleCfi;

/**
 * ImgBookのページのページ識別文字列を値とするCFIです。
 */
class ImgBook$1$1 extends SimpleCfi {
    ImgBook$1 item;

    @NonNull
    @Override
    public String getValue() {
        // item must be set before the first call. The value then tracks item's page id.
        return this.item.getPageId();
    }
}
