// Stand-in for DBFlow 1.x: conditions joined with AND, e.g. the primary-key condition of a model.
package com.raizlabs.android.dbflow.sql.builder;

import com.raizlabs.android.dbflow.structure.Model;

import java.util.Arrays;
import java.util.List;

public class ConditionQueryBuilder<M extends Model> {
    private final List<Condition> conditions;

    public ConditionQueryBuilder(Class<M> table, Condition... conditions) {
        this.conditions = Arrays.asList(conditions);
    }

    public List<Condition> getConditions() {
        return conditions;
    }

    /** The conditions as SQL text; values go to args (see Condition.appendTo). */
    public String getQuery(List<Object> args) {
        StringBuilder sql = new StringBuilder();
        for (Condition condition : conditions) {
            if (sql.length() > 0) {
                sql.append(" AND ");
            }
            condition.appendTo(sql, args);
        }
        return sql.toString();
    }

    /** Parameters for the String[] arguments of SQLiteDatabase. */
    public static String[] toStrings(List<Object> args) {
        String[] result = new String[args.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = String.valueOf(args.get(i));
        }
        return result;
    }
}
