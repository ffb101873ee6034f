// Stand-in for DBFlow 1.x: the head of a SELECT. Columns are written as given, joined with ", ";
// no columns select "*".
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.structure.Model;

import java.util.List;

public class Select {
    private final String[] columns;
    private String method = "";

    public Select(String... columns) {
        this.columns = columns;
    }

    /** method(function, column): "FUNCTION(column) " written before the columns. */
    public Select a(String function, String column) {
        method = function + "(" + column + ") ";
        return this;
    }

    /** from(table) */
    public <M extends Model> From<M> a(Class<M> table) {
        return new From<>(this, table);
    }

    /** byId(table, primary key values in key order): the row, or null. */
    public static <M extends Model> M a(Class<M> table, Object... ids) {
        From<M> from = new Select().a(table);
        Where<M> where = from.a(FlowManager.getModelAdapter(table).g());
        for (Object id : ids) {
            where.addArgument(id);
        }
        return where.b();
    }

    /** all rows of the table that match the conditions */
    public static <M extends Model> List<M> a(Class<M> table, Condition... conditions) {
        return new Select().a(table).a(conditions).a();
    }

    @Override
    public String toString() {
        String list = columns.length == 0 && method.isEmpty() ? "*" : String.join(", ", columns);
        return "SELECT " + method + list;
    }
}
