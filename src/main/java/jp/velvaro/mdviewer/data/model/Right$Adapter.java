/*
 * Maps Right objects to and from the `Right` SQLite table for DBFlow's ModelAdapter base class.
 * Each generic override casts its Model argument to Right and hands it to a typed method, so the
 * per-column work is done in bindStatement, toContentValues and loadFromCursor. bindStatement
 * fills the three placeholders of the insert SQL from j() in column order, and the generated row
 * id comes back through setRowId.
 */
package jp.velvaro.mdviewer.data.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.builder.ConditionQueryBuilder;
import com.raizlabs.android.dbflow.structure.Model;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.container.ForeignKeyContainer;

public final class Right$Adapter extends ModelAdapter {

    public final Right newInstance() {
        return new Right();
    }

    @Override
    public Class<Right> b() {
        return Right.class;
    }

    /**
     * Stores the id of a newly inserted row; isSaved counts any value above zero as already
     * stored.
     */
    public void setRowId(Right model, long value) {
        model.rowId = value;
    }

    public ConditionQueryBuilder<Right> primaryCondition(Right model) {
        return new ConditionQueryBuilder<>(Right.class, Condition.b("id").a(Long.valueOf(model.rowId)));
    }

    /**
     * Parameters 1 to 3 follow the column order in j(): key, expiration, user_book_id. The id
     * column is left out so that SQLite assigns it, and null strings are bound as SQL NULL.
     */
    public void bindStatement(SQLiteStatement statement, Right model) {
        if (model.encryptedKey != null) {
            statement.bindString(1, model.encryptedKey);
        } else {
            statement.bindNull(1);
        }
        if (model.encryptedExpiration != null) {
            statement.bindString(2, model.encryptedExpiration);
        } else {
            statement.bindNull(2);
        }
        // A missing container and a container with no user_book_id value both bind NULL. The table
        // declares this column NOT NULL ON CONFLICT FAIL, so such an insert fails.
        if (model.userBook == null) {
            statement.bindNull(3);
        } else if ((Long) model.userBook.a("user_book_id") != null) {
            statement.bindLong(3, (Long) model.userBook.a("user_book_id"));
        } else {
            statement.bindNull(3);
        }
    }

    @Override
    protected final String j() {
        return "INSERT INTO `Right` (`KEY`, `EXPIRATION`, `user_book_id`) VALUES (?, ?, ?)";
    }

    @Override
    public boolean a(Model model) {
        return isSaved((Right) model);
    }

    /**
     * Fills the same three columns as bindStatement, by name instead of by position; only the
     * encrypted strings are written, never the plain key or expiration.
     */
    public void toContentValues(ContentValues values, Right model) {
        values.put("key", model.encryptedKey);
        values.put("expiration", model.encryptedExpiration);
        if (model.userBook != null) {
            values.put("user_book_id", (Long) model.userBook.a("user_book_id"));
        } else {
            values.putNull("user_book_id");
        }
    }

    /**
     * Checks only the in-memory id and runs no query: rowId 5 returns true, while 0 or a negative
     * id counts as unsaved.
     */
    public boolean isSaved(Right model) {
        return model.rowId > 0;
    }

    /**
     * A field is copied only when the cursor has its column, since getColumnIndex returns -1
     * otherwise; a partial projection leaves the other fields unchanged.
     */
    public void loadFromCursor(Cursor cursor, Right model) {
        int index = cursor.getColumnIndex("id");
        if (index != -1) {
            model.rowId = cursor.getLong(index);
        }
        index = cursor.getColumnIndex("key");
        if (index != -1) {
            model.encryptedKey = cursor.getString(index);
        }
        index = cursor.getColumnIndex("expiration");
        if (index != -1) {
            model.encryptedExpiration = cursor.getString(index);
        }
        // A new container is always created, even when the cursor lacks user_book_id, so userBook
        // is never null after loading.
        model.userBook = new ForeignKeyContainer<>(UserBook.class);
        index = cursor.getColumnIndex("user_book_id");
        if (index != -1) {
            model.userBook.a("user_book_id", Long.valueOf(cursor.getLong(index)));
        }
    }

    @Override
    public Model a() {
        return newInstance();
    }

    @Override
    public void a(ContentValues contentValues, Model model) {
        toContentValues(contentValues, (Right) model);
    }

    @Override
    public void a(SQLiteStatement sqLiteStatement, Model model) {
        bindStatement(sqLiteStatement, (Right) model);
    }

    @Override
    public void a(Cursor cursor, Model model) {
        loadFromCursor(cursor, (Right) model);
    }

    @Override
    public void a(Model model, long id) {
        setRowId((Right) model, id);
    }

    @Override
    public ConditionQueryBuilder b(Model model) {
        return primaryCondition((Right) model);
    }

    @Override
    public ConditionQueryBuilder<Right> g() {
        return new ConditionQueryBuilder<>(Right.class, Condition.b("id").a((Object) "?"));
    }

    @Override
    public String c() {
        return "Right";
    }

    @Override
    public String e() {
        return "id";
    }

    /**
     * Deleting a referenced UserBook row cascades to its Right rows. The %1s slot is filled with
     * FlowManager.a(UserBook.class).
     */
    @Override
    public String i() {
        return String.format("CREATE TABLE IF NOT EXISTS `Right`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `key` TEXT, `expiration` TEXT,  `user_book_id` INTEGER NOT NULL ON CONFLICT FAIL, FOREIGN KEY(`user_book_id`) REFERENCES %1s (`user_book_id`) ON UPDATE NO ACTION ON DELETE CASCADE );", new Object[]{FlowManager.a(UserBook.class)});
    }
}
