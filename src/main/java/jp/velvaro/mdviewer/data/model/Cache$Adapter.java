/*
 * Maps Cache objects to and from the SQLite table Cache. Each one-letter override casts the
 * generic Model to Cache and forwards to a typed method. loadFromCursor reads a row into fields,
 * while bindToContentValues and bindValues write fields out. Row identity is the autoincrement id,
 * which is zero on a fresh instance until updateAutoIncrement stores the assigned value.
 */
package jp.velvaro.mdviewer.data.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.builder.ConditionQueryBuilder;
import com.raizlabs.android.dbflow.structure.Model;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.container.ForeignKeyContainer;

public final class Cache$Adapter extends ModelAdapter {
   @Override
   public void a(ContentValues values, Model model) {
      bindToContentValues(values, (Cache) model);
   }

   @Override
   public void a(Cursor cursor, Model model) {
      loadFromCursor(cursor, (Cache) model);
   }

   @Override
   public void a(SQLiteStatement statement, Model model) {
      bindValues(statement, (Cache) model);
   }

   @Override
   public void a(Model model, long id) {
      updateAutoIncrement((Cache) model, id);
   }

   @Override
   public boolean a(Model model) {
      return exists((Cache) model);
   }

   @Override
   public ConditionQueryBuilder b(Model model) {
      return getPrimaryConditionClause((Cache) model);
   }

   @Override
   public Class<Cache> b() {
      return Cache.class;
   }

   @Override
   public ConditionQueryBuilder<Cache> g() {
      // Passes the literal "?" where getPrimaryConditionClause passes the model's id, so this
      // condition carries a placeholder rather than a value.
      return new ConditionQueryBuilder<>(Cache.class, Condition.b("id").a((Object) "?"));
   }

   @Override
   public String c() {
      return "Cache";
   }

   @Override
   public Model a() {
      return createInstance();
   }

   public void loadFromCursor(Cursor cursor, Cache cache) {
      // getColumnIndex returns -1 for a column missing from the cursor's projection, so each such
      // field keeps whatever value it already had.
      int columnIndex = cursor.getColumnIndex("id");
      if(columnIndex != -1) {
         cache.id = cursor.getLong(columnIndex);
      }

      columnIndex = cursor.getColumnIndex("data");
      if(columnIndex != -1) {
         cache.data = cursor.getString(columnIndex);
      }

      // A fresh container replaces any earlier one on every load, even when the cursor lacks
      // user_book_id and nothing is passed to it.
      cache.userBookContainer = new ForeignKeyContainer(UserBook.class);
      columnIndex = cursor.getColumnIndex("user_book_id");
      if(columnIndex != -1) {
         cache.userBookContainer.a("user_book_id", Long.valueOf(cursor.getLong(columnIndex)));
      }

   }

   public void bindToContentValues(ContentValues values, Cache cache) {
      values.put("data", cache.data);
      if(cache.userBookContainer != null) {
         values.put("user_book_id", (Long)cache.userBookContainer.a("user_book_id"));
      } else {
         values.putNull("user_book_id");
      }

   }

   public void bindValues(SQLiteStatement statement, Cache cache) {
      // Index 1 is DATA and index 2 is user_book_id, matching the INSERT in j; for example, data
      // null and key 7 bind NULL and then 7.
      if(cache.data != null) {
         statement.bindString(1, cache.data);
      } else {
         statement.bindNull(1);
      }

      // A missing container or a missing key both bind NULL, which the NOT NULL ON CONFLICT FAIL
      // constraint on user_book_id then rejects.
      if(cache.userBookContainer != null) {
         if((Long)cache.userBookContainer.a("user_book_id") != null) {
            statement.bindLong(2, ((Long)cache.userBookContainer.a("user_book_id")).longValue());
         } else {
            statement.bindNull(2);
         }
      } else {
         statement.bindNull(2);
      }

   }

   @Override
   protected final String j() {
      return "INSERT INTO `Cache` (`DATA`, `user_book_id`) VALUES (?, ?)";
   }

   public final Cache createInstance() {
      return new Cache();
   }

   // Stores the row id assigned by the database.
   public void updateAutoIncrement(Cache cache, long id) {
      cache.id = id;
   }

   public boolean exists(Cache cache) {
      // Decides existence from the in-memory id alone, without a query: a new instance has id 0
      // and counts as absent, while id 5 counts as present.
      if(cache.id > 0L) {
         return true;
      }

      return false;
   }

   public ConditionQueryBuilder<Cache> getPrimaryConditionClause(Cache cache) {
      return new ConditionQueryBuilder<>(Cache.class, Condition.b("id").a(Long.valueOf(cache.id)));
   }

   @Override
   public String e() {
      return "id";
   }

   @Override
   public String i() {
      String userBookTable = FlowManager.a(UserBook.class);
      // %1s takes the table name returned for UserBook. With SQLite foreign keys enabled, deleting
      // a referenced UserBook row also deletes its Cache rows through ON DELETE CASCADE.
      return String.format("CREATE TABLE IF NOT EXISTS `Cache`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `data` TEXT,  `user_book_id` INTEGER NOT NULL ON CONFLICT FAIL, FOREIGN KEY(`user_book_id`) REFERENCES %1s (`user_book_id`) ON UPDATE NO ACTION ON DELETE CASCADE );", new Object[]{userBookTable});
   }
}
