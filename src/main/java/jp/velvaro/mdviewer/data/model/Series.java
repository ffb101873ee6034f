/*
 * Holds one series row, with its text columns public and its publisher and author kept as
 * foreign-key containers that carry only their ids. create fills every field from its arguments,
 * wraps the publisher and author ids in containers, and saves the row at once. query passes
 * Series.class and the given id to Select.a and returns the result.
 */
package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.structure.container.ForeignKeyContainer;

/**
 * SERIES
 */
public class Series extends BaseModel {

    /**
     * SERIES_ID
     */
    public String seriesId;

    /**
     * SERIES_NAME
     */
    public String seriesName;
    /**
     * SERIES_KANA
     */
    public String seriesKana;

    /**
     * SERIES_INFORMATION
     */
    public String seriesInformation;

    /**
     * SERIES_MAGAZINE
     */
    public String seriesMagazine;

    /** PUBLISHER */
    public ForeignKeyContainer<Publisher> publisher;
    /** AUTHOR */
    public ForeignKeyContainer<Author> author;

    /**
     * 生成してDBに保存する
     */
    public static Series create(String seriesId, String seriesName, String seriesKana, String seriesInformation, String seriesMagazine,
                                Publisher publisher, Author author) {
        Series series = new Series();
        series.seriesId = seriesId;
        series.seriesName = seriesName;
        series.seriesKana = seriesKana;
        series.seriesInformation = seriesInformation;
        series.seriesMagazine = seriesMagazine;
        series.publisher = new ForeignKeyContainer<>(Publisher.class);
        // publisher and author must be non-null, because their ids are read directly; a null
        // argument throws NullPointerException before anything is saved.
        series.publisher.a("publisher_id", publisher.publisherId);
        series.author = new ForeignKeyContainer<>(Author.class);
        series.author.a("author_id", author.authorId);
        series.save();
        return series;
    }

    public static Series query(String seriesId) {
        return Select.a(Series.class, seriesId);
    }
}
