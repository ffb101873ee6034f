/*
 * Maps Highlight objects to and from the SQLite table Highlight. Each one-letter override casts
 * the Model to Highlight and forwards to a typed method. Unlike Cache, the primary key is the
 * caller-supplied text highlight_id, so exists runs a Select on that key instead of testing a
 * numeric id. createdDate is stored as an INTEGER through the object returned by
 * FlowManager.d(Date.class). The owning UserBook is held as a key in a ForeignKeyContainer.
 */
package jp.velvaro.mdviewer.data.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.builder.ConditionQueryBuilder;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.structure.Model;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.container.ForeignKeyContainer;

import java.util.Date;

public final class Highlight$Adapter extends ModelAdapter {
   @Override
   public void a(ContentValues values, Model model) {
      bindToContentValues(values, (Highlight) model);
   }

   @Override
   public void a(Cursor cursor, Model model) {
      loadFromCursor(cursor, (Highlight) model);
   }

   @Override
   public void a(SQLiteStatement statement, Model model) {
      bindValues(statement, (Highlight) model);
   }

   @Override
   public boolean a(Model model) {
      return exists((Highlight) model);
   }

   @Override
   public ConditionQueryBuilder b(Model model) {
      return getPrimaryConditionClause((Highlight) model);
   }

   @Override
   public Class<Highlight> b() {
      return Highlight.class;
   }

   @Override
   public ConditionQueryBuilder<Highlight> g() {
      // Passes the literal "?" where getPrimaryConditionClause passes highlightId.
      return new ConditionQueryBuilder<>(Highlight.class, Condition.b("highlight_id").a((Object) "?"));
   }

   @Override
   public String c() {
      return "Highlight";
   }

   @Override
   public Model a() {
      return createInstance();
   }

   public void loadFromCursor(Cursor cursor, Highlight highlight) {
      // A column missing from the cursor gives index -1 and leaves the matching field unchanged.
      int columnIndex = cursor.getColumnIndex("highlight_id");
      if(columnIndex != -1) {
         highlight.highlightId = cursor.getString(columnIndex);
      }

      columnIndex = cursor.getColumnIndex("format");
      if(columnIndex != -1) {
         // Because the primitive is wrapped, a loaded format is never null once the column is
         // present.
         highlight.format = Long.valueOf(cursor.getLong(columnIndex));
      }

      columnIndex = cursor.getColumnIndex("page_id");
      if(columnIndex != -1) {
         highlight.pageId = cursor.getString(columnIndex);
      }

      columnIndex = cursor.getColumnIndex("text");
      if(columnIndex != -1) {
         highlight.text = cursor.getString(columnIndex);
      }

      columnIndex = cursor.getColumnIndex("color");
      if(columnIndex != -1) {
         highlight.color = cursor.getString(columnIndex);
      }

      columnIndex = cursor.getColumnIndex("memo");
      if(columnIndex != -1) {
         highlight.memo = cursor.getString(columnIndex);
      }

      columnIndex = cursor.getColumnIndex("created_date");
      if(columnIndex != -1) {
         // The Long read here is turned back into a Date by the object FlowManager.d(Date.class)
         // returns, the reverse of the mapping used when binding.
         highlight.createdDate = (Date)FlowManager.d(Date.class).a(cursor.getLong(columnIndex));
      }

      // A new container is created on each load, even if the cursor has no user_book_id column.
      highlight.userBookContainer = new ForeignKeyContainer(UserBook.class);
      columnIndex = cursor.getColumnIndex("user_book_id");
      if(columnIndex != -1) {
         highlight.userBookContainer.a("user_book_id", Long.valueOf(cursor.getLong(columnIndex)));
      }

   }

