/*
 * Performs the same Series column mapping as Series$Adapter, but reads and writes through a
 * ModelContainer keyed by column name instead of through Series fields. The constructor records
 * the Java type of each key in columnTypes. bindStatement, toContentValues and isSaved read values
 * out of the container. loadFromCursor writes cursor columns into it and nests publisher and
 * author as containers of their own, and loadFromContainer turns a filled container back into a
 * Series object.
 */
package jp.velvaro.mdviewer.data.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.builder.ConditionQueryBuilder;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.structure.Model;
import com.raizlabs.android.dbflow.structure.container.ContainerAdapter;
import com.raizlabs.android.dbflow.structure.container.ForeignKeyContainer;
import com.raizlabs.android.dbflow.structure.container.ModelContainer;

import java.util.HashMap;
import java.util.Map;

public final class Series$Container extends ContainerAdapter {
    /**
     * Maps each key to its value class; publisher and author are registered under their property
     * names, not under their id column names.
     */
    private final Map<String, Class<?>> columnTypes = new HashMap<>();

    /**
     * Fills columnTypes once per instance; nothing in this class changes the map afterwards.
     */
    public Series$Container() {
        this.columnTypes.put("series_id", String.class);
        this.columnTypes.put("series_name", String.class);
        this.columnTypes.put("series_kana", String.class);
        this.columnTypes.put("series_information", String.class);
        this.columnTypes.put("series_magazine", String.class);
        this.columnTypes.put("publisher", Publisher.class);
        this.columnTypes.put("author", Author.class);
    }

    @Override
    public Class<Series> b() {
        return Series.class;
    }

    /**
     * The key is the container's series_id entry cast to String, so a value of any other type
     * there throws ClassCastException.
     */
    public ConditionQueryBuilder<Series> primaryCondition(ModelContainer<Series, ?> container) {
        return new ConditionQueryBuilder<>(Series.class, Condition.b("series_id").a((Object) (String) container.a("series_id")));
    }

    /**
     * Binds the same positions 1 to 7 as Series$Adapter.bindStatement, and binds null entries as
     * SQL NULL.
     */
    public void bindStatement(SQLiteStatement statement, ModelContainer<Series, ?> container) {
        if ((String) container.a("series_id") != null) {
            statement.bindString(1, (String) container.a("series_id"));
        } else {
            statement.bindNull(1);
        }
        if ((String) container.a("series_name") != null) {
            statement.bindString(2, (String) container.a("series_name"));
        } else {
            statement.bindNull(2);
        }
        if ((String) container.a("series_kana") != null) {
            statement.bindString(3, (String) container.a("series_kana"));
        } else {
            statement.bindNull(3);
        }
        if ((String) container.a("series_information") != null) {
            statement.bindString(4, (String) container.a("series_information"));
        } else {
            statement.bindNull(4);
        }
        if ((String) container.a("series_magazine") != null) {
            statement.bindString(5, (String) container.a("series_magazine"));
        } else {
            statement.bindNull(5);
        }
        // As in Series$Adapter, a missing publisher or author id is bound as NULL.
        String publisherId = (String) container.a(container.a("publisher"), Publisher.class).a("publisher_id");
        if (publisherId != null) {
            statement.bindString(6, publisherId);
        } else {
            statement.bindNull(6);
        }
        // The author id is read in two steps: the author entry goes to container.a together with
        // Author.class, and author_id is then read from what that call returns.
        String authorId = (String) container.a(container.a("author"), Author.class).a("author_id");
        if (authorId != null) {
            statement.bindString(7, authorId);
        } else {
            statement.bindNull(7);
        }
    }

    @Override
    public boolean a(Model model) {
        return isSaved((ModelContainer) model);
    }

    public void toContentValues(ContentValues values, ModelContainer<Series, ?> container) {
        values.put("series_id", (String) container.a("series_id"));
        values.put("series_name", (String) container.a("series_name"));
        values.put("series_kana", (String) container.a("series_kana"));
        values.put("series_information", (String) container.a("series_information"));
        values.put("series_magazine", (String) container.a("series_magazine"));
        // As in bindStatement, a null id is stored as NULL here.
        values.put("publisher_id", (String) container.a(container.a("publisher"), Publisher.class).a("publisher_id"));
        values.put("author_id", (String) container.a(container.a("author"), Author.class).a("author_id"));
    }

