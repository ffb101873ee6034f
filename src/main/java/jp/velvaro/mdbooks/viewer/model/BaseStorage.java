/*
 * Storage that keeps nothing: every setter, add and remove ignores its argument, and every query
 * returns null or false.
 */
package jp.velvaro.mdbooks.viewer.model;

import java.util.ArrayList;

import proguard.annotation.Keep;

@Keep
public class BaseStorage implements Storage {

    @Override
    public PageLocator getLastPage() {
        return null;
    }

    @Override
    public void setLastPage(PageLocator pageLocator) {

    }

    @Override
    public void removeBookmark(PageLocator pageLocator) {

    }

    /**
     * Returns null, not an empty list, so callers must check before iterating.
     */
    @Override
    public ArrayList<? extends Bookmark> getBookmarks() {
        return null;
    }

    /**
     * Always false, whatever locator is passed.
     */
    @Override
    public boolean hasBookmark(PageLocator pageLocator) {
        return false;
    }

    @Override
    public void addBookmark(PageLocator pageLocator) {

    }

    /**
     * No cache is held; setCacheData has no effect on this result.
     */
    @Override
    public String getCacheData() {
        return null;
    }

    @Override
    public void setCacheData(String s) {

    }

    @Override
    public ArrayList<? extends Highlight> getHighlights() {
        return null;
    }

    @Override
    public void addHighlight(Highlight highlight) {

    }

    @Override
    public void removeHighlight(String highlightId) {

    }

}
