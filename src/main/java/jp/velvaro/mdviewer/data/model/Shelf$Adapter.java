/*
 * Maps Shelf objects to and from rows of the Shelf table. Each generic override casts the Model to
 * Shelf and forwards to a typed method. Those methods bind fields to an insert statement or
 * ContentValues, fill them from a Cursor, or build a shelf_id condition. The user link is held in
 * a ForeignKeyContainer rather than a User object.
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

public final class Shelf$Adapter
  extends ModelAdapter
{
  /**
   * The generic overrides from here to b() contain no column logic, and a model that is not a
   * Shelf fails with a ClassCastException.
   */
  @Override
  public Model a()
  {
    return createInstance();
  }

  @Override
  public void a(ContentValues values, Model model)
  {
    bindValues(values, (Shelf) model);
  }

  @Override
  public void a(Cursor cursor, Model model)
  {
    loadFromCursor(cursor, (Shelf) model);
  }

  @Override
  public void a(SQLiteStatement statement, Model model)
  {
    bindStatement(statement, (Shelf) model);
  }

  @Override
  public void a(Model model, long id)
  {
    assignId((Shelf) model, id);
  }

  @Override
  public boolean a(Model model)
  {
    return hasId((Shelf) model);
  }

  @Override
  public ConditionQueryBuilder b(Model model)
  {
    return primaryConditionQuery((Shelf) model);
  }

  @Override
  public Class<Shelf> b()
  {
    return Shelf.class;
  }

  /**
   * The statement is bound in the column order of j(): 1 user_id, 2 shelf_name, 3 shelf_position,
   * 4 shelf_type, 5 created_date. shelf_id is left out because the table assigns it through
   * AUTOINCREMENT.
   */
  public void bindStatement(SQLiteStatement statement, Shelf shelf)
  {
    // Position 1 becomes NULL when there is no user container and also when it yields no user_id.
    // The NOT NULL ON CONFLICT FAIL column declared in i() then rejects the row.
    if (shelf.user != null)
    {
      if ((String) shelf.user.a("user_id") != null)
      {
        statement.bindString(1, (String) shelf.user.a("user_id"));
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
    if (shelf.name != null)
    {
      statement.bindString(2, shelf.name);
    }
    else
    {
      statement.bindNull(2);
    }
    // Primitives need no null check, so an unset position or type is bound as 0.
    statement.bindDouble(3, shelf.position);
    statement.bindLong(4, shelf.type);
    if (shelf.createdDate != null)
    {
      statement.bindLong(5, (Long) FlowManager.d(Date.class).b(shelf.createdDate));
    }
    else
    {
      statement.bindNull(5);
    }
  }

  /**
   * Fills the same five columns as bindStatement and leaves out shelf_id.
   */
  public void bindValues(ContentValues values, Shelf shelf)
  {
    if (shelf.user != null)
    {
      values.put("user_id", (String) shelf.user.a("user_id"));
    }
    else
    {
      values.putNull("user_id");
    }
    values.put("shelf_name", shelf.name);
    values.put("shelf_position", Double.valueOf(shelf.position));
    values.put("shelf_type", Integer.valueOf(shelf.type));
    values.put("created_date", (Long) FlowManager.d(Date.class).b(shelf.createdDate));
  }

  /**
   * Any id above zero counts as stored. The default 0 of a new Shelf does not.
   */
  public boolean hasId(Shelf shelf)
  {
    return shelf.shelfId > 0L;
  }

  /**
   * getColumnIndex gives -1 for a missing column, so only columns the cursor carries are read.
   * Other fields keep their current values.
   */
  public void loadFromCursor(Cursor cursor, Shelf shelf)
  {
    int idIndex = cursor.getColumnIndex("shelf_id");
    if (idIndex != -1)
    {
      shelf.shelfId = cursor.getLong(idIndex);
    }
    // A fresh user container is made even without a user_id column, so user is never null after
    // loading.
    shelf.user = new ForeignKeyContainer<>(User.class);
    int userIdIndex = cursor.getColumnIndex("user_id");
    if (userIdIndex != -1)
    {
      shelf.user.a("user_id", cursor.getString(userIdIndex));
    }
    int nameIndex = cursor.getColumnIndex("shelf_name");
    if (nameIndex != -1)
    {
      shelf.name = cursor.getString(nameIndex);
    }
    int positionIndex = cursor.getColumnIndex("shelf_position");
    if (positionIndex != -1)
    {
      shelf.position = cursor.getDouble(positionIndex);
    }
    int typeIndex = cursor.getColumnIndex("shelf_type");
    if (typeIndex != -1)
    {
      shelf.type = cursor.getInt(typeIndex);
    }
    int createdDateIndex = cursor.getColumnIndex("created_date");
    if (createdDateIndex != -1)
    {
      shelf.createdDate = (Date) FlowManager.d(Date.class).a(cursor.getLong(createdDateIndex));
    }
  }

  public void assignId(Shelf shelf, long id)
  {
    shelf.shelfId = id;
  }

  /**
   * Matches the one row whose shelf_id equals this object's id, which is 0 for an unsaved Shelf.
   */
  public ConditionQueryBuilder<Shelf> primaryConditionQuery(Shelf shelf)
  {
    return new ConditionQueryBuilder<>(Shelf.class, Condition.b("shelf_id").a(Long.valueOf(shelf.shelfId)));
  }

  @Override
  public ConditionQueryBuilder<Shelf> g()
  {
    return new ConditionQueryBuilder<>(Shelf.class, Condition.b("shelf_id").a((Object) "?"));
  }

  @Override
  public String i()
  {
    // %1s is a width of one with the s conversion, not an argument index, so it takes the single
    // argument. ON DELETE CASCADE declares that removing the referenced user row also removes its
    // shelves.
    return String.format("CREATE TABLE IF NOT EXISTS `Shelf`(`shelf_id` INTEGER PRIMARY KEY AUTOINCREMENT,  `user_id` TEXT NOT NULL ON CONFLICT FAIL, `shelf_name` TEXT, `shelf_position` REAL, `shelf_type` INTEGER, `created_date` INTEGER, FOREIGN KEY(`user_id`) REFERENCES %1s (`user_id`) ON UPDATE CASCADE ON DELETE CASCADE );",
        FlowManager.a(User.class));
  }

  public final Shelf createInstance()
  {
    return new Shelf();
  }

  @Override
  public String c()
  {
    return "Shelf";
  }

  @Override
  public String e()
  {
    return "shelf_id";
  }

  @Override
  protected final String j()
  {
    // SQLite matches column names without regard to case, so these upper-case names refer to the
    // columns of i(). Their order fixes the positions used in bindStatement.
    return "INSERT INTO `Shelf` (`user_id`, `SHELF_NAME`, `SHELF_POSITION`, `SHELF_TYPE`, `CREATED_DATE`) VALUES (?, ?, ?, ?, ?)";
  }
}
