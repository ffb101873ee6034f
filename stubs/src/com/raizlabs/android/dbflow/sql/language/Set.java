// Stand-in for DBFlow 1.x: the SET part of an UPDATE.
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.structure.Model;

public class Set<M extends Model> {
    private final From<M> from;

    Set(From<M> from) {
        this.from = from;
    }

    /** where(conditions) */
    public Where<M> b(Condition... conditions) {
        return new Where<>(from).a(conditions);
    }
}
