// Stand-in for DBFlow 1.x: an inner JOIN of another table, closed by USING (columns).
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.Model;

public class Join<M extends Model> {
    private final From<M> from;
    private final Class<?> table;
    private String alias;

    Join(From<M> from, Class<?> table) {
        this.from = from;
        this.table = table;
    }

    /** as(alias) */
    public Join<M> a(String alias) {
        this.alias = alias;
        return this;
    }

    /** using(columns) */
    public From<M> a(String... columns) {
        return from.addJoin(" JOIN `" + FlowManager.a(table) + "`" + (alias != null ? " AS " + alias : "")
                + " USING (" + String.join(", ", columns) + ")");
    }
}
