// Stand-in for DBFlow 1.x: opens the app's database (its DatabaseDefinition, found with
// java.util.ServiceLoader) and hands out its adapters and type converters.
package com.raizlabs.android.dbflow.config;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raizlabs.android.dbflow.converter.BooleanConverter;
import com.raizlabs.android.dbflow.converter.DateConverter;
import com.raizlabs.android.dbflow.converter.TypeConverter;
import com.raizlabs.android.dbflow.structure.Model;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

import java.util.Date;
import java.util.ServiceLoader;

public class FlowManager {
    private static DatabaseDefinition definition;
    private static SQLiteOpenHelper helper;

    private FlowManager() {
    }

    /** init(context) */
    public static synchronized void a(Context context) {
        if (helper == null) {
            definition = ServiceLoader.load(DatabaseDefinition.class, DatabaseDefinition.class.getClassLoader())
                    .iterator().next();
            helper = definition.createHelper(context.getApplicationContext());
        }
    }

    /** destroy(): closes the database; init opens it again */
    public static synchronized void c() {
        if (helper != null) {
            helper.close();
            helper = null;
        }
    }

    /** getTableName(table) */
    public static String a(Class<?> table) {
        return getModelAdapter(table).c();
    }

    /** getTypeConverterForClass(type): Date and Boolean */
    public static TypeConverter d(Class<?> type) {
        if (type == Date.class) {
            return new DateConverter();
        }
        if (type == Boolean.class) {
            return new BooleanConverter();
        }
        throw new IllegalArgumentException("No type converter for " + type);
    }

    @SuppressWarnings("unchecked")
    public static <M extends Model> ModelAdapter<M> getModelAdapter(Class<?> table) {
        ModelAdapter<M> adapter = (ModelAdapter<M>) definition.getModelAdapter(table);
        if (adapter == null) {
            throw new IllegalArgumentException("No table for " + table);
        }
        return adapter;
    }

    public static synchronized SQLiteDatabase getDatabase() {
        return helper.getWritableDatabase();
    }
}
