/*
 * Maps ShelfBook objects to and from rows of the ShelfBook table. Each generic override casts the
 * Model to ShelfBook and forwards to a typed method. Those methods bind the shelf link, the
 * user-book link and the position, fill them from a Cursor, or build a shelf_book_id condition.
 * Both links are ForeignKeyContainers, and only their ids are bound.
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

public final class ShelfBook$Adapter
  extends ModelAdapter
{
  /**
   * The generic overrides from here to b() contain no column logic, and a model that is not a
   * ShelfBook fails with a ClassCastException.
   */
  @Override
  public Model a()
  {
    return createInstance();
  }

  @Override
  public void a(ContentValues values, Model model)
  {
    bindValues(values, (ShelfBook) model);
  }

  @Override
  public void a(Cursor cursor, Model model)
  {
    loadFromCursor(cursor, (ShelfBook) model);
  }

  @Override
  public void a(SQLiteStatement statement, Model model)
  {
    bindStatement(statement, (ShelfBook) model);
  }

  @Override
  public void a(Model model, long id)
  {
    assignId((ShelfBook) model, id);
  }

  @Override
  public boolean a(Model model)
  {
    return hasId((ShelfBook) model);
  }

  @Override
  public ConditionQueryBuilder b(Model model)
  {
    return primaryConditionQuery((ShelfBook) model);
  }

  @Override
  public Class<ShelfBook> b()
  {
    return ShelfBook.class;
  }

  /**
   * The statement is bound in the order of j(): 1 shelf_id, 2 user_book_id, 3 book_position.
   * shelf_book_id is assigned by AUTOINCREMENT.
   */
  public void bindStatement(SQLiteStatement statement, ShelfBook shelfBook)
  {
    // A missing link or a null id binds NULL, which the NOT NULL ON CONFLICT FAIL columns in i()
    // reject.
    if (shelfBook.shelf != null)
    {
      if ((Long) shelfBook.shelf.a("shelf_id") != null)
      {
        statement.bindLong(1, (Long) shelfBook.shelf.a("shelf_id"));
      }
      else
      {
        statement.bindNull(1);
      }
    }
    else
    {
      statement.bindNull(1);
    }
    if (shelfBook.userBook != null)
    {
      if ((Long) shelfBook.userBook.a("user_book_id") != null)
      {
        statement.bindLong(2, (Long) shelfBook.userBook.a("user_book_id"));
      }
      else
      {
        statement.bindNull(2);
      }
    }
    else
    {
      statement.bindNull(2);
    }
    statement.bindDouble(3, shelfBook.position);
  }

  /**
   * Puts the same three columns as bindStatement under their table names.
   */
  public void bindValues(ContentValues values, ShelfBook shelfBook)
  {
    if (shelfBook.shelf != null)
    {
      values.put("shelf_id", (Long) shelfBook.shelf.a("shelf_id"));
    }
    else
    {
      values.putNull("shelf_id");
    }
    if (shelfBook.userBook != null)
    {
      values.put("user_book_id", (Long) shelfBook.userBook.a("user_book_id"));
    }
    else
    {
      values.putNull("user_book_id");
    }
    values.put("book_position", Double.valueOf(shelfBook.position));
  }

  /**
   * Any id above zero counts as stored. A new ShelfBook starts at 0.
   */
  public boolean hasId(ShelfBook shelfBook)
  {
    return shelfBook.shelfBookId > 0L;
  }

  /**
   * getColumnIndex gives -1 for an absent column, so only the columns present are read. Both link
   * containers are recreated on every load, so neither is null afterwards.
   */
  public void loadFromCursor(Cursor cursor, ShelfBook shelfBook)
  {
    int idIndex = cursor.getColumnIndex("shelf_book_id");
    if (idIndex != -1)
    {
      shelfBook.shelfBookId = cursor.getLong(idIndex);
    }
    shelfBook.shelf = new ForeignKeyContainer<>(Shelf.class);
    int shelfIdIndex = cursor.getColumnIndex("shelf_id");
    if (shelfIdIndex != -1)
    {
      shelfBook.shelf.a("shelf_id", Long.valueOf(cursor.getLong(shelfIdIndex)));
    }
    shelfBook.userBook = new ForeignKeyContainer<>(UserBook.class);
    int userBookIdIndex = cursor.getColumnIndex("user_book_id");
    if (userBookIdIndex != -1)
    {
      shelfBook.userBook.a("user_book_id", Long.valueOf(cursor.getLong(userBookIdIndex)));
    }
    int positionIndex = cursor.getColumnIndex("book_position");
    if (positionIndex != -1)
    {
      shelfBook.position = cursor.getDouble(positionIndex);
    }
  }

  public void assignId(ShelfBook shelfBook, long id)
  {
    shelfBook.shelfBookId = id;
  }

  /**
   * Matches the one row whose shelf_book_id equals this object's id.
   */
  public ConditionQueryBuilder<ShelfBook> primaryConditionQuery(ShelfBook shelfBook)
  {
    return new ConditionQueryBuilder<>(ShelfBook.class, Condition.b("shelf_book_id").a(Long.valueOf(shelfBook.shelfBookId)));
  }

  @Override
  public ConditionQueryBuilder<ShelfBook> g()
  {
    return new ConditionQueryBuilder<>(ShelfBook.class, Condition.b("shelf_book_id").a((Object) "?"));
  }

  @Override
  public String i()
  {
    // %1s is a width of one, not an argument index, so the two placeholders take the two arguments
    // in order: first Shelf, then UserBook. Deleting the referenced shelf or user book is declared
    // to cascade to these rows.
    return String.format("CREATE TABLE IF NOT EXISTS `ShelfBook`(`shelf_book_id` INTEGER PRIMARY KEY AUTOINCREMENT,  `shelf_id` INTEGER NOT NULL ON CONFLICT FAIL,  `user_book_id` INTEGER NOT NULL ON CONFLICT FAIL, `book_position` REAL, FOREIGN KEY(`shelf_id`) REFERENCES %1s (`shelf_id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`user_book_id`) REFERENCES %1s (`user_book_id`) ON UPDATE NO ACTION ON DELETE CASCADE );",
        FlowManager.a(Shelf.class), FlowManager.a(UserBook.class));
  }

  public final ShelfBook createInstance()
  {
    return new ShelfBook();
  }

  @Override
  public String c()
  {
    return "ShelfBook";
  }

  @Override
  public String e()
  {
    return "shelf_book_id";
  }

  @Override
  protected final String j()
  {
    // SQLite ignores the case of column names, so BOOK_POSITION refers to book_position. This
    // order fixes the positions used in bindStatement.
    return "INSERT INTO `ShelfBook` (`shelf_id`, `user_book_id`, `BOOK_POSITION`) VALUES (?, ?, ?)";
  }
}
