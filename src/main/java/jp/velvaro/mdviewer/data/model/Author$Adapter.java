/*
 * Maps Author objects to and from the Author table for the database library. bindToStatement fills
 * the insert's three placeholders, bindToContentValues fills a key-value map, loadFromCursor
 * copies columns back, and primaryKeyCondition matches on author_id for exists. The short-named
 * overrides cast the generic Model to Author and delegate to these typed methods.
 */
package jp.velvaro.mdviewer.data.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.builder.ConditionQueryBuilder;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.structure.Model;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

public final class Author$Adapter extends ModelAdapter {

    public Author$Adapter() {
    }

    @Override
    public final Class<Author> b() {
        return Author.class;
    }

    @Override
    public final String c() {
        return "Author";
    }

    @Override
    protected final String j() {
        // Placeholders 1, 2 and 3 follow the order bindToStatement binds in; SQLite treats these
        // upper-case column names as the same as the lower-case ones in the table SQL.
        return "INSERT INTO `Author` (`AUTHOR_ID`, `AUTHOR_NAME`, `AUTHOR_KANA`) VALUES (?, ?, ?)";
    }

    public final Author newInstance() {
        return new Author();
    }

    public final void bindToContentValues(ContentValues contentValues, Author author) {
        contentValues.put("author_id", author.authorId);
        contentValues.put("author_name", author.authorName);
        contentValues.put("author_kana", author.authorKana);
    }

    public final void bindToStatement(SQLiteStatement sqLiteStatement, Author author) {
        // Null fields are bound as SQL NULL, since bindString does not accept null.
        if (author.authorId != null) {
            sqLiteStatement.bindString(1, author.authorId);
        } else {
            sqLiteStatement.bindNull(1);
        }

        if (author.authorName != null) {
            sqLiteStatement.bindString(2, author.authorName);
        } else {
            sqLiteStatement.bindNull(2);
        }

        if (author.authorKana != null) {
            sqLiteStatement.bindString(3, author.authorKana);
        } else {
            sqLiteStatement.bindNull(3);
        }

    }

    public final void loadFromCursor(Cursor cursor, Author author) {
        int columnIndex;
        columnIndex = cursor.getColumnIndex("author_id");
        // A column absent from the cursor gives -1, and the field then keeps its current value, so
        // a partial projection loads only the columns it has.
        if (columnIndex != -1) {
            author.authorId = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("author_name");
        if (columnIndex != -1) {
            author.authorName = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("author_kana");
        if (columnIndex != -1) {
            author.authorKana = cursor.getString(columnIndex);
        }

    }

    public final boolean exists(Author author) {
        // Runs a select filtered by this author's id and reports whether any row matched.
        return new Select().a(Author.class).a(primaryKeyCondition(author)).f();
    }

    public final ConditionQueryBuilder<Author> primaryKeyCondition(Author author) {

        return new ConditionQueryBuilder<>(Author.class, Condition.b("author_id").a((Object) author.authorId));
    }

    @Override
    public final ConditionQueryBuilder<Author> g() {
        // Uses a literal ? as the id value, so the condition is a placeholder and is not tied to
        // any one author.
        return new ConditionQueryBuilder<>(Author.class, Condition.b("author_id").a((Object) "?"));
    }

    @Override
    public final String i() {
        // author_id is the primary key and NOT NULL with ON CONFLICT FAIL, so inserting an author
        // whose id is null, which bindToStatement binds as NULL, fails.
        return "CREATE TABLE IF NOT EXISTS `Author`(`author_id` TEXT NOT NULL ON CONFLICT FAIL, `author_name` TEXT, `author_kana` TEXT, PRIMARY KEY(`author_id`));";
    }

    @Override
    public final Model a() {
        return newInstance();
    }

    /**
     * Each bridge override casts the generic Model to Author, so passing another model type throws
     * ClassCastException.
     */
    @Override
    public final ConditionQueryBuilder b(Model model) {
        return this.primaryKeyCondition((Author) model);
    }

    @Override
    public final void a(ContentValues contentValues, Model model) {
        this.bindToContentValues(contentValues, (Author) model);
    }

    @Override
    public final void a(SQLiteStatement sqLiteStatement, Model model) {
        this.bindToStatement(sqLiteStatement, (Author) model);
    }

    @Override
    public final boolean a(Model model) {
        return this.exists((Author) model);
    }

    @Override
    public final void a(Cursor cursor, Model model) {
        this.loadFromCursor(cursor, (Author) model);
    }
}
