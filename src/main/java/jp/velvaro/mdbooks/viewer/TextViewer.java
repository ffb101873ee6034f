package jp.velvaro.mdbooks.viewer;

import android.support.annotation.NonNull;

import java.util.List;

import jp.velvaro.mdbooks.viewer.model.Highlight;
import jp.velvaro.mdbooks.viewer.model.PageLocator;

public interface TextViewer extends PageViewer {

    interface Listener extends PageViewer.Listener {

        void onTextLoaded();

        void onTextReady();

        void onTitleChanged(String title);

        void onHighlightTapped(Highlight highlight);

        void onSelectionCleared();

        void onLinkTapped(String url);
    }

    void findPageIndex(@NonNull PageLocator locator, @NonNull GetPageIndexCallback callback);

    boolean isSelecting();

    void clearSelection();

    void selectAll();

    String getSelectedText();

    void copySelection();

    void setVertical(boolean isVertical);

    void setHighlights(List<? extends Highlight> highlights);

    void setFontFamily(String fontFamily);

    void setSearchQuery(String query);

    void zoomIn();

    void zoomOut();

    interface GetPageIndexCallback {
        void onPageIndexFound(@NonNull PageLocator locator, long offset);
    }
}
