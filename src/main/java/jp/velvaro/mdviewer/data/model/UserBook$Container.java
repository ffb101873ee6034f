/*
 * Performs the same UserBook table mapping as the model adapter, but over a ModelContainer, a
 * key-value holder, instead of UserBook fields. Values sit under the keys user_book_id, user, book
 * and created_date. The user and book entries are passed with User.class or Book.class to
 * container.a to get a nested ModelContainer, from which user_id or book_id is read.
 * loadFromCursor fills those keys, newModel turns them into a UserBook, and the binders and key
 * methods read them back, so all of them depend on the same key names.
 */
package jp.velvaro.mdviewer.data.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.builder.ConditionQueryBuilder;
import com.raizlabs.android.dbflow.structure.Model;
import com.raizlabs.android.dbflow.structure.container.ContainerAdapter;
import com.raizlabs.android.dbflow.structure.container.ForeignKeyContainer;
import com.raizlabs.android.dbflow.structure.container.ModelContainer;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class UserBook$Container extends ContainerAdapter {

    /**
     * Records the Java type of each key; user and book map to the referenced model classes rather
     * than to the String id columns.
     */
    private final Map<String, Class<?>> columnTypes = new HashMap();

    public UserBook$Container() {
        this.columnTypes.put("user_book_id", Long.TYPE);
        this.columnTypes.put("user", User.class);
        this.columnTypes.put("book", Book.class);
        this.columnTypes.put("created_date", Date.class);
    }

    @Override
    public final Model a(ModelContainer container) {
        return this.newModel(container);
    }

    @Override
    public final void a(Cursor cursor, Model model) {
        this.loadFromCursor(cursor, (ModelContainer)model);
    }

    @Override
    public final void a(ContentValues values, Model model) {
        this.bindValues(values, (ModelContainer)model);
    }

    @Override
    public final void a(SQLiteStatement statement, Model model) {
        this.bindStatement(statement, (ModelContainer)model);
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
    public final void a(Model model, long id) {
        this.a((ModelContainer)model, id);
    }

    @Override
    public final boolean a(Model model) {
        return this.hasPrimaryKey((ModelContainer)model);
    }

    @Override
    public final ConditionQueryBuilder b(Model model) {
        return this.getPrimaryConditionQuery((ModelContainer)model);
    }

    @Override
    public final void a(ModelContainer container, long id) {
        // Stores the id boxed as Long, the type hasPrimaryKey and getPrimaryConditionQuery cast it
        // back to.
        container.a("user_book_id", Long.valueOf(id));
    }

    public final UserBook newModel(ModelContainer container) {
        UserBook userBook = new UserBook();
        // A missing key leaves userBookId at 0, which the model adapter's hasPrimaryKey treats as
        // having no key.
        Object value = container.a("user_book_id");
        if(value != null) {
            userBook.userBookId = ((Long)value).longValue();
        }

        ModelContainer foreignContainer = container.a(container.a("user"), User.class);
        // The nested container's b result is cast to ForeignKeyContainer, the same reference type
        // the model adapter builds in loadFromCursor.
        userBook.user = (ForeignKeyContainer)foreignContainer.b();
        foreignContainer = container.a(container.a("book"), Book.class);
        userBook.book = (ForeignKeyContainer)foreignContainer.b();
        value = container.a("created_date");
        if(value != null) {
            // loadFromCursor stores a Date under this key, so a plain cast matches.
            userBook.createdDate = (Date)value;
        }

        return userBook;
    }

    public final void loadFromCursor(Cursor cursor, ModelContainer container) {
        int columnIndex = cursor.getColumnIndex("user_book_id");
        if(columnIndex != -1) {
            container.a("user_book_id", Long.valueOf(cursor.getLong(columnIndex)));
        }

        // Each foreign key gets its own nested container. user_id is copied only when the column
        // exists and is not NULL, a check the model adapter's loadFromCursor does not make.
        ModelContainer foreignContainer = container.a(container.g(), User.class);
        columnIndex = cursor.getColumnIndex("user_id");
        if(columnIndex != -1 && !cursor.isNull(columnIndex)) {
            foreignContainer.a("user_id", cursor.getString(columnIndex));
        }

        // The nested container's c result is stored under user, not user_id, because that is the
        // key newModel and the binders read.
        container.a("user", foreignContainer.c());
        foreignContainer = container.a(container.g(), Book.class);
        columnIndex = cursor.getColumnIndex("book_id");
        if(columnIndex != -1 && !cursor.isNull(columnIndex)) {
            foreignContainer.a("book_id", cursor.getString(columnIndex));
        }

        container.a("book", foreignContainer.c());
        columnIndex = cursor.getColumnIndex("created_date");
        if(columnIndex != -1) {
            // Date(long) treats the stored value as milliseconds since the epoch. This path builds
            // the Date directly rather than through FlowManager.d(Date.class) as the binders do.
            container.a("created_date", new Date(cursor.getLong(columnIndex)));
        }

    }

    public final void bindStatement(SQLiteStatement statement, ModelContainer container) {
        ModelContainer foreignContainer = container.a(container.a("user"), User.class);
        // Android's bindString throws IllegalArgumentException for a null value, so both ids must
        // be present before binding.
        statement.bindString(1, (String)foreignContainer.a("user_id"));
        foreignContainer = container.a(container.a("book"), Book.class);
        statement.bindString(2, (String)foreignContainer.a("book_id"));
        // A null date binds NULL; otherwise the converter's Long result is unboxed.
        if(container.a("created_date") != null) {
            statement.bindLong(3, ((Long)FlowManager.d(Date.class).b(container.a("created_date"))).longValue());
        } else {
            statement.bindNull(3);
        }

    }

    public final void bindValues(ContentValues values, ModelContainer container) {
        Object foreignContainer = container.a(container.a("user"), User.class);
        // ContentValues accepts a null String, so a missing id is put as null instead of raising
        // an error.
        values.put("user_id", (String)((ModelContainer)foreignContainer).a("user_id"));
        foreignContainer = container.a(container.a("book"), Book.class);
        values.put("book_id", (String)((ModelContainer)foreignContainer).a("book_id"));
        values.put("created_date", (Long)FlowManager.d(Date.class).b(container.a("created_date")));
    }

    public final ConditionQueryBuilder<UserBook> getPrimaryConditionQuery(ModelContainer container) {
        // Unboxing the stored Long throws NullPointerException when user_book_id was never set, so
        // the key must exist first.
        return new ConditionQueryBuilder<>(UserBook.class, Condition.b("user_book_id").a(Long.valueOf(((Long)container.a("user_book_id")).longValue())));
    }

    public final boolean hasPrimaryKey(ModelContainer container) {
        // Same unboxing precondition as above; a stored 5L gives true, 0L gives false.
        return ((Long)container.a("user_book_id")).longValue() > 0L;
    }
}
