// Stand-in for DBFlow 1.x: one SQL condition ("column = value", "column IN (...)",
// "NOT EXISTS (...)"), also used for the assignments of an UPDATE. Column names are written as
// given (they may carry a table alias such as "UB.user_id").
package com.raizlabs.android.dbflow.sql.builder;

import android.database.DatabaseUtils;

import java.util.List;

public class Condition {
    private final String column;
    private final boolean rawValue;
    private String operation;
    private Object value;
    private boolean valueIsQuery;

    private Condition(String column, boolean rawValue) {
        this.column = column;
        this.rawValue = rawValue;
    }

    /** column(name) */
    public static Condition b(String column) {
        return new Condition(column, false);
    }

    /** columnRaw(name): the value is written as SQL text, e.g. another column. */
    public static Condition a(String column) {
        return new Condition(column, true);
    }

    /** is(value): "column = value"; the value "?" stays a placeholder. */
    public Condition a(Object value) {
        operation = "=";
        this.value = value;
        return this;
    }

    /** eq(value), the same as is(value). */
    public Condition b(Object value) {
        return a(value);
    }

    /** in(values) */
    public Condition a(long[] values) {
        operation = "IN";
        value = values;
        return this;
    }

    /** in(subquery) */
    public Condition e(String subquery) {
        operation = "IN";
        value = subquery;
        valueIsQuery = true;
        return this;
    }

    /** notExists(subquery) */
    public static Condition f(String subquery) {
        Condition condition = new Condition(null, false);
        condition.operation = "NOT EXISTS";
        condition.value = subquery;
        condition.valueIsQuery = true;
        return condition;
    }

    /**
     * Appends the condition. Values go to args as parameters, or, with args null (the text of a
     * subquery), into the text as literals.
     */
    public void appendTo(StringBuilder sql, List<Object> args) {
        if (column != null) {
            sql.append(column).append(' ');
        }
        sql.append(operation).append(' ');
        if (valueIsQuery) {
            sql.append('(').append(value).append(')');
        } else if (value instanceof long[]) {
            long[] values = (long[]) value;
            sql.append('(');
            for (int i = 0; i < values.length; i++) {
                appendValue(sql, args, i == 0 ? "" : ",", values[i]);
            }
            sql.append(')');
        } else if (rawValue || "?".equals(value)) {
            sql.append(value);
        } else {
            appendValue(sql, args, "", value);
        }
    }

    /**
     * No TypeConverter is applied, so a Boolean or Date is bound or written as its string form;
     * DBFlow first converts such values with the registered converter.
     */
    private static void appendValue(StringBuilder sql, List<Object> args, String separator, Object value) {
        sql.append(separator);
        if (args != null) {
            sql.append('?');
            args.add(value);
        } else if (value == null || value instanceof Number) {
            sql.append(value == null ? "NULL" : value);
        } else {
            DatabaseUtils.appendEscapedSQLString(sql, String.valueOf(value));
        }
    }
}
