/*
 * Gives Publisher the same table mapping as Publisher$Adapter, but works on a ModelContainer that
 * holds column values under their column names instead of in Publisher fields. Each override casts
 * the incoming Model to ModelContainer, so passing anything else throws ClassCastException.
 * loadFromCursor fills the container by column name, and bindToContentValues and bindValues read
 * it back out. toModel copies the container into a new Publisher.
 */
package jp.velvaro.mdviewer.data.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.builder.ConditionQueryBuilder;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.structure.Model;
import com.raizlabs.android.dbflow.structure.container.ContainerAdapter;
import com.raizlabs.android.dbflow.structure.container.ModelContainer;

import java.util.HashMap;
import java.util.Map;

public final class Publisher$Container extends ContainerAdapter {
   /**
    * Filled once in the constructor with the three column names, each mapped to String.class.
    */
   private final Map<String, Class<?>> columnTypes = new HashMap();

   @Override
   public Model a(ModelContainer container) {
      return toModel(container);
   }

   @Override
   public void a(ContentValues values, Model model) {
      bindToContentValues(values, (ModelContainer) model);
   }

   @Override
   public void a(Cursor cursor, Model model) {
      loadFromCursor(cursor, (ModelContainer) model);
   }

   @Override
   public void a(SQLiteStatement statement, Model model) {
      bindValues(statement, (ModelContainer) model);
   }

   @Override
   public boolean a(Model model) {
      return exists((ModelContainer) model);
   }

   @Override
   public ConditionQueryBuilder b(Model model) {
      return getPrimaryConditionClause((ModelContainer) model);
   }

   public Publisher$Container() {
      this.columnTypes.put("publisher_id", String.class);
      this.columnTypes.put("publisher_name", String.class);
      this.columnTypes.put("publisher_kana", String.class);
   }

   @Override
   public Class<Publisher> b() {
      return Publisher.class;
   }

   @Override
   public String c() {
      return "Publisher";
   }

   /**
    * Builds a fresh Publisher on every call and copies only non-null values, which leaves skipped
    * fields at their default null.
    */
   public Publisher toModel(ModelContainer<Publisher, ?> container) {
      Publisher publisher = new Publisher();
      Object value = container.a("publisher_id");
      if(value != null) {
         // A value under this key that is not a String throws ClassCastException here.
         publisher.publisherId = (String)value;
      }

      value = container.a("publisher_name");
      if(value != null) {
         publisher.publisherName = (String)value;
      }

      value = container.a("publisher_kana");
      if(value != null) {
         publisher.publisherKana = (String)value;
      }

      return publisher;
   }

   public void loadFromCursor(Cursor cursor, ModelContainer<Publisher, ?> container) {
      // Only columns present in the cursor are passed to the container; a column with index -1 is
      // skipped.
      int columnIndex = cursor.getColumnIndex("publisher_id");
      if(columnIndex != -1) {
         container.a("publisher_id", cursor.getString(columnIndex));
      }

      columnIndex = cursor.getColumnIndex("publisher_name");
      if(columnIndex != -1) {
         container.a("publisher_name", cursor.getString(columnIndex));
      }

      columnIndex = cursor.getColumnIndex("publisher_kana");
      if(columnIndex != -1) {
         container.a("publisher_kana", cursor.getString(columnIndex));
      }

   }

   public void bindToContentValues(ContentValues values, ModelContainer<Publisher, ?> container) {
      // Writes the same three columns as Publisher$Adapter, with publisher_id taken from the
      // container rather than from a field.
      values.put("publisher_id", (String)container.a("publisher_id"));
      values.put("publisher_name", (String)container.a("publisher_name"));
      values.put("publisher_kana", (String)container.a("publisher_kana"));
   }

   public void bindValues(SQLiteStatement statement, ModelContainer<Publisher, ?> container) {
      // Positions 1 to 3 follow the same order as Publisher$Adapter.bindValues: id, name, then
      // kana. A missing value binds NULL.
      if((String)container.a("publisher_id") != null) {
         statement.bindString(1, (String)container.a("publisher_id"));
      } else {
         statement.bindNull(1);
      }

      if((String)container.a("publisher_name") != null) {
         statement.bindString(2, (String)container.a("publisher_name"));
      } else {
         statement.bindNull(2);
      }

      if((String)container.a("publisher_kana") != null) {
         statement.bindString(3, (String)container.a("publisher_kana"));
      } else {
         statement.bindNull(3);
      }

   }

   public boolean exists(ModelContainer<Publisher, ?> container) {
      // Queries by the publisher_id held in the container, using the same Select chain as
      // Publisher$Adapter.exists.
      return (new Select()).a(Publisher.class).a(this.getPrimaryConditionClause(container)).f();
   }

   public ConditionQueryBuilder<Publisher> getPrimaryConditionClause(ModelContainer<Publisher, ?> container) {
      return new ConditionQueryBuilder<>(Publisher.class,
            Condition.b("publisher_id").a((Object) (String) container.a("publisher_id")));
   }
}
