// Stand-in for DBFlow 1.x: the per-table adapter (X$Container) that reads and writes a row held in
// a ModelContainer, the counterpart of ModelAdapter for containers.
package com.raizlabs.android.dbflow.structure.container;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.raizlabs.android.dbflow.sql.builder.ConditionQueryBuilder;
import com.raizlabs.android.dbflow.structure.Model;

public abstract class ContainerAdapter<M extends Model> {

    /** toModel() */
    public abstract Model a(ModelContainer container);

    public abstract void a(ContentValues values, Model model);

    public abstract void a(Cursor cursor, Model model);

    public abstract void a(SQLiteStatement statement, Model model);

    /** exists() */
    public abstract boolean a(Model model);

    /** The condition that finds the container's row by its primary key. */
    public abstract ConditionQueryBuilder b(Model model);

    /** getModelClass() */
    public abstract Class<M> b();

    /** getTableName() */
    public abstract String c();

    /** updateAutoIncrement() */
    public void a(Model model, long id) {
    }

    /** updateAutoIncrement() for a container. */
    public void a(ModelContainer container, long id) {
    }
}
