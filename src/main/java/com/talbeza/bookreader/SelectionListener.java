package com.talbeza.bookreader;

import android.support.annotation.Nullable;

import java.util.EventListener;

/**
 * Interface definition for a callback to be invoked when the current selection
 * starts, is updated or ends.
 */
public interface SelectionListener extends EventListener {
    /**
     * Called when the current selection is started.
     */
    void onSelectionStart();

    /**
     * Called when the current selection is updated.
     * @param selection null means current selection is removed.
     */
    void onTextSelected(@Nullable String selection);

    /**
     * Called when the current selection is ended.
     */
    void onSelectionEnd();
}
