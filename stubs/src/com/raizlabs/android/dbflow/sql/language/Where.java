// Stand-in for DBFlow 1.x: the WHERE, GROUP BY and ORDER BY of a statement, and the calls that run
// it on the database.
package com.raizlabs.android.dbflow.sql.language;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.builder.ConditionQueryBuilder;
import com.raizlabs.android.dbflow.structure.Model;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Where<M extends Model> {
    private final From<M> from;
    private final List<Condition> conditions = new ArrayList<>();
    private final List<String> orderBy = new ArrayList<>();
    private final List<Object> extraArgs = new ArrayList<>();
    private String groupBy;

    Where(From<M> from) {
        this.from = from;
    }

    /** and(conditions) */
    public Where<M> a(Condition... conditions) {
        this.conditions.addAll(Arrays.asList(conditions));
        return this;
    }

    /** orderBy(column), ascending */
    public Where<M> a(String column) {
        orderBy.add(column + " ASC");
        return this;
    }

    /** orderBy(ascending, columns) */
    public Where<M> a(boolean ascending, String... columns) {
        for (String column : columns) {
            orderBy.add(column + (ascending ? " ASC" : " DESC"));
        }
        return this;
    }

    /** groupBy(columns) */
    public Where<M> a(QueryBuilder columns) {
        groupBy = columns.toString();
        return this;
    }

    /** queryList() */
    public List<M> a() {
        List<M> list = new ArrayList<>();
        try (Cursor cursor = e()) {
            while (cursor.moveToNext()) {
                list.add(load(cursor));
            }
        }
        return list;
    }

    /** querySingle(): the first row, or null */
    public M b() {
        try (Cursor cursor = e()) {
            return cursor.moveToFirst() ? load(cursor) : null;
        }
    }

    /** queryClose(): runs the statement */
    public void c() {
        Cursor cursor = e();
        if (cursor != null) {
            cursor.close();
        }
    }

    /** getQuery(): the statement with its values written in, e.g. for a subquery */
    public String d() {
        return getQuery(null);
    }

    /** query(): the rows of a SELECT; other statements are run and give null */
    public Cursor e() {
        List<Object> args = new ArrayList<>();
        String sql = getQuery(args);
        args.addAll(extraArgs);
        SQLiteDatabase database = FlowManager.getDatabase();
        if (from.isSelect()) {
            return database.rawQuery(sql, ConditionQueryBuilder.toStrings(args));
        }
        database.execSQL(sql, args.toArray());
        return null;
    }

    /** hasData() */
    public boolean f() {
        try (Cursor cursor = e()) {
            return cursor.moveToFirst();
        }
    }

    /** A value for a "?" written in a condition. */
    void addArgument(Object value) {
        extraArgs.add(value);
    }

    /** The statement; values go to args as parameters, or into the text when args is null. */
    public String getQuery(List<Object> args) {
        StringBuilder sql = new StringBuilder();
        from.appendTo(sql, args);
        for (int i = 0; i < conditions.size(); i++) {
            sql.append(i == 0 ? " WHERE " : " AND ");
            conditions.get(i).appendTo(sql, args);
        }
        if (groupBy != null) {
            sql.append(" GROUP BY ").append(groupBy);
        }
        if (!orderBy.isEmpty()) {
            sql.append(" ORDER BY ").append(String.join(", ", orderBy));
        }
        return sql.toString();
    }

    private M load(Cursor cursor) {
        ModelAdapter<M> adapter = FlowManager.getModelAdapter(from.getTable());
        M model = adapter.a();
        adapter.a(cursor, model);
        return model;
    }
}
