// Stand-in for DBFlow 1.x: a migration that runs "UPDATE table SET ... WHERE ...".
package com.raizlabs.android.dbflow.sql.migration;

import android.database.sqlite.SQLiteDatabase;

import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.language.Update;
import com.raizlabs.android.dbflow.sql.language.Where;
import com.raizlabs.android.dbflow.structure.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the SET assignments and WHERE conditions, builds the UPDATE from them in onPreMigrate
 * (a()), and runs it in migrate with its values bound as parameters, so a() must run first.
 */
public class UpdateTableMigration<M extends Model> extends BaseMigration {
    private final Class<M> table;
    private Condition[] assignments = new Condition[0];
    private Condition[] conditions = new Condition[0];
    private Where<M> update;

    public UpdateTableMigration(Class<M> table) {
        this.table = table;
    }

    /** set(assignments) */
    public UpdateTableMigration<M> a(Condition... assignments) {
        this.assignments = assignments;
        return this;
    }

    /** where(conditions) */
    public UpdateTableMigration<M> b(Condition... conditions) {
        this.conditions = conditions;
        return this;
    }

    /** onPreMigrate(): builds the statement from set(...) and where(...) */
    @Override
    public void a() {
        update = new Update().<M>a(table).b(assignments).b(conditions);
    }

    @Override
    public void a(SQLiteDatabase database) {
        List<Object> args = new ArrayList<>();
        database.execSQL(update.getQuery(args), args.toArray());
    }
}
