/*
 * Row model for a bookmark that also serves the viewer-side Bookmark interface through its three
 * getters. The adapter in this package reads and writes the package-private id and userBook
 * directly. The constructor that takes userBookId sets up the link, and the override named a sets
 * createdDate. equals identifies bookmarks by user book and page alone.
 */
package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.structure.container.ForeignKeyContainer;

import java.util.Date;

public class Bookmark extends BaseModel implements jp.velvaro.mdbooks.viewer.model.Bookmark {

    /**
     * Stays 0 until the adapter's updateAutoIncrement or a cursor load writes it. The adapter's
     * exists treats 0 as not stored.
     */
    long id;

    public Long pageIndex;

    public String pageId;

    public boolean last;

    public Date createdDate;

    ForeignKeyContainer<UserBook> userBook;

    private String text;

    @Override
    public Long getPageIndex() {
        return pageIndex;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getText() {
        return text;
    }

    public Bookmark() {
    }

    /**
     * Links the bookmark to a user book by user_book_id only. Every other field keeps its default.
     */
    public Bookmark(long userBookId) {
        userBook = new ForeignKeyContainer<>(UserBook.class);
        userBook.a("user_book_id", userBookId);
    }

    // Stamps the creation date before every save.
    @Override
    public void a(boolean async) {
        // Set before delegating, so the value is already on the model when super.a runs. Each call
        // replaces the previous date.
        createdDate = new Date();
        super.a(async);
    }

    @Override
    public boolean equals(Object o) {
        // id, last, createdDate and text are not compared, so two bookmarks for the same user book
        // and page are equal even with different ids or dates.
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;
        Bookmark other = (Bookmark) o;
        if (userBook == null) {
            if (other.userBook != null) {
                return false;
            }
        } else if (other.userBook == null || !userBook.c()
                .equals(other.userBook.c())) {
            return false;
        }
        if (pageIndex == null) {
            if (other.pageIndex != null) {
                return false;
            }
        } else if (!pageIndex.equals(other.pageIndex)) {
            return false;
        }
        if (pageId == null) {
            if (other.pageId != null) {
                return false;
            }
        } else if (!pageId.equals(other.pageId)) {
            return false;
        }
        return true;
    }
}
