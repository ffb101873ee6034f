/*
 * Holds one highlight on a page of a UserBook: its text, color, memo and format, plus a creation
 * date that the overridden save stamps.
 */
package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.structure.container.ForeignKeyContainer;

import java.util.Date;

public class Highlight extends BaseModel{
    public String highlightId;

    public Long format;

    public String pageId;

    public String text;

    public String color;

    public String memo;

    public Date createdDate;

    ForeignKeyContainer<UserBook> userBookContainer;

    public Highlight(){}

    public Highlight(long userBookId){
        // Stores the owning book's key under "user_book_id", the key the adapter reads when
        // binding.
        userBookContainer = new ForeignKeyContainer<UserBook>(UserBook.class);
        userBookContainer.a("user_book_id", userBookId);
    }

    /**
     * Stamps createdDate on every save, replacing any value the caller set, before the base save
     * runs.
     */
    @Override
    public void a(boolean async) {
        this.createdDate = new java.util.Date();
        super.a(async);
    }
}
