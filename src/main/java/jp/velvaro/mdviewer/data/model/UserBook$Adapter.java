/*
 * Maps UserBook objects to and from the UserBook SQLite table. It reads rows from a Cursor, fills
 * ContentValues, binds the three-column insert statement, and supplies the table's DDL and
 * primary-key condition. Each short-named override casts the generic Model to UserBook and
 * delegates to a typed method below. The key is the autoincrement user_book_id, held in
 * userBookId. The user and book references live in ForeignKeyContainer objects keyed by user_id
 * and book_id, and created_date is stored as a long converted through FlowManager.d(Date.class).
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

import java.util.Date;

public final class UserBook$Adapter extends ModelAdapter {

    @Override
    public final Model a() {
        return this.newInstance();
    }

    @Override
    public final void a(Cursor cursor, Model model) {
        this.loadFromCursor(cursor, (UserBook) model);
    }

    @Override
    public final void a(ContentValues values, Model model) {
        this.bindValues(values, (UserBook) model);
    }

    @Override
    public final void a(SQLiteStatement statement, Model model) {
        this.bindStatement(statement, (UserBook) model);
    }

    @Override
    public final ConditionQueryBuilder<UserBook> g() {
        // Unlike getPrimaryConditionQuery, which uses a model's own userBookId, this condition on
        // user_book_id carries a literal "?" as its value, so no model is needed to build it.
        return new ConditionQueryBuilder<>(UserBook.class, Condition.b("user_book_id").a((Object) "?"));
    }

    @Override
    public final Class<UserBook> b() {
        return UserBook.class;
    }

    @Override
    public final String c() {
        return "UserBook";
    }

    @Override
    public final String e() {
        return "user_book_id";
    }

    @Override
    public final void a(Model model, long id) {
        this.updateAutoIncrement((UserBook) model, id);
    }

    @Override
    public final boolean a(Model model) {
        return this.hasPrimaryKey((UserBook) model);
    }

    @Override
    public final ConditionQueryBuilder b(Model model) {
        return this.getPrimaryConditionQuery((UserBook) model);
    }

    @Override
    public final String i() {
        // A row missing user_id or book_id is rejected by NOT NULL ON CONFLICT FAIL. Deleting the
        // referenced user or book cascades here; changed user ids cascade, changed book ids do
        // not. %1s is a width flag, not an index, so the two placeholders take the User then Book
        // arguments in order.
        return String.format("CREATE TABLE IF NOT EXISTS `UserBook`(`user_book_id` INTEGER PRIMARY KEY AUTOINCREMENT,  `user_id` TEXT NOT NULL ON CONFLICT FAIL,  `book_id` TEXT NOT NULL ON CONFLICT FAIL, `created_date` INTEGER, FOREIGN KEY(`user_id`) REFERENCES %1s (`user_id`) ON UPDATE CASCADE ON DELETE CASCADE , FOREIGN KEY(`book_id`) REFERENCES %1s (`book_id`) ON UPDATE NO ACTION ON DELETE CASCADE );", FlowManager.a(User.class), FlowManager.a(Book.class));
    }

    @Override
    protected final String j() {
        // The column order fixes the indexes bindStatement uses: 1 is user_id, 2 is book_id, 3 is
        // the date. SQLite matches CREATED_DATE to created_date because identifiers ignore case.
        return "INSERT INTO `UserBook` (`user_id`, `book_id`, `CREATED_DATE`) VALUES (?, ?, ?)";
    }

    public final UserBook newInstance() {
        return new UserBook();
    }

    public final void loadFromCursor(Cursor cursor, UserBook userBook) {
        // getColumnIndex gives -1 when the cursor lacks the column, so a partial projection leaves
        // that field as it was.
        int columnIndex = cursor.getColumnIndex("user_book_id");
        if(columnIndex != -1) {
            userBook.userBookId = cursor.getLong(columnIndex);
        }

        // A fresh container is assigned whether or not user_id is in the cursor, so user and book
        // are never null after loading, though they may hold no id.
        userBook.user = new ForeignKeyContainer(User.class);
        columnIndex = cursor.getColumnIndex("user_id");
        if(columnIndex != -1) {
            userBook.user.a("user_id", cursor.getString(columnIndex));
        }

        userBook.book = new ForeignKeyContainer(Book.class);
        columnIndex = cursor.getColumnIndex("book_id");
        if(columnIndex != -1) {
            userBook.book.a("book_id", cursor.getString(columnIndex));
        }

        columnIndex = cursor.getColumnIndex("created_date");
        if(columnIndex != -1) {
            // The stored long is turned back into a Date by the a call on
            // FlowManager.d(Date.class), the counterpart of the b call the binders use.
            userBook.createdDate = (Date)FlowManager.d(Date.class).a(cursor.getLong(columnIndex));
        }

    }

    public final void bindStatement(SQLiteStatement statement, UserBook userBook) {
        // A missing container or id binds NULL, which the NOT NULL ON CONFLICT FAIL column then
        // rejects on insert.
        if(userBook.user != null) {
            if((String)userBook.user.a("user_id") != null) {
                statement.bindString(1, (String)userBook.user.a("user_id"));
            } else {
                statement.bindNull(1);
            }
        } else {
            statement.bindNull(1);
        }

        if(userBook.book != null) {
            if((String)userBook.book.a("book_id") != null) {
                statement.bindString(2, (String)userBook.book.a("book_id"));
            } else {
                statement.bindNull(2);
            }
        } else {
            statement.bindNull(2);
        }

        // A null createdDate binds NULL; created_date has no NOT NULL rule, so the row is still
        // accepted.
        if(userBook.createdDate != null) {
            statement.bindLong(3, ((Long)FlowManager.d(Date.class).b(userBook.createdDate)).longValue());
        } else {
            statement.bindNull(3);
        }

    }

    public final void bindValues(ContentValues values, UserBook userBook) {
        // Only the container is null-checked here; a container holding no id puts a null user_id.
        if(userBook.user != null) {
            values.put("user_id", (String)userBook.user.a("user_id"));
        } else {
            values.putNull("user_id");
        }

        if(userBook.book != null) {
            values.put("book_id", (String)userBook.book.a("book_id"));
        } else {
            values.putNull("book_id");
        }

        values.put("created_date", (Long)FlowManager.d(Date.class).b(userBook.createdDate));
    }

    public final boolean hasPrimaryKey(UserBook userBook) {
        // An unsaved model keeps the long default 0, so userBookId 12 gives true and 0 gives
        // false.
        return userBook.userBookId > 0L;
    }

    public final void updateAutoIncrement(UserBook userBook, long id) {
        // The a(Model, long) override routes here, so later key checks and condition queries see
        // the given id.
        userBook.userBookId = id;
    }

    public final ConditionQueryBuilder<UserBook> getPrimaryConditionQuery(UserBook userBook) {
        // Uses the current userBookId, so calling this before an id is assigned builds a condition
        // on 0.
        return new ConditionQueryBuilder<>(UserBook.class, Condition.b("user_book_id").a(Long.valueOf(userBook.userBookId)));
    }
}
