// Stand-in for DBFlow 1.x: holds the key columns of a referenced row and loads that row on demand.
package com.raizlabs.android.dbflow.structure.container;

import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.structure.Model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps column values in a map, insertion-ordered unless another map is given. On request it loads
 * the referenced row with a SELECT that has one condition for each stored column and its value,
 * and gives the first row found or null.
 */
public class ForeignKeyContainer<M extends Model> implements ModelContainer<M, Map<String, Object>> {
    private final Class<M> table;
    private final Map<String, Object> data;

    public ForeignKeyContainer(Class<M> table) {
        this(table, new LinkedHashMap<String, Object>());
    }

    public ForeignKeyContainer(Class<M> table, Map<String, Object> data) {
        this.table = table;
        this.data = data;
    }

    @Override
    public Object a(String column) {
        return data.get(column);
    }

    @Override
    public void a(String column, Object value) {
        data.put(column, value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public ModelContainer a(Object data, Class<? extends Model> table) {
        return new ForeignKeyContainer<>(table, (Map<String, Object>) data);
    }

    /** The referenced row, or null when it is gone. */
    @Override
    public M b() {
        List<Condition> conditions = new ArrayList<>();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            conditions.add(Condition.b(entry.getKey()).a(entry.getValue()));
        }
        return new Select().a(table).a(conditions.toArray(new Condition[0])).b();
    }

    @Override
    public Map<String, Object> c() {
        return data;
    }

    @Override
    public Map<String, Object> g() {
        return new LinkedHashMap<>();
    }
}
