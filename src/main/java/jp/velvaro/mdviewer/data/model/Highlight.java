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
        userBookContainer = new ForeignKeyContainer<UserBook>(UserBook.class);
        userBookContainer.a("user_book_id", userBookId);
    }

    /**
     * Stamps createdDate on every insert, replacing any value the caller set, before the base
     * insert runs.
     */
    @Override
    public void insertModel(boolean exists) {
        this.createdDate = new java.util.Date();
        super.insertModel(exists);
    }
}