    /**
     * Runs a select on every call, as Series$Adapter.isSaved does.
     */
    public boolean isSaved(ModelContainer<Series, ?> container) {
        return new Select().a(Series.class).a(primaryCondition(container)).f();
    }

    /**
     * Plain columns are copied even when their value is null, as in Series$Adapter; the foreign
     * ids below are handled differently.
     */
    public void loadFromCursor(Cursor cursor, ModelContainer<Series, ?> container) {
        int columnIndex = cursor.getColumnIndex("series_id");
        if (columnIndex != -1) {
            container.a("series_id", cursor.getString(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("series_name");
        if (columnIndex != -1) {
            container.a("series_name", cursor.getString(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("series_kana");
        if (columnIndex != -1) {
            container.a("series_kana", cursor.getString(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("series_information");
        if (columnIndex != -1) {
            container.a("series_information", cursor.getString(columnIndex));
        }
        columnIndex = cursor.getColumnIndex("series_magazine");
        if (columnIndex != -1) {
            container.a("series_magazine", cursor.getString(columnIndex));
        }
        // For each foreign key, a nested container is built from container.g() and the model
        // class. It gets its id only when the column is present and not NULL, and is then stored
        // back under the property name through c(). A NULL publisher_id therefore leaves the
        // nested container with no id entry, whereas Series$Adapter sets a null value.
        ModelContainer modelContainer = (ModelContainer) container.a(container.g(), Publisher.class);
        columnIndex = cursor.getColumnIndex("publisher_id");
        if (!(columnIndex == -1 || cursor.isNull(columnIndex))) {
            modelContainer.a("publisher_id", cursor.getString(columnIndex));
        }
        container.a("publisher", modelContainer.c());
        modelContainer = (ModelContainer) container.a(container.g(), Author.class);
        columnIndex = cursor.getColumnIndex("author_id");
        if (!(columnIndex == -1 || cursor.isNull(columnIndex))) {
            modelContainer.a("author_id", cursor.getString(columnIndex));
        }
        container.a("author", modelContainer.c());
    }

    /**
     * Builds a fresh Series. Null entries are skipped, which leaves those String fields at their
     * Java default of null.
     */
    public Series loadFromContainer(ModelContainer<Series, ?> container) {
        Series model = new Series();
        Object value = container.a("series_id");
        if (value != null) {
            model.seriesId = (String) value;
        }
        value = container.a("series_name");
        if (value != null) {
            model.seriesName = (String) value;
        }
        value = container.a("series_kana");
        if (value != null) {
            model.seriesKana = (String) value;
        }
        value = container.a("series_information");
        if (value != null) {
            model.seriesInformation = (String) value;
        }
        value = container.a("series_magazine");
        if (value != null) {
            model.seriesMagazine = (String) value;
        }
        // publisher and author are set from the nested containers through b() and cast to
        // ForeignKeyContainer, rather than being copied field by field.
        model.publisher = (ForeignKeyContainer) container.a(container.a("publisher"), Publisher.class).b();
        model.author = (ForeignKeyContainer) container.a(container.a("author"), Author.class).b();
        return model;
    }

    @Override
    public Model a(ModelContainer modelContainer) {
        return loadFromContainer((ModelContainer) modelContainer);
    }

    @Override
    public void a(ContentValues contentValues, Model model) {
        toContentValues(contentValues, (ModelContainer) model);
    }

    @Override
    public void a(SQLiteStatement sqLiteStatement, Model model) {
        bindStatement(sqLiteStatement, (ModelContainer) model);
    }

    @Override
    public void a(Cursor cursor, Model model) {
        loadFromCursor(cursor, (ModelContainer) model);
    }

    @Override
    public ConditionQueryBuilder b(Model model) {
        return primaryCondition((ModelContainer) model);
    }

    /**
     * Returns the same table name as Series$Adapter.c().
     */
    @Override
    public String c() {
        return "Series";
    }
}
