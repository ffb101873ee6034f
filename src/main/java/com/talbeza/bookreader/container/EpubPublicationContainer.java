/*
 * A container that yields its EPUB publication, or null when none can be opened.
 */
package com.talbeza.bookreader.container;

import android.support.annotation.Nullable;

public interface EpubPublicationContainer extends Container {
    @Nullable
    EpubPublication getPublication();
}
