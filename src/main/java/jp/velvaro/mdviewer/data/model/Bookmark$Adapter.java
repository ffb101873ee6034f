/*
 * Maps Bookmark objects to and from the Bookmark table. Unlike Book, the key is an auto-increment
 * id. The insert SQL and bindToInsertStatement leave the id out, updateAutoIncrement writes the
 * assigned id back onto the model, and exists and getPrimaryConditionClause both read that id. The
 * overrides named a and b cast to Bookmark and delegate to the typed methods. The last flag and
 * createdDate pass through FlowManager.d(...) on the way in and out, and the user book link is a
 * ForeignKeyContainer holding user_book_id.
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

import java.util.Date;

public final class Bookmark$Adapter extends ModelAdapter {
  @Override
  public Model a() {
    return newModel();
  }

  @Override
  public void a(ContentValues contentValues, Model model) {
    bindToContentValues(contentValues, (Bookmark) model);
  }

  @Override
  public void a(Cursor cursor, Model model) {
    loadFromCursor(cursor, (Bookmark) model);
  }

  @Override
  public void a(SQLiteStatement sqLiteStatement, Model model) {
    bindToInsertStatement(sqLiteStatement, (Bookmark) model);
  }

  @Override
  public void a(Model model, long id) {
    // Stores the given id on the model. From then on, exists returns true for any id above 0 and
    // the key condition matches that row.
    updateAutoIncrement((Bookmark) model, id);
  }

  @Override
  public boolean a(Model model) {
    return exists((Bookmark) model);
  }

  @Override
  public ConditionQueryBuilder b(Model model) {
    return getPrimaryConditionClause((Bookmark) model);
  }

  @Override
  public Class<Bookmark> b() {
    return Bookmark.class;
  }

  /**
   * Binds the fields of {@link Bookmark} to the insert statement; the auto-increment id is left out.
   */
  public void bindToInsertStatement(SQLiteStatement sqLiteStatement, Bookmark model) {
    // Bind positions 1 to 5 follow j(), which has no id column. pageIndex is a Long and can be
    // null, so it gets a null branch.
    if (model.pageIndex != null) {
      sqLiteStatement.bindLong(1, (long)model.pageIndex);
    } else {
      sqLiteStatement.bindNull(1);
    }
    if (model.pageId != null) {
      sqLiteStatement.bindString(2, model.pageId);
    } else {
      sqLiteStatement.bindNull(2);
    }
    // last is a primitive boolean with no null case, so it is always bound, from the
    // FlowManager.d(Boolean.class) result cast to Integer.
    sqLiteStatement.bindLong(3, ((Integer)FlowManager.d(Boolean.class).b(model.last)).intValue());
    if (model.createdDate != null) {
      sqLiteStatement.bindLong(4, (long)FlowManager.d(Date.class).b(model.createdDate));
    } else {
      sqLiteStatement.bindNull(4);
    }
    // user_book_id is bound as NULL when the link or its value is missing. The NOT NULL ON
    // CONFLICT FAIL column in i() then rejects the insert.
    if (model.userBook != null) {
      if (model.userBook.a("user_book_id") != null) {
        sqLiteStatement.bindLong(5, (long)model.userBook.a("user_book_id"));
      } else {
        sqLiteStatement.bindNull(5);
      }
    } else {
      sqLiteStatement.bindNull(5);
    }
  }

  /**
   * Converts the data in {@link Bookmark} to {@link ContentValues}
   */
  public void bindToContentValues(ContentValues contentValues, Bookmark model) {
    contentValues.put("page_index", model.pageIndex);
    contentValues.put("page_id", model.pageId);
    contentValues.put("last", (Integer)FlowManager.d(Boolean.class).b(model.last));
    contentValues.put("created_date", (Long)FlowManager.d(Date.class).b(model.createdDate));
    if (model.userBook != null) {
      contentValues.put("user_book_id", (Long)model.userBook.a("user_book_id"));
    } else {
      contentValues.putNull("user_book_id");
    }
  }

  // A bookmark counts as stored once it has been given an id.
  public boolean exists(Bookmark model) {
    // AUTOINCREMENT ids start at 1, so a new Bookmark, whose id defaults to 0, reads as not
    // stored.
    return model.id > 0L;
  }

  /**
   * Converts the data in <code>cursor</code> to an instance of {@link Bookmark}
   */
  public void loadFromCursor(Cursor cursor, Bookmark model) {
    int index_id = cursor.getColumnIndex("id");
    if (index_id != -1) {
      model.id = cursor.getLong(index_id);
    }
    int index_pageIndex = cursor.getColumnIndex("page_index");
    if (index_pageIndex != -1) {
      // page_index is checked with isNull so that a NULL column becomes a null Long instead of 0.
      // No other column in this method gets that check.
      model.pageIndex = cursor.isNull(index_pageIndex) ? null : cursor.getLong(index_pageIndex);
    }
    int index_pageId = cursor.getColumnIndex("page_id");
    if (index_pageId != -1) {
      model.pageId = cursor.getString(index_pageId);
    }
    int index_last = cursor.getColumnIndex("last");
    if (index_last != -1) {
      model.last = (Boolean)FlowManager.d(Boolean.class).a(cursor.getInt(index_last));
    }
    int index_createdDate = cursor.getColumnIndex("created_date");
    if (index_createdDate != -1) {
      model.createdDate = (Date)FlowManager.d(Date.class).a(cursor.getLong(index_createdDate));
    }
    // As in the Book adapter, userBook is replaced with a new container on every load, even when
    // user_book_id is absent from the cursor.
    model.userBook = new ForeignKeyContainer<UserBook>(UserBook.class);
    int index_user_book_id = cursor.getColumnIndex("user_book_id");
    if (index_user_book_id != -1) {
      model.userBook.a("user_book_id", cursor.getLong(index_user_book_id));
    }
  }

  public void updateAutoIncrement(Bookmark model, long id) {
    model.id = id;
  }

  public ConditionQueryBuilder<Bookmark> getPrimaryConditionClause(Bookmark model) {
    ConditionQueryBuilder<Bookmark> clause = new ConditionQueryBuilder<Bookmark>(Bookmark.class, Condition.b("id").a(Long.valueOf(model.id)));
    return clause;
  }

  @Override
  public ConditionQueryBuilder<Bookmark> g() {
    ConditionQueryBuilder<Bookmark> clause = new ConditionQueryBuilder<Bookmark>(Bookmark.class, Condition.b("id").a((Object) "?"));
    return clause;
  }

  @Override
  public String i() {
    // When SQLite foreign key enforcement is on, ON DELETE CASCADE deletes a user book's bookmarks
    // along with it. The %1s placeholder is filled from FlowManager.a(UserBook.class).
    return String.format("CREATE TABLE IF NOT EXISTS `Bookmark`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `page_index` INTEGER, `page_id` TEXT, `last` INTEGER, `created_date` INTEGER,  `user_book_id` INTEGER NOT NULL ON CONFLICT FAIL, FOREIGN KEY(`user_book_id`) REFERENCES %1s (`user_book_id`) ON UPDATE NO ACTION ON DELETE CASCADE );", FlowManager.a(UserBook.class));
  }

  public final Bookmark newModel() {
    return new Bookmark();
  }

  @Override
  public String c() {
    return "Bookmark";
  }

  @Override
  public String e() {
    return "id";
  }

  @Override
  protected final String j() {
    // Five placeholders for five columns. id is left out so SQLite assigns it, and the order must
    // match the bind indexes in bindToInsertStatement.
    return "INSERT INTO `Bookmark` (`PAGE_INDEX`, `PAGE_ID`, `LAST`, `CREATED_DATE`, `user_book_id`) VALUES (?, ?, ?, ?, ?)";
  }
}
