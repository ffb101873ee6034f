/*
 * Does the same User mapping as User$Adapter, but for a ModelContainer that holds column values by
 * name instead of a User object. Each generic a/b override casts the Model it receives to
 * ModelContainer and delegates to a named typed method, so passing a plain User throws
 * ClassCastException. fromContainer turns a container back into a User.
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

public final class User$Container extends ContainerAdapter {
  /**
   * Records that user_id holds a String; filled once in the constructor.
   */
  private final Map<String, Class<?>> columnTypes = new HashMap<String, Class<?>>();

  public User$Container() {
    columnTypes.put("user_id", String.class);
  }

  @Override
  public Model a(ModelContainer container) {
    return fromContainer(container);
  }

  @Override
  public void a(ContentValues contentValues, Model model) {
    bindValues(contentValues, (ModelContainer<User, ?>) model);
  }

  @Override
  public void a(Cursor cursor, Model model) {
    loadFromCursor(cursor, (ModelContainer<User, ?>) model);
  }

  @Override
  public void a(SQLiteStatement sqLiteStatement, Model model) {
    bindStatement(sqLiteStatement, (ModelContainer<User, ?>) model);
  }

  @Override
  public boolean a(Model model) {
    return exists((ModelContainer<User, ?>) model);
  }

  @Override
  public ConditionQueryBuilder b(Model model) {
    return getPrimaryCondition((ModelContainer<User, ?>) model);
  }

  @Override
  public Class<User> b() {
    return User.class;
  }

  @Override
  public String c() {
    return "User";
  }

  public void bindStatement(SQLiteStatement sqLiteStatement,
      ModelContainer<User, ?> model) {
    // The value is read twice from the container; a missing one binds NULL to the single INSERT
    // slot.
    if ((String)model.a("user_id") != null) {
      sqLiteStatement.bindString(1, (String)model.a("user_id"));
    } else {
      sqLiteStatement.bindNull(1);
    }
  }

  public void bindValues(ContentValues contentValues,
      ModelContainer<User, ?> model) {
    contentValues.put("user_id", (String)model.a("user_id"));
  }

  public boolean exists(ModelContainer<User, ?> model) {
    // Like the adapter, existence is a database query on user_id, here read from the container.
    return new Select().a(User.class).a(getPrimaryCondition(model)).f();
  }

  public void loadFromCursor(Cursor cursor, ModelContainer<User, ?> model) {
    {
      final int index = cursor.getColumnIndex("user_id");
      if (index != -1) {
        // Stores the loaded key back into the container under the same column name used by
        // bindValues and getPrimaryCondition.
        model.a("user_id", cursor.getString(index));
      }
    }
  }

  public ConditionQueryBuilder<User> getPrimaryCondition(ModelContainer<User, ?> model) {
    return new ConditionQueryBuilder<User>(User.class, Condition.b("user_id").a((Object) model.a("user_id")));
  }

  public User fromContainer(ModelContainer<User, ?> model) {
    User object = new User();
    Object column = model.a("user_id");
    // A missing user_id leaves userId null in the new User instead of failing the cast.
    if (column != null) {
      object.userId = (String)column;
    }
    return object;
  }
}
