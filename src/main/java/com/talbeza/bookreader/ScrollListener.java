package com.talbeza.bookreader;

import android.support.annotation.NonNull;

import java.util.EventListener;

/**
 *  Interface definition for a callback to be invoked on scrolling.
 */
public interface ScrollListener extends EventListener {
    /**
     * Called with the page areas after scrolling.
     */
    void onScroll(@NonNull PageArea[] pageAreas);
}
