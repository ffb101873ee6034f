/*
 * One navigation entry as a label annotated non-null and a target annotated nullable.
 */
package com.talbeza.bookreader.container;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * One entry of a navigation list: its label and its target.
 */
public interface NavigationItem {
    @NonNull
    String getText();

    /**
     * Null when the entry has no link, such as a heading of a sublist.
     */
    @Nullable
    Uri getUri();
}
