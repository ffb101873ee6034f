/*
 * Extends PageViewer with text features: selection, highlights, search and back navigation. Its
 * Listener adds callbacks for selection, highlight changes, highlight taps and page redraws.
 * findPageIndex answers through GetPageIndexCallback, which receives a locator and a long offset.
 */
package jp.velvaro.mdbooks.viewer;

import android.support.annotation.NonNull;

import java.util.List;

import jp.velvaro.mdbooks.viewer.model.Highlight;
import jp.velvaro.mdbooks.viewer.model.PageLocator;

public interface TextViewer extends PageViewer {

    interface Listener extends PageViewer.Listener {

        void onTextSelected();

        void onSelectionStarted();

        void onHighlightRemoved(String highlightId);

        void onHighlightAdded(Highlight highlight);

        void onPageRedrawn();

        void onHighlightTapped(String highlightId);
    }

    void findPageIndex(@NonNull PageLocator locator, @NonNull GetPageIndexCallback callback);

    boolean isSearching();

    void goBack();

    void cancelSelection();

    String getSelectedText();

    void highlightSelection();

    void stepSearch(boolean left);

    void setHighlights(List<? extends Highlight> highlights);

    void startSearch(String query);

    void removeHighlight(String highlightId);

    void applyPreferences();

    void finishSearch();

    interface GetPageIndexCallback {
        void onPageIndexFound(@NonNull PageLocator locator, long offset);
    }
}
