/*
 * Maps User rows, keyed only by the text user_id, to and from SQLite for DBFlow: one-column INSERT
 * binding, ContentValues, Cursor loading, the primary-key condition and the table definition.
 */
package jp.velvaro.mdviewer.data.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.builder.ConditionQueryBuilder;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

public final class User$Adapter extends ModelAdapter<User> {
  @Override
  public Class<User> b() {
    return User.class;
  }

  @Override
  public String c() {
    return "User";
  }

  @Override
  public void a(SQLiteStatement sqLiteStatement, User model) {
    if (model.userId != null) {
      sqLiteStatement.bindString(1, model.userId);
    } else {
      sqLiteStatement.bindNull(1);
    }
  }

  @Override
  protected final String j() {
    return "INSERT INTO `User` (`USER_ID`) VALUES (?)";
  }

  @Override
  public final User a() {
    return new User();
  }

  @Override
  public void a(ContentValues contentValues, User model) {
    contentValues.put("user_id", model.userId);
  }

  @Override
  public boolean a(User model) {
    // The key is chosen by the caller rather than generated, so existence is decided by querying
    // the table with the primary-key condition from b(model).
    return new Select().a(User.class).a(b(model)).f();
  }

  @Override
  public void a(Cursor cursor, User model) {
    {
      final int index = cursor.getColumnIndex("user_id");
      // If the cursor lacks user_id, the model keeps whatever userId it already had.
      if (index != -1) {
        model.userId = cursor.getString(index);
      }
    }
  }

  @Override
  public ConditionQueryBuilder<User> b(User model) {
    return new ConditionQueryBuilder<User>(User.class, Condition.b("user_id").a((Object) model.userId));
  }

  @Override
  public ConditionQueryBuilder<User> g() {
    // Same condition as b(model) but with a '?' placeholder in place of a value.
    return new ConditionQueryBuilder<User>(User.class, Condition.b("user_id").a((Object) "?"));
  }

  @Override
  public String i() {
    return "CREATE TABLE IF NOT EXISTS `User`(`user_id` TEXT, PRIMARY KEY(`user_id`));";
  }
}
