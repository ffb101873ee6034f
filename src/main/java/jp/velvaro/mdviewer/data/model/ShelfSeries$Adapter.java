/*
 * Maps ShelfSeries rows, which link a shelf to a series with a sort position, to and from SQLite
 * for DBFlow. Writes go through either a prepared INSERT bound by position or ContentValues keyed
 * by column name, and both read the ids out of the two foreign-key containers; reads fill those
 * containers back from a Cursor. The row id is left to AUTOINCREMENT and handed back through
 * a(model, id), and a positive id is what marks a row as already stored.
 */
package jp.velvaro.mdviewer.data.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.builder.ConditionQueryBuilder;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.container.ForeignKeyContainer;

public final class ShelfSeries$Adapter extends ModelAdapter<ShelfSeries> {
  @Override
  public Class<ShelfSeries> b() {
    return ShelfSeries.class;
  }

  @Override
  public String c() {
    return "ShelfSeries";
  }

  @Override
  public void a(SQLiteStatement sqLiteStatement, ShelfSeries model) {
    // Slot 1 matches shelf_id, the first column in the INSERT from j(); a missing container or id
    // binds NULL, which the NOT NULL ON CONFLICT FAIL column rejects.
    if (model.shelf != null) {
      if ((Long)model.shelf.a("shelf_id") != null) {
        sqLiteStatement.bindLong(1, (Long)model.shelf.a("shelf_id"));
      } else {
        sqLiteStatement.bindNull(1);
      }
    } else {
      sqLiteStatement.bindNull(1);
    }
    if (model.series != null) {
      if ((String)model.series.a("series_id") != null) {
        sqLiteStatement.bindString(2, (String)model.series.a("series_id"));
      } else {
        sqLiteStatement.bindNull(2);
      }
    } else {
      sqLiteStatement.bindNull(2);
    }
    // position is a primitive double, so it is never NULL; an unset position binds 0.0.
    sqLiteStatement.bindDouble(3, model.position);
  }

  @Override
  protected final String j() {
    return "INSERT INTO `ShelfSeries` (`shelf_id`, `series_id`, `SERIES_POSITION`) VALUES (?, ?, ?)";
  }

  @Override
  public final ShelfSeries a() {
    return new ShelfSeries();
  }

  @Override
  public void a(ContentValues contentValues, ShelfSeries model) {
    if (model.shelf != null) {
      contentValues.put("shelf_id", (Long)model.shelf.a("shelf_id"));
    } else {
      contentValues.putNull("shelf_id");
    }
    if (model.series != null) {
      contentValues.put("series_id", (String)model.series.a("series_id"));
    } else {
      contentValues.putNull("series_id");
    }
    contentValues.put("series_position", model.position);
  }

  @Override
  public boolean a(ShelfSeries model) {
    // Ids come from AUTOINCREMENT and start at 1, so a model whose id is still the default 0
    // counts as not stored.
    return model.shelfSeriesId > 0;
  }

  @Override
  public void a(Cursor cursor, ShelfSeries model) {
    {
      final int index = cursor.getColumnIndex("shelf_series_id");
      if (index != -1) {
        model.shelfSeriesId = cursor.getLong(index);
      }
    }
    // Both containers are replaced on every load, even when their column is absent from the
    // cursor, so old foreign-key values never survive a reload.
    model.shelf = new ForeignKeyContainer<>(Shelf.class);
    {
      final int index = cursor.getColumnIndex("shelf_id");
      if (index != -1) {
        model.shelf.a("shelf_id", cursor.getLong(index));
      }
    }
    model.series = new ForeignKeyContainer<>(Series.class);
    {
      final int index = cursor.getColumnIndex("series_id");
      if (index != -1) {
        model.series.a("series_id", cursor.getString(index));
      }
    }
    {
      final int index = cursor.getColumnIndex("series_position");
      if (index != -1) {
        model.position = cursor.getDouble(index);
      }
    }
  }

  @Override
  public void a(ShelfSeries model, long id) {
    model.shelfSeriesId = id;
  }

  @Override
  public ConditionQueryBuilder<ShelfSeries> b(ShelfSeries model) {
    return new ConditionQueryBuilder<ShelfSeries>(ShelfSeries.class, Condition.b("shelf_series_id").a(model.shelfSeriesId));
  }

  @Override
  public ConditionQueryBuilder<ShelfSeries> g() {
    return new ConditionQueryBuilder<ShelfSeries>(ShelfSeries.class, Condition.b("shelf_series_id").a((Object) "?"));
  }

  @Override
  public String e() {
    return "shelf_series_id";
  }

  @Override
  public String i() {
    // Deleting a shelf or a series removes its link rows through ON DELETE CASCADE; the two format
    // arguments fill the referenced table names in order.
    return String.format("CREATE TABLE IF NOT EXISTS `ShelfSeries`(`shelf_series_id` INTEGER PRIMARY KEY AUTOINCREMENT, "
     + " `shelf_id` INTEGER NOT NULL ON CONFLICT FAIL, "
     + " `series_id` TEXT NOT NULL ON CONFLICT FAIL, `series_position` REAL, FOREIGN KEY(`shelf_id`) REFERENCES %1s (`shelf_id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`series_id`) REFERENCES %1s (`series_id`) ON UPDATE NO ACTION ON DELETE CASCADE );",
        FlowManager.a(Shelf.class), FlowManager.a(Series.class));
  }
}
