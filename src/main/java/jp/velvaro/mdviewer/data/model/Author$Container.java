/*
 * Does the same column mapping for Author as the adapter, but on a ModelContainer, which holds
 * column values by name, instead of on an Author object. Each method reads or writes values by
 * column name through the container's a methods and casts them to String, the type columnTypes
 * records for every column. fromContainer turns a container back into a new Author. The
 * short-named overrides cast the generic Model to ModelContainer and delegate.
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
import com.raizlabs.android.dbflow.structure.container.ModelContainer;

import java.util.HashMap;
import java.util.Map;

public final class Author$Container extends ContainerAdapter {
    /**
     * Records String as the Java type of each of the three columns; the constructor fills it once.
     */
    private final Map<String, Class<?>> columnTypes = new HashMap<>();

    public Author$Container() {
        this.columnTypes.put("author_id", String.class);
        this.columnTypes.put("author_name", String.class);
        this.columnTypes.put("author_kana", String.class);
    }

    @Override
    public final Class<Author> b() {
        return Author.class;
    }

    @Override
    public final String c() {
        return "Author";
    }

    public final void bindToContentValues(ContentValues contentValues, ModelContainer<Author, ?> modelContainer) {
        // Each value is cast to String, so a container holding another type under these keys
        // throws ClassCastException.
        contentValues.put("author_id", (String) modelContainer.a("author_id"));
        contentValues.put("author_name", (String) modelContainer.a("author_name"));
        contentValues.put("author_kana", (String) modelContainer.a("author_kana"));
    }

    public final void bindToStatement(SQLiteStatement sqLiteStatement, ModelContainer<Author, ?> modelContainer) {
        // The value is read twice, once for the null test and once to bind it; nulls bind as SQL
        // NULL, and positions 1 to 3 follow the insert's column order.
        if ((String) modelContainer.a("author_id") != null) {
            sqLiteStatement.bindString(1, (String) modelContainer.a("author_id"));
        } else {
            sqLiteStatement.bindNull(1);
        }

        if ((String) modelContainer.a("author_name") != null) {
            sqLiteStatement.bindString(2, (String) modelContainer.a("author_name"));
        } else {
            sqLiteStatement.bindNull(2);
        }

        if ((String) modelContainer.a("author_kana") != null) {
            sqLiteStatement.bindString(3, (String) modelContainer.a("author_kana"));
        } else {
            sqLiteStatement.bindNull(3);
        }

    }

    public final void loadFromCursor(Cursor cursor, ModelContainer<Author, ?> modelContainer) {
        int columnIndex;
        columnIndex = cursor.getColumnIndex("author_id");
        // Columns missing from the cursor give index -1 and are skipped, so the container keeps
        // any value it already holds under that key.
        if (columnIndex != -1) {
            modelContainer.a("author_id", cursor.getString(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("author_name");
        if (columnIndex != -1) {
            modelContainer.a("author_name", cursor.getString(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("author_kana");
        if (columnIndex != -1) {
            modelContainer.a("author_kana", cursor.getString(columnIndex));
        }

    }

    public final boolean exists(ModelContainer<Author, ?> modelContainer) {
        return new Select().a(Author.class).a(primaryKeyCondition(modelContainer)).f();
    }

    public final ConditionQueryBuilder<Author> primaryKeyCondition(ModelContainer<Author, ?> modelContainer) {

        // Builds the id match from the container's author_id value; exists uses this condition in
        // its select.
        return new ConditionQueryBuilder<>(Author.class,
                Condition.b("author_id").a((Object) (String) modelContainer.a("author_id")));
    }

    public final Author fromContainer(ModelContainer<Author, ?> modelContainer) {
        Author author = new Author();
        Object value = modelContainer.a("author_id");
        // Null values are skipped, which leaves the new author's field at its default of null, so
        // these String fields end up the same either way.
        if (value != null) {
            author.authorId = (String) value;

        }

        value = modelContainer.a("author_name");
        if (value != null) {
            author.authorName = (String) value;

        }

        value = modelContainer.a("author_kana");
        if (value != null) {
            author.authorKana = (String) value;

        }

        return author;
    }

    @Override
    public final Model a(ModelContainer modelContainer) {
        return this.fromContainer(modelContainer);
    }

    /**
     * Bridge overrides cast Model to ModelContainer, so a model of any other kind throws
     * ClassCastException.
     */
    @Override
    public final ConditionQueryBuilder b(Model model) {
        return this.primaryKeyCondition((ModelContainer) model);
    }

    @Override
    public final void a(ContentValues contentValues, Model model) {
        this.bindToContentValues(contentValues, (ModelContainer) model);
    }

    @Override
    public final void a(SQLiteStatement sqLiteStatement, Model model) {
        this.bindToStatement(sqLiteStatement, (ModelContainer) model);
    }

    @Override
    public final boolean a(Model model) {
        return this.exists((ModelContainer) model);
    }

    @Override
    public final void a(Cursor cursor, Model model) {
        this.loadFromCursor(cursor, (ModelContainer) model);
    }
}
