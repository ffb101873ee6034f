// Stand-in for DBFlow 1.x: a model held as column values (D) instead of fields.
package com.raizlabs.android.dbflow.structure.container;

import com.raizlabs.android.dbflow.structure.Model;

public interface ModelContainer<M extends Model, D> extends Model {

    /** getValue(column) */
    Object a(String column);

    /** put(column, value) */
    void a(String column, Object value);

    /** getInstance(): a container of the same kind over the given data, for another table. */
    ModelContainer a(Object data, Class<? extends Model> table);

    /** toModel(): the row these values point to, loaded from the database. */
    M b();

    /** getData() */
    D c();

    /** newDataInstance() */
    D g();
}
