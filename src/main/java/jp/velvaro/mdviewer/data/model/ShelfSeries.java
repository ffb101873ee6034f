/*
 * Links one shelf to one series with a double sort position, and on save merges with any existing
 * link for the same pair so the pair keeps a single row. create builds the two foreign-key
 * containers from raw ids and saves at once; save looks up the existing row, reuses its id and
 * position, and otherwise appends after the shelf's highest position.
 */
package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.structure.container.ForeignKeyContainer;

public class ShelfSeries extends BaseModel {
    long shelfSeriesId;

    ForeignKeyContainer<Shelf> shelf;
    public ForeignKeyContainer<Series> series;

    public double position;

    @Override
    public void save(boolean suppressThrow) {
        // 同じ棚・シリーズの行が既にあれば、そのIDを引き継いで上書き保存する
        ShelfSeries same = new Select()
                .a(ShelfSeries.class)
                .a(Condition.b("shelf_id").a(getShelfId()))
                .a(Condition.b("series_id").a((Object) getSeriesId()))
                .b();

        if (same != null) {
            shelfSeriesId = same.shelfSeriesId;
            // A position of 0 means unset, so an explicit new position overrides the stored one
            // but 0 keeps it.
            if (position == 0) {
                position = same.position;
            }
        }

        if (position == 0) {
            // For example, if the shelf's highest position is 3.0, the new link gets 4.0.
            position = findMaxPosition(getShelfId()) + 1;
        }

        super.save(suppressThrow);
    }

    public long getShelfId() {
        return (Long) shelf.a("shelf_id");
    }

    public String getSeriesId() {
        return (String) series.a("series_id");
    }

    public static ShelfSeries create(Shelf shelf, Series series) {
        return create(shelf.shelfId, series.seriesId);
    }

    public static ShelfSeries create(long shelfId, String seriesId) {
        ShelfSeries ss = new ShelfSeries();
        ss.shelf = new ForeignKeyContainer<>(Shelf.class);
        ss.shelf.a("shelf_id", shelfId);
        ss.series = new ForeignKeyContainer<>(Series.class);
        ss.series.a("series_id", seriesId);
        ss.saveModel();
        return ss;
    }

    private static double findMaxPosition(long shelfId) {
        ShelfSeries result = new Select("series_position")
                .a("MAX", "series_position")
                .a(ShelfSeries.class)
                .a(Condition.b("shelf_id").a(shelfId))
                .b();
        return result.position;
    }
}
