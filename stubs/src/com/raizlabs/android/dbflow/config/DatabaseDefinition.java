// Stand-in for DBFlow 1.x: the database that DBFlow's code generator describes (name, version,
// the adapter of each table, the migrations of each version). FlowManager finds the app's
// definition as a java.util.ServiceLoader service of this type.
package com.raizlabs.android.dbflow.config;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raizlabs.android.dbflow.sql.migration.BaseMigration;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class DatabaseDefinition {
    private final String name;
    private final int version;
    private final Map<Class<?>, ModelAdapter<?>> adapters = new LinkedHashMap<>();
    private final TreeMap<Integer, List<BaseMigration>> migrations = new TreeMap<>();

    protected DatabaseDefinition(String name, int version) {
        this.name = name;
        this.version = version;
    }

    /** Tables are created in the order they are added. */
    protected void addModelAdapter(ModelAdapter<?> adapter) {
        adapters.put(adapter.b(), adapter);
    }

    protected void addMigration(int version, BaseMigration migration) {
        if (!migrations.containsKey(version)) {
            migrations.put(version, new ArrayList<BaseMigration>());
        }
        migrations.get(version).add(migration);
    }

    ModelAdapter<?> getModelAdapter(Class<?> table) {
        return adapters.get(table);
    }

    /** The open helper; foreign keys are on. A new database runs every migration up to its version. */
    SQLiteOpenHelper createHelper(Context context) {
        return new SQLiteOpenHelper(context, name + ".db", null, version) {
            @Override
            public void onConfigure(SQLiteDatabase db) {
                db.setForeignKeyConstraintsEnabled(true);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                onUpgrade(db, 0, version);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                for (ModelAdapter<?> adapter : adapters.values()) {
                    db.execSQL(adapter.i());
                }
                for (List<BaseMigration> list : migrations.subMap(oldVersion, false, newVersion, true).values()) {
                    for (BaseMigration migration : list) {
                        migration.a();
                        migration.a(db);
                    }
                }
            }
        };
    }
}
