/*
 * Stores last page, bookmarks, highlights and a cache string; bookmarks are added, checked and
 * removed by PageLocator, highlights removed by id.
 */
package jp.velvaro.mdbooks.viewer.model;

import java.util.ArrayList;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;

@Keep
@KeepClassMembers
public interface Storage {

    PageLocator getLastPage();
    void setLastPage(PageLocator pageLocator);

    void removeBookmark(PageLocator bookmark);
    /**
     * Wildcard lets implementations return lists of their own Bookmark type.
     */
    ArrayList<? extends Bookmark> getBookmarks();
    boolean hasBookmark(PageLocator pageLocator);
    void addBookmark(PageLocator bookmark);
    String getCacheData();
    void setCacheData(String data);

    ArrayList<? extends Highlight> getHighlights();
    void addHighlight(Highlight pageLocator);
    void removeHighlight(String highlightId);

}
