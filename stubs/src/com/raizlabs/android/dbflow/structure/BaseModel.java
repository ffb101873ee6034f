// Stand-in for DBFlow 1.x: a model that saves, updates and deletes its own row through the
// ModelAdapter of its class. Work runs at once on the calling thread, also when async is asked.
package com.raizlabs.android.dbflow.structure;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.builder.ConditionQueryBuilder;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "rawtypes"})
public abstract class BaseModel implements Model {

    /** save(async): models override either name, and each form reaches save(boolean). */
    public void a(boolean async) {
        save(async);
    }

    /** Updates the row when the adapter finds it (or when an update touches a row), else inserts it. */
    public void save(boolean async) {
        ModelAdapter adapter = adapter();
        if (!adapter.a(this) || !updateRow(adapter)) {
            SQLiteStatement statement = FlowManager.getDatabase().compileStatement(adapter.j());
            try {
                adapter.a(statement, this);
                adapter.a(this, statement.executeInsert());
            } finally {
                statement.close();
            }
        }
    }

    public void save() {
        a(false);
    }

    /** save() */
    public void b() {
        a(false);
    }

    /** update(async) */
    public void b(boolean async) {
        updateRow(adapter());
    }

    /** delete() */
    public void c() {
        List<Object> args = new ArrayList<>();
        String where = adapter().b(this).getQuery(args);
        FlowManager.getDatabase().delete('`' + adapter().c() + '`', where, ConditionQueryBuilder.toStrings(args));
    }

    private boolean updateRow(ModelAdapter adapter) {
        ContentValues values = new ContentValues();
        adapter.a(values, this);
        List<Object> args = new ArrayList<>();
        String where = adapter.b(this).getQuery(args);
        return FlowManager.getDatabase().updateWithOnConflict('`' + adapter.c() + '`', values, where,
                ConditionQueryBuilder.toStrings(args), SQLiteDatabase.CONFLICT_ABORT) > 0;
    }

    private ModelAdapter adapter() {
        return FlowManager.getModelAdapter(getClass());
    }
}
