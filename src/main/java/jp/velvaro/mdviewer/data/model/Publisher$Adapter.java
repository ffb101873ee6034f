/*
 * Maps Publisher objects to and from the SQLite table Publisher, whose three text columns carry no
 * foreign key. Each one-letter override casts the Model to Publisher and forwards to a typed
 * method. The primary key is publisher_id, supplied by the caller, so exists queries the table
 * through a Select instead of checking an in-memory id.
 */
package jp.velvaro.mdviewer.data.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.builder.ConditionQueryBuilder;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.structure.Model;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

public final class Publisher$Adapter extends ModelAdapter {
   @Override
   public void a(ContentValues values, Model model) {
      bindToContentValues(values, (Publisher) model);
   }

   @Override
   public void a(Cursor cursor, Model model) {
      loadFromCursor(cursor, (Publisher) model);
   }

   @Override
   public void a(SQLiteStatement statement, Model model) {
      bindValues(statement, (Publisher) model);
   }

   @Override
   public boolean a(Model model) {
      return exists((Publisher) model);
   }

   @Override
   public ConditionQueryBuilder b(Model model) {
      return getPrimaryConditionClause((Publisher) model);
   }

   @Override
   public Class<Publisher> b() {
      return Publisher.class;
   }

   @Override
   public ConditionQueryBuilder<Publisher> g() {
      // Passes the literal "?" where getPrimaryConditionClause passes publisherId.
      return new ConditionQueryBuilder<>(Publisher.class, Condition.b("publisher_id").a((Object) "?"));
   }

   @Override
   public String c() {
      return "Publisher";
   }

   @Override
   public String i() {
      // publisher_id is NOT NULL ON CONFLICT FAIL, so a row with a null id fails to insert rather
      // than being stored.
      return "CREATE TABLE IF NOT EXISTS `Publisher`(`publisher_id` TEXT NOT NULL ON CONFLICT FAIL, `publisher_name` TEXT, `publisher_kana` TEXT, PRIMARY KEY(`publisher_id`));";
   }

   @Override
   public Model a() {
      return createInstance();
   }

   public void loadFromCursor(Cursor cursor, Publisher publisher) {
      // A column missing from the cursor returns index -1 and leaves its field unchanged.
      int columnIndex = cursor.getColumnIndex("publisher_id");
      if(columnIndex != -1) {
         publisher.publisherId = cursor.getString(columnIndex);
      }

      columnIndex = cursor.getColumnIndex("publisher_name");
      if(columnIndex != -1) {
         publisher.publisherName = cursor.getString(columnIndex);
      }

      columnIndex = cursor.getColumnIndex("publisher_kana");
      if(columnIndex != -1) {
         publisher.publisherKana = cursor.getString(columnIndex);
      }

   }

   public void bindToContentValues(ContentValues values, Publisher publisher) {
      // publisher_id is written along with the other two columns, since the database does not
      // generate it.
      values.put("publisher_id", publisher.publisherId);
      values.put("publisher_name", publisher.publisherName);
      values.put("publisher_kana", publisher.publisherKana);
   }

   public void bindValues(SQLiteStatement statement, Publisher publisher) {
      // Positions 1 to 3 follow the column list in j: PUBLISHER_ID, PUBLISHER_NAME,
      // PUBLISHER_KANA. A null field binds NULL at its position.
      if(publisher.publisherId != null) {
         statement.bindString(1, publisher.publisherId);
      } else {
         statement.bindNull(1);
      }

      if(publisher.publisherName != null) {
         statement.bindString(2, publisher.publisherName);
      } else {
         statement.bindNull(2);
      }

      if(publisher.publisherKana != null) {
         statement.bindString(3, publisher.publisherKana);
      } else {
         statement.bindNull(3);
      }

   }

   @Override
   protected final String j() {
      return "INSERT INTO `Publisher` (`PUBLISHER_ID`, `PUBLISHER_NAME`, `PUBLISHER_KANA`) VALUES (?, ?, ?)";
   }

   public final Publisher createInstance() {
      return new Publisher();
   }

   public boolean exists(Publisher publisher) {
      // Returns the boolean from f() on a Select over Publisher restricted by the publisher_id
      // condition.
      return (new Select()).a(Publisher.class).a(this.getPrimaryConditionClause(publisher)).f();
   }

   public ConditionQueryBuilder<Publisher> getPrimaryConditionClause(Publisher publisher) {
      return new ConditionQueryBuilder<>(Publisher.class, Condition.b("publisher_id").a((Object) publisher.publisherId));
   }
}
