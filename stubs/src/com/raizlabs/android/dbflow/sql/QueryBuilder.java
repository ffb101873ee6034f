// Stand-in for DBFlow 1.x: a piece of SQL text, used here for GROUP BY columns.
package com.raizlabs.android.dbflow.sql;

public class QueryBuilder {
    /**
     * Fixed text only, unlike DBFlow's QueryBuilder, which grows through append calls.
     */
    private final String query;

    public QueryBuilder(Object query) {
        this.query = String.valueOf(query);
    }

    @Override
    public String toString() {
        return query;
    }
}
