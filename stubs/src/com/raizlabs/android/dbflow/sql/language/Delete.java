// Stand-in for DBFlow 1.x: the head of a DELETE.
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.structure.Model;

public class Delete {

    /** from(table) */
    public <M extends Model> From<M> a(Class<M> table) {
        return new From<>(this, table);
    }

    /** Deletes the rows of the table that match the conditions. */
    public static <M extends Model> void a(Class<M> table, Condition... conditions) {
        new Delete().a(table).a(conditions).c();
    }

    @Override
    public String toString() {
        return "DELETE";
    }
}
