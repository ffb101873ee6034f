// Stand-in for DBFlow 1.x: the table part of a SELECT, UPDATE or DELETE, with its alias and joins.
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.builder.ConditionQueryBuilder;
import com.raizlabs.android.dbflow.structure.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Collects the table, alias, joins and SET assignments of one statement, and Where asks it to
 * write them out. An UPDATE head gives "UPDATE `table` SET" and the assignments, with no alias or
 * joins. Any other head gives its own text, then FROM, the quoted table, the alias and the joins.
 */
public class From<M extends Model> {
    private final Object head;
    private final Class<M> table;
    private final StringBuilder joins = new StringBuilder();
    private final List<Condition> assignments = new ArrayList<>();
    private String alias;

    From(Object head, Class<M> table) {
        this.head = head;
        this.table = table;
    }

    /** as(alias) */
    public From<M> a(String alias) {
        this.alias = alias;
        return this;
    }

    /** join(table) */
    public Join<M> a(Class<? extends Model> table) {
        return new Join<>(this, table);
    }

    /** where(conditions) */
    public Where<M> a(Condition... conditions) {
        return new Where<>(this).a(conditions);
    }

    /** where(conditions) */
    public Where<M> a(ConditionQueryBuilder<?> conditions) {
        return a(conditions.getConditions().toArray(new Condition[0]));
    }

    /** set(assignments), for an UPDATE */
    public Set<M> b(Condition... assignments) {
        this.assignments.addAll(Arrays.asList(assignments));
        return new Set<>(this);
    }

    From<M> addJoin(String join) {
        joins.append(join);
        return this;
    }

    Class<M> getTable() {
        return table;
    }

    boolean isSelect() {
        return head instanceof Select;
    }

    void appendTo(StringBuilder sql, List<Object> args) {
        String name = "`" + FlowManager.a(table) + "`";
        if (head instanceof Update) {
            sql.append("UPDATE ").append(name).append(" SET ");
            for (int i = 0; i < assignments.size(); i++) {
                sql.append(i == 0 ? "" : ", ");
                assignments.get(i).appendTo(sql, args);
            }
            return;
        }
        sql.append(head).append(" FROM ").append(name);
        if (alias != null) {
            sql.append(" AS ").append(alias);
        }
        sql.append(joins);
    }
}
