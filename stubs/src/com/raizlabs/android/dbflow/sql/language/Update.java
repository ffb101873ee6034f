// Stand-in for DBFlow 1.x: the head of an UPDATE.
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.structure.Model;

public class Update {

    /** table(table): then set(...) and where(...) */
    @SuppressWarnings("unchecked")
    public <M extends Model> From<M> a(Class<?> table) {
        return new From<>(this, (Class<M>) table);
    }

    @Override
    public String toString() {
        return "UPDATE";
    }
}
