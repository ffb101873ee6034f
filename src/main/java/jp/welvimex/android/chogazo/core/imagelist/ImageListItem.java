/*
 * Page entry for an image-list book, where the location doubles as the page id and the CFI value;
 * it has no clickable map.
 */
package jp.welvimex.android.chogazo.core.imagelist;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import jp.welvimex.android.chogazo.core.Cfi;
import jp.welvimex.android.chogazo.core.ClickableMap;
import jp.welvimex.android.chogazo.core.PageItem;
import jp.welvimex.android.chogazo.core.SimpleCfi;

/**
 * ImageList<String>形式のブックの要素を表すクラスです。
 */
class ImageListItem implements PageItem {
    private final String location;
    private final Cfi cfi;

    ImageListItem(@NonNull String location) {
        this.location = location;
        // The anonymous CFI reads getPageId on each getValue call, so its value always equals this
        // item's final location.
        this.cfi = new SimpleCfi() {
            @NonNull
            @Override
            public String getValue() {
                return ImageListItem.this.getPageId();
            }
        };
    }

    @NonNull
    @Override
    public String getPageId() {
        return getLocation();
    }

    @NonNull
    @Override
    public Cfi getCfi() {
        return cfi;
    }

    @NonNull
    @Override
    public String getLocation() {
        return location;
    }

    @Nullable
    @Override
    public ClickableMap getClickableMap() {
        return null;
    }
}
