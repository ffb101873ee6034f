package jp.welvimex.android.mars.core;

import android.support.annotation.NonNull;

import jp.welvimex.android.mars.core.selection.SelectionBounds;

/**
 * Only the key and bounds of onTextSelected and the text of onAnnotation are marked non-null.
 * Other string arguments carry no nullness guarantee.
 */
public interface ViewerFeedbackListener {
    void onTextSelected(@NonNull String selectionKey, @NonNull SelectionBounds bounds);

    void onNoteTapped(String elementId);

    void onImageTapped(String src);

    void onLinkTapped(String href);

    void onMediaPlayed(String src);

    void onToggled(int layer, boolean show);

    void onFlagChanged(int flag, boolean enabled);

    void onAnnotation(int panelWidth, @NonNull String text);

    void onCleared();
}
