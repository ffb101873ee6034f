/*
 * Read access to one EPUB package: navigation lists by label, reading direction, spine entries,
 * metadata values by category and the parsed package document.
 */
package com.talbeza.bookreader.container;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

public interface EpubPublication extends Publication {
    @Nullable
    EpubNavigationList getNavigationList(@NonNull String type);

    /**
     * このPublicationのPage-Progression-Directionを返す。値が未定義の場合はnullを返す。
     */
    @Nullable
    PageProgressionDirection getPageProgressionDirection();

    List<String> getItemPaths(String category);

    SpineItemRef[] getSpineItemRefs();

    OpfPackageDocumentBase getPackageDocument();
}
