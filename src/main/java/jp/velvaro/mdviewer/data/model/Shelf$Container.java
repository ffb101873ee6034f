/*
 * Moves Shelf data between rows and a ModelContainer that is addressed through string keys such as
 * "shelf_id", "user" and "shelf_name". The generic overrides cast the Model to ModelContainer and
 * forward to typed methods. loadFromCursor fills the container from a Cursor, and
 * loadFromContainer builds a Shelf from it. bindStatement and bindValues write it out in the
 * column order of Shelf$Adapter. Every method uses the same keys, so a key written by one method
 * must match the key the others read.
 */
package jp.velvaro.mdviewer.data.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.builder.ConditionQueryBuilder;
import com.raizlabs.android.dbflow.structure.Model;
import com.raizlabs.android.dbflow.structure.container.ContainerAdapter;
import com.raizlabs.android.dbflow.structure.container.ForeignKeyContainer;
import com.raizlabs.android.dbflow.structure.container.ModelContainer;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class Shelf$Container
  extends ContainerAdapter
{
  /**
   * Records a Java type per Shelf field. The user link is listed under "user" with User.class, not
   * under its user_id column.
   */
  private final Map<String, Class<?>> columnTypes = new HashMap<>();

  @Override
  public Model a(ModelContainer container)
  {
    return loadFromContainer(container);
  }

  @Override
  public void a(ContentValues values, Model model)
  {
    bindValues(values, (ModelContainer) model);
  }

  @Override
  public void a(Cursor cursor, Model model)
  {
    loadFromCursor(cursor, (ModelContainer) model);
  }

  @Override
  public void a(SQLiteStatement statement, Model model)
  {
    bindStatement(statement, (ModelContainer) model);
  }

  @Override
  public void a(Model model, long id)
  {
    a((ModelContainer) model, id);
  }

  @Override
  public boolean a(Model model)
  {
    return hasId((ModelContainer) model);
  }

  @Override
  public ConditionQueryBuilder b(Model model)
  {
    return primaryConditionQuery((ModelContainer) model);
  }

  public Shelf$Container()
  {
    columnTypes.put("shelf_id", long.class);
    columnTypes.put("user", User.class);
    columnTypes.put("shelf_name", String.class);
    columnTypes.put("shelf_position", double.class);
    columnTypes.put("shelf_type", int.class);
    columnTypes.put("created_date", Date.class);
  }

  @Override
  public Class<Shelf> b()
  {
    return Shelf.class;
  }

  /**
   * Positions 1 to 5 follow Shelf$Adapter.j(). The "user", "shelf_position" and "shelf_type"
   * entries must be present, because they are used or unboxed without a null check. A missing
   * shelf_name or created_date is bound as NULL.
   */
  public void bindStatement(SQLiteStatement statement, ModelContainer<Shelf, ?> container)
  {
    statement.bindString(1, (String) container.a(container.a("user"), User.class).a("user_id"));
    if ((String) container.a("shelf_name") != null)
    {
      statement.bindString(2, (String) container.a("shelf_name"));
    }
    else
    {
      statement.bindNull(2);
    }
    statement.bindDouble(3, (Double) container.a("shelf_position"));
    statement.bindLong(4, ((Integer) container.a("shelf_type")).intValue());
    if (container.a("created_date") != null)
    {
      statement.bindLong(5, (Long) FlowManager.d(Date.class).b(container.a("created_date")));
    }
    else
    {
      statement.bindNull(5);
    }
  }

  /**
   * Writes the five non-id columns under their table names, so the "user" entry ends up as the
   * user_id column.
   */
  public void bindValues(ContentValues values, ModelContainer<Shelf, ?> container)
  {
    values.put("user_id", (String) container.a(container.a("user"), User.class).a("user_id"));
    values.put("shelf_name", (String) container.a("shelf_name"));
    values.put("shelf_position", (Double) container.a("shelf_position"));
    values.put("shelf_type", (Integer) container.a("shelf_type"));
    values.put("created_date", (Long) FlowManager.d(Date.class).b(container.a("created_date")));
  }

  /**
   * Requires a "shelf_id" entry because the Long is unboxed, and only an id above zero counts as
   * stored.
   */
  public boolean hasId(ModelContainer<Shelf, ?> container)
  {
    return (Long) container.a("shelf_id") > 0L;
  }

  public ConditionQueryBuilder<Shelf> primaryConditionQuery(ModelContainer<Shelf, ?> container)
  {
    return new ConditionQueryBuilder<>(Shelf.class,
        Condition.b("shelf_id").a(Long.valueOf(((Long) container.a("shelf_id")).longValue())));
  }

  /**
   * Starts from a new Shelf and copies only the entries that are present. Absent ones keep the
   * defaults: 0 for shelfId, position and type, and null for name and createdDate. The
   * created_date entry must already be a Date, which is what loadFromCursor stores.
   */
  public Shelf loadFromContainer(ModelContainer<Shelf, ?> container)
  {
    Shelf shelf = new Shelf();
    Object id = container.a("shelf_id");
    if (id != null)
    {
      shelf.shelfId = (Long) id;
    }
    shelf.user = (ForeignKeyContainer) container.a(container.a("user"), User.class).b();
    Object name = container.a("shelf_name");
    if (name != null)
    {
      shelf.name = (String) name;
    }
    Object position = container.a("shelf_position");
    if (position != null)
    {
      shelf.position = (Double) position;
    }
    Object type = container.a("shelf_type");
    if (type != null)
    {
      shelf.type = (Integer) type;
    }
    Object createdDate = container.a("created_date");
    if (createdDate != null)
    {
      shelf.createdDate = (Date) createdDate;
    }
    return shelf;
  }

  /**
   * Skips any column the cursor lacks, as the adapter does, but writes boxed values into the
   * container instead of fields.
   */
  public void loadFromCursor(Cursor cursor, ModelContainer<Shelf, ?> container)
  {
    int idIndex = cursor.getColumnIndex("shelf_id");
    if (idIndex != -1)
    {
      container.a("shelf_id", Long.valueOf(cursor.getLong(idIndex)));
    }
    // user_id goes into a separate User container. The result of its c() is stored under "user",
    // the key that bindStatement, bindValues and loadFromContainer read.
    ModelContainer userContainer = container.a(container.g(), User.class);
    int userIdIndex = cursor.getColumnIndex("user_id");
    // A SQL NULL user_id is left unset rather than written as null.
    if (userIdIndex != -1 && !cursor.isNull(userIdIndex))
    {
      userContainer.a("user_id", cursor.getString(userIdIndex));
    }
    container.a("user", userContainer.c());
    int nameIndex = cursor.getColumnIndex("shelf_name");
    if (nameIndex != -1)
    {
      container.a("shelf_name", cursor.getString(nameIndex));
    }
    int positionIndex = cursor.getColumnIndex("shelf_position");
    if (positionIndex != -1)
    {
      container.a("shelf_position", Double.valueOf(cursor.getDouble(positionIndex)));
    }
    int typeIndex = cursor.getColumnIndex("shelf_type");
    if (typeIndex != -1)
    {
      container.a("shelf_type", Integer.valueOf(cursor.getInt(typeIndex)));
    }
    int createdDateIndex = cursor.getColumnIndex("created_date");
    if (createdDateIndex != -1)
    {
      // The stored long is wrapped in a new Date, which matches the Date cast in
      // loadFromContainer.
      container.a("created_date", new Date(cursor.getLong(createdDateIndex)));
    }
  }

  @Override
  public void a(ModelContainer container, long id)
  {
    // Puts the id under "shelf_id", the key that hasId and primaryConditionQuery read.
    container.a("shelf_id", Long.valueOf(id));
  }

  @Override
  public String c()
  {
    return "Shelf";
  }
}