   public void bindToContentValues(ContentValues values, Highlight highlight) {
      // Every column is written, including the primary key highlight_id, since the database does
      // not generate it.
      values.put("highlight_id", highlight.highlightId);
      values.put("format", highlight.format);
      values.put("page_id", highlight.pageId);
      values.put("text", highlight.text);
      values.put("color", highlight.color);
      values.put("memo", highlight.memo);
      values.put("created_date", (Long)FlowManager.d(Date.class).b(highlight.createdDate));
      if(highlight.userBookContainer != null) {
         values.put("user_book_id", (Long)highlight.userBookContainer.a("user_book_id"));
      } else {
         values.putNull("user_book_id");
      }

   }

   public void bindValues(SQLiteStatement statement, Highlight highlight) {
      // Positions 1 to 8 follow the column list in j: HIGHLIGHT_ID, FORMAT, PAGE_ID, TEXT, COLOR,
      // MEMO, CREATED_DATE, user_book_id. Each null field binds NULL at its position.
      if(highlight.highlightId != null) {
         statement.bindString(1, highlight.highlightId);
      } else {
         statement.bindNull(1);
      }

      if(highlight.format != null) {
         statement.bindLong(2, highlight.format.longValue());
      } else {
         statement.bindNull(2);
      }

      if(highlight.pageId != null) {
         statement.bindString(3, highlight.pageId);
      } else {
         statement.bindNull(3);
      }

      if(highlight.text != null) {
         statement.bindString(4, highlight.text);
      } else {
         statement.bindNull(4);
      }

      if(highlight.color != null) {
         statement.bindString(5, highlight.color);
      } else {
         statement.bindNull(5);
      }

      if(highlight.memo != null) {
         statement.bindString(6, highlight.memo);
      } else {
         statement.bindNull(6);
      }

      if(highlight.createdDate != null) {
         // The Date is mapped to a Long before binding, so column 7 holds an integer.
         statement.bindLong(7, ((Long)FlowManager.d(Date.class).b(highlight.createdDate)).longValue());
      } else {
         statement.bindNull(7);
      }

      // No container, or a container with no user_book_id, binds NULL, which the NOT NULL ON
      // CONFLICT FAIL constraint rejects.
      if(highlight.userBookContainer != null) {
         if((Long)highlight.userBookContainer.a("user_book_id") != null) {
            statement.bindLong(8, ((Long)highlight.userBookContainer.a("user_book_id")).longValue());
         } else {
            statement.bindNull(8);
         }
      } else {
         statement.bindNull(8);
      }

   }

   @Override
   protected final String j() {
      return "INSERT INTO `Highlight` (`HIGHLIGHT_ID`, `FORMAT`, `PAGE_ID`, `TEXT`, `COLOR`, `MEMO`, `CREATED_DATE`, `user_book_id`) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
   }

   public final Highlight createInstance() {
      return new Highlight();
   }

   public boolean exists(Highlight highlight) {
      // Builds a Select over Highlight restricted by the primary-key condition and returns the
      // boolean from f(), rather than testing an in-memory id as Cache does.
      return (new Select()).a(Highlight.class).a(this.getPrimaryConditionClause(highlight)).f();
   }

   public ConditionQueryBuilder<Highlight> getPrimaryConditionClause(Highlight highlight) {
      return new ConditionQueryBuilder<>(Highlight.class, Condition.b("highlight_id").a((Object) highlight.highlightId));
   }

   @Override
   public String i() {
      String userBookTable = FlowManager.a(UserBook.class);
      // %1s takes the UserBook table name. With SQLite foreign keys enabled, deleting that
      // UserBook row cascades to its highlights.
      return String.format("CREATE TABLE IF NOT EXISTS `Highlight`(`highlight_id` TEXT, `format` INTEGER, `page_id` TEXT, `text` TEXT, `color` TEXT, `memo` TEXT, `created_date` INTEGER,  `user_book_id` INTEGER NOT NULL ON CONFLICT FAIL, PRIMARY KEY(`highlight_id`), FOREIGN KEY(`user_book_id`) REFERENCES %1s (`user_book_id`) ON UPDATE NO ACTION ON DELETE CASCADE );", new Object[]{userBookTable});
   }
}
