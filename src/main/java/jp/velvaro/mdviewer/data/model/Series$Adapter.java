/*
 * Maps Series objects to and from the `Series` table, whose primary key is the text series_id
 * supplied by the caller rather than a generated number. The generic overrides cast to Series and
 * delegate to the typed methods. bindStatement fills the seven placeholders of the insert SQL from
 * j() in order, and loadFromCursor reverses the mapping. Publisher and author are kept as
 * foreign-key containers that hold only their id, so saving or loading a Series writes or reads
 * just publisher_id and author_id.
 */
package jp.velvaro.mdviewer.data.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.builder.ConditionQueryBuilder;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.structure.Model;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.container.ForeignKeyContainer;

public final class Series$Adapter extends ModelAdapter {

    public final Series newInstance() {
        return new Series();
    }

    @Override
    public Class<Series> b() {
        return Series.class;
    }

    /**
     * Unlike in Right, the key comes from the model's own seriesId, so the condition can be built
     * before the row exists.
     */
    public ConditionQueryBuilder<Series> primaryCondition(Series model) {
        return new ConditionQueryBuilder<>(Series.class, Condition.b("series_id").a((Object) model.seriesId));
    }

    /**
     * Positions 1 to 5 hold the plain text columns and positions 6 and 7 the foreign ids, matching
     * j(). Every null value, including a container without an id, is bound as SQL NULL.
     */
    public void bindStatement(SQLiteStatement statement, Series model) {
        if (model.seriesId != null) {
            statement.bindString(1, model.seriesId);
        } else {
            statement.bindNull(1);
        }
        if (model.seriesName != null) {
            statement.bindString(2, model.seriesName);
        } else {
            statement.bindNull(2);
        }
        if (model.seriesKana != null) {
            statement.bindString(3, model.seriesKana);
        } else {
            statement.bindNull(3);
        }
        if (model.seriesInformation != null) {
            statement.bindString(4, model.seriesInformation);
        } else {
            statement.bindNull(4);
        }
        if (model.seriesMagazine != null) {
            statement.bindString(5, model.seriesMagazine);
        } else {
            statement.bindNull(5);
        }
        if (model.publisher == null) {
            statement.bindNull(6);
        } else if ((String) model.publisher.a("publisher_id") != null) {
            statement.bindString(6, (String) model.publisher.a("publisher_id"));
        } else {
            statement.bindNull(6);
        }
        if (model.author == null) {
            statement.bindNull(7);
        } else if ((String) model.author.a("author_id") != null) {
            statement.bindString(7, (String) model.author.a("author_id"));
        } else {
            statement.bindNull(7);
        }
    }

    @Override
    protected final String j() {
        return "INSERT INTO `Series` (`SERIES_ID`, `SERIES_NAME`, `SERIES_KANA`, `SERIES_INFORMATION`, `SERIES_MAGAZINE`, `publisher_id`, `author_id`) VALUES (?, ?, ?, ?, ?, ?, ?)";
    }

    @Override
    public boolean a(Model model) {
        return isSaved((Series) model);
    }

    /**
     * Uses the same seven columns by name. Unlike bindStatement, a container that is present is
     * written with whatever its id lookup returns, and that may be null.
     */
    public void toContentValues(ContentValues values, Series model) {
        values.put("series_id", model.seriesId);
        values.put("series_name", model.seriesName);
        values.put("series_kana", model.seriesKana);
        values.put("series_information", model.seriesInformation);
        values.put("series_magazine", model.seriesMagazine);
        if (model.publisher != null) {
            values.put("publisher_id", (String) model.publisher.a("publisher_id"));
        } else {
            values.putNull("publisher_id");
        }
        if (model.author != null) {
            values.put("author_id", (String) model.author.a("author_id"));
        } else {
            values.putNull("author_id");
        }
    }

    /**
     * Unlike Right's row-id test, this runs a select with the primary condition, so each call
     * queries the database. For example, a new Series whose series_id already exists in the table
     * counts as saved.
     */
    public boolean isSaved(Series model) {
        return new Select().a(Series.class).a(primaryCondition(model)).f();
    }

    /**
     * Columns missing from the cursor leave their fields as they were, while a SQL NULL in a
     * column that is present is copied as null.
     */
    public void loadFromCursor(Cursor cursor, Series model) {
        int index = cursor.getColumnIndex("series_id");
        if (index != -1) {
            model.seriesId = cursor.getString(index);
        }
        index = cursor.getColumnIndex("series_name");
        if (index != -1) {
            model.seriesName = cursor.getString(index);
        }
        index = cursor.getColumnIndex("series_kana");
        if (index != -1) {
            model.seriesKana = cursor.getString(index);
        }
        index = cursor.getColumnIndex("series_information");
        if (index != -1) {
            model.seriesInformation = cursor.getString(index);
        }
        index = cursor.getColumnIndex("series_magazine");
        if (index != -1) {
            model.seriesMagazine = cursor.getString(index);
        }
        // Fresh containers are always created, so publisher and author are never null after
        // loading, even when their id columns are absent.
        model.publisher = new ForeignKeyContainer<>(Publisher.class);
        index = cursor.getColumnIndex("publisher_id");
        if (index != -1) {
            model.publisher.a("publisher_id", cursor.getString(index));
        }
        model.author = new ForeignKeyContainer<>(Author.class);
        index = cursor.getColumnIndex("author_id");
        if (index != -1) {
            model.author.a("author_id", cursor.getString(index));
        }
    }

    @Override
    public Model a() {
        return newInstance();
    }

    @Override
    public void a(ContentValues contentValues, Model model) {
        toContentValues(contentValues, (Series) model);
    }

    @Override
    public void a(SQLiteStatement sqLiteStatement, Model model) {
        bindStatement(sqLiteStatement, (Series) model);
    }

    @Override
    public void a(Cursor cursor, Model model) {
        loadFromCursor(cursor, (Series) model);
    }

    @Override
    public ConditionQueryBuilder b(Model model) {
        return primaryCondition((Series) model);
    }

    @Override
    public ConditionQueryBuilder<Series> g() {
        return new ConditionQueryBuilder<>(Series.class, Condition.b("series_id").a((Object) "?"));
    }

    @Override
    public String c() {
        return "Series";
    }

    /**
     * Unlike Right's cascade, both foreign keys use NO ACTION on update and on delete. The two %1s
     * slots are filled in order with FlowManager.a for Publisher and then for Author.
     */
    @Override
    public String i() {
        return String.format("CREATE TABLE IF NOT EXISTS `Series`(`series_id` TEXT NOT NULL ON CONFLICT FAIL, `series_name` TEXT, `series_kana` TEXT, `series_information` TEXT, `series_magazine` TEXT,  `publisher_id` TEXT,  `author_id` TEXT, PRIMARY KEY(`series_id`), FOREIGN KEY(`publisher_id`) REFERENCES %1s (`publisher_id`) ON UPDATE NO ACTION ON DELETE NO ACTION , FOREIGN KEY(`author_id`) REFERENCES %1s (`author_id`) ON UPDATE NO ACTION ON DELETE NO ACTION );", new Object[]{FlowManager.a(Publisher.class), FlowManager.a(Author.class)});
    }
}
