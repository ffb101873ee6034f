// Stand-in for DBFlow 1.x: the per-table code that DBFlow generates as X$Adapter (here written
// by hand in the app): table name and SQL, binding of a model to an INSERT statement or to
// ContentValues, loading from a cursor, and the primary-key condition.
package com.raizlabs.android.dbflow.structure;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.raizlabs.android.dbflow.sql.builder.ConditionQueryBuilder;

public abstract class ModelAdapter<M extends Model> {

    /** newInstance() */
    public abstract M a();

    /** getModelClass() */
    public abstract Class<M> b();

    /** getTableName() */
    public abstract String c();

    /** Binds the model to the statement of j(), 1-based in its column order. */
    public abstract void a(SQLiteStatement statement, M model);

    public abstract void a(ContentValues values, M model);

    /** loadFromCursor(): columns absent from the cursor are left alone. */
    public abstract void a(Cursor cursor, M model);

    /** exists() */
    public abstract boolean a(M model);

    /** The condition that finds the model's row by its primary key. */
    public abstract ConditionQueryBuilder<M> b(M model);

    /** The primary-key condition with "?" for each key value. */
    public abstract ConditionQueryBuilder<M> g();

    /** CREATE TABLE statement. */
    public abstract String i();

    /** INSERT statement. */
    protected abstract String j();

    /** updateAutoIncrement(): takes the row id of a fresh insert. */
    public void a(M model, long id) {
    }

    /** The autoincrement column, or null. */
    public String e() {
        return null;
    }
}
