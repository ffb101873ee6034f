/*
 * Row model for a book. It has public column fields, plus a package-private series container that
 * the adapters in this package read and fill directly. getSeries returns series.b(), and create
 * builds a book linked to a series by its seriesId and then calls b() on it.
 */
package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.structure.container.ForeignKeyContainer;

public class Book extends BaseModel {
    public String bookId;
    public int bookType;
    public String bookName;
    public String bookKana;
    public String bookInformation;
    ForeignKeyContainer<Series> series;
    public int bookNumber;
    public String bookPath;
    public long bookSize;
    public String bookFormat;

    public Series getSeries() {
        // series is null on a Book made with new Book() until create, loadFromCursor or toModel
        // sets it, so calling this before then throws NullPointerException.
        return this.series.b();
    }

    /**
     * Creates a book that refers to the given series and stores it.
     */
    public static Book create(String bookId, String bookName, String bookKana, String bookInformation, Series series, int bookNumber) {
        // bookType, bookPath, bookSize and bookFormat are not set here and keep their defaults of
        // 0 or null.
        Book book = new Book();
        book.bookId = bookId;
        book.bookName = bookName;
        book.bookKana = bookKana;
        book.bookInformation = bookInformation;
        book.series = new ForeignKeyContainer<>(Series.class);
        book.series.a("series_id", series.seriesId);
        book.bookNumber = bookNumber;
        book.b();
        return book;
    }
}
