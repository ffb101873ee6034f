/*
 * Persists one user book's reading state through its UserBook record: a cache string, a last-page
 * position, bookmarks and highlights. The last-page position is a Bookmark flagged last, which is
 * kept apart from the bookmark list. Bookmarks live in that list for the object's lifetime, while
 * highlights are read from the record on every call.
 */
package jp.velvaro.mdviewer.viewer;

import java.util.ArrayList;
import java.util.List;

import jp.velvaro.mdbooks.viewer.model.BaseBookmark;
import jp.velvaro.mdbooks.viewer.model.BaseHighlight;
import jp.velvaro.mdbooks.viewer.model.BasePageLocator;
import jp.velvaro.mdbooks.viewer.model.Highlight;
import jp.velvaro.mdbooks.viewer.model.PageLocator;
import jp.velvaro.mdbooks.viewer.model.Storage;
import jp.velvaro.mdviewer.data.model.Bookmark;
import jp.velvaro.mdviewer.data.model.Cache;
import jp.velvaro.mdviewer.data.model.UserBook;

/** ストレージ実装クラス */
class ViewerStorage implements Storage {
    private UserBook userBook;
    private Bookmark lastPageBookmark;
    /**
     * Loaded once in the constructor, then kept in step with the database by addBookmark and
     * removeBookmark.
     */
    private List<Bookmark> bookmarks;

    ViewerStorage(UserBook userBook) {
        this.userBook = userBook;
        bookmarks = userBook.getBookmarks();
        // Only the first bookmark flagged last is taken. Breaking right after remove also keeps
        // the for-each iterator from throwing ConcurrentModificationException.
        for (Bookmark goNext : bookmarks) {
            if (goNext.last) {
                lastPageBookmark = goNext;
                bookmarks.remove(goNext);
                break;
            }
        }
    }

    /** キャッシュ */
    @Override
    public String getCacheData() {
        Cache cache = userBook.getCache();
        return (cache == null) ? null : cache.data;
    }
    @Override
    public void setCacheData(String data) {
        // A null value is ignored, so stored data is never cleared through this method.
        if (data == null) return;

        Cache model = userBook.getCache();
        // The Cache row for this user book is created on its first write.
        if (model == null) {
            model = new Cache(userBook.getUserBookId());
        }
        model.data = data;
        model.saveModel();
    }

    /** 最終ページ */
    @Override
    public PageLocator getLastPage() {
        return (lastPageBookmark == null)
                ? null
                : BasePageLocator.builder().pageIndex(lastPageBookmark.pageIndex).pageId(lastPageBookmark.pageId).build();
    }
    @Override
    public void setLastPage(PageLocator page) {
        // The flagged bookmark is created on first save and then reused, so later calls overwrite
        // the same record. page must not be null.
        if (lastPageBookmark == null) {
            lastPageBookmark = new Bookmark(userBook.getUserBookId());
            lastPageBookmark.last = true;
        }
        lastPageBookmark.pageIndex = page.getPageIndex();
        lastPageBookmark.pageId = page.getPageId();
        lastPageBookmark.saveModel();
    }

    /** しおり */
    @Override
    public ArrayList<? extends jp.velvaro.mdbooks.viewer.model.Bookmark> getBookmarks() {
        // Converts records to library bookmarks that carry only page index and page id.
        ArrayList<jp.velvaro.mdbooks.viewer.model.Bookmark> list = new ArrayList<>(bookmarks.size());
        for (Bookmark model : bookmarks) {
            list.add(BaseBookmark.builder().pageIndex(model.pageIndex).pageId(model.pageId).build());
        }
        return list;
    }
    @Override
    public void addBookmark(PageLocator page) {
        Bookmark model = new Bookmark(userBook.getUserBookId());
        model.pageIndex = page.getPageIndex();
        model.pageId = page.getPageId();
        model.saveModel();
        // Adding a page that is already bookmarked stores a second record.
        bookmarks.add(model);
    }
    @Override
    public boolean hasBookmark(PageLocator page) {
        for (Bookmark goNext : bookmarks) {
            if (isSameLocation(page, goNext)) {
                return true;
            }
        }
        return false;
    }
    @Override
    public void removeBookmark(PageLocator page) {
        // Only the first matching bookmark is handled: c() is called on it, it leaves the list,
        // and the break keeps the for-each from failing after the remove.
        for (Bookmark goNext : bookmarks) {
            if (isSameLocation(page, goNext)) {
                goNext.c();
                bookmarks.remove(goNext);
                break;
            }
        }
    }
    /**
     * Nulls match nulls: index 3 with a null id equals index 3 with a null id, but not index 3
     * with an id. Either locator being null gives false. Bookmark records are passed as target, so
     * they are PageLocators too.
     */
    private boolean isSameLocation(PageLocator source, PageLocator target) {
        if (source == null || target == null) return false;

        if (source.getPageIndex() == null) {
            if (target.getPageIndex() != null) {
                return false;
            }
        } else if (!source.getPageIndex().equals(target.getPageIndex())) {
            return false;
        }

        if (source.getPageId() == null) {
            if (target.getPageId() != null) {
                return false;
            }
        } else if (!source.getPageId().equals(target.getPageId())) {
            return false;
        }

        return true;
    }

    /** ハイライト */
    @Override
    public ArrayList<? extends Highlight> getHighlights() {
        // Read again from the record on every call; nothing is cached here.
        List<jp.velvaro.mdviewer.data.model.Highlight> list = userBook.getHighlights();

        ArrayList<Highlight> result = new ArrayList<>(list.size());
        for (jp.velvaro.mdviewer.data.model.Highlight model : list) {
            result.add(BaseHighlight.builder()
                    .id(model.highlightId)
                    .format(model.format)
                    .pageId(model.pageId)
                    .text(model.text)
                    .color(model.color)
                    .memo(model.memo)
                    .createdDate(model.createdDate)
                    .build());
        }
        return result;
    }
    @Override
    public void addHighlight(Highlight highlight) {
        // The new record is only saved; no in-memory list is updated.
        jp.velvaro.mdviewer.data.model.Highlight model = new jp.velvaro.mdviewer.data.model.Highlight(userBook.getUserBookId());
        model.highlightId = highlight.getId();
        model.format = highlight.getFormat();
        model.pageId = highlight.getPageId();
        model.text = highlight.getText();
        model.color = highlight.getColor();
        model.memo = highlight.getMemo();
        model.saveModel();
    }
    @Override
    public void removeHighlight(String highlightId) {
        // Every record with this id gets c(), not only the first. highlightId must not be null.
        for (jp.velvaro.mdviewer.data.model.Highlight model : userBook.getHighlights()) {
            if (highlightId.equals(model.highlightId)) {
                model.c();
            }
        }
    }
}
