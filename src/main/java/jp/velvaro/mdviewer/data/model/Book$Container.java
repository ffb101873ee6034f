/*
 * Performs the same Book-to-table mapping as the model adapter, but on ModelContainer objects,
 * which hold column values by key instead of in Book fields. loadFromCursor moves values from a
 * Cursor into the container, the two binders move them into a statement or ContentValues, and
 * toModel builds a real Book from them. All of these use the same keys. The foreign key is stored
 * under "series" as a nested container that carries series_id, and book_id is the only key used by
 * exists and getPrimaryConditionClause.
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
import com.raizlabs.android.dbflow.structure.container.ForeignKeyContainer;
import com.raizlabs.android.dbflow.structure.container.ModelContainer;

import java.util.HashMap;
import java.util.Map;

public final class Book$Container extends ContainerAdapter {
  /**
   * Filled by the instance initializer below. Each key matches a column name except "series",
   * which maps to Series.class rather than to the String held in the series_id column.
   */
  private final Map<String, Class<?>> columnTypes = new HashMap<String, Class<?>>();

  /**
   * The overrides named a and b cast their Model argument to ModelContainer without a check, so
   * any other Model throws ClassCastException.
   */
  @Override
  public Model a(ModelContainer container) {
    return toModel(container);
  }

  @Override
  public void a(ContentValues contentValues, Model model) {
    bindToContentValues(contentValues, (ModelContainer) model);
  }

  @Override
  public void a(Cursor cursor, Model model) {
    loadFromCursor(cursor, (ModelContainer) model);
  }

  @Override
  public void a(SQLiteStatement sqLiteStatement, Model model) {
    bindToStatement(sqLiteStatement, (ModelContainer) model);
  }

  @Override
  public boolean a(Model model) {
    return exists((ModelContainer) model);
  }

  @Override
  public ConditionQueryBuilder b(Model model) {
    return getPrimaryConditionClause((ModelContainer) model);
  }

  {
    columnTypes.put("book_id", String.class);
    columnTypes.put("book_type", int.class);
    columnTypes.put("book_name", String.class);
    columnTypes.put("book_kana", String.class);
    columnTypes.put("book_information", String.class);
    columnTypes.put("series", Series.class);
    columnTypes.put("book_number", int.class);
    columnTypes.put("book_path", String.class);
    columnTypes.put("book_size", long.class);
    columnTypes.put("book_format", String.class);
  }

  @Override
  public Class<Book> b() {
    return Book.class;
  }

  /**
   * Binds the values of the container to the insert statement, in column order.
   */
  public void bindToStatement(SQLiteStatement sqLiteStatement, ModelContainer<Book, ?> container) {
    // Each value is read from the container by its column key. Indexes 1 to 10 match the column
    // order of the insert SQL in the model adapter's j().
    if ((String)container.a("book_id") != null) {
      sqLiteStatement.bindString(1, (String)container.a("book_id"));
    } else {
      sqLiteStatement.bindNull(1);
    }
    // The Integer and Long values are unboxed here, so a container with no value for book_type,
    // book_number or book_size throws NullPointerException instead of binding NULL.
    sqLiteStatement.bindLong(2, (long)(Integer)container.a("book_type"));
    if ((String)container.a("book_name") != null) {
      sqLiteStatement.bindString(3, (String)container.a("book_name"));
    } else {
      sqLiteStatement.bindNull(3);
    }
    if ((String)container.a("book_kana") != null) {
      sqLiteStatement.bindString(4, (String)container.a("book_kana"));
    } else {
      sqLiteStatement.bindNull(4);
    }
    if ((String)container.a("book_information") != null) {
      sqLiteStatement.bindString(5, (String)container.a("book_information"));
    } else {
      sqLiteStatement.bindNull(5);
    }
    // Like the other text columns, series_id is checked for null, since bindString throws
    // IllegalArgumentException on a null value.
    if ((String)container.a(container.a("series"), Series.class).a("series_id") != null) {
      sqLiteStatement.bindString(6, (String)container.a(container.a("series"), Series.class).a("series_id"));
    } else {
      sqLiteStatement.bindNull(6);
    }
    sqLiteStatement.bindLong(7, (long)(Integer)container.a("book_number"));
    if ((String)container.a("book_path") != null) {
      sqLiteStatement.bindString(8, (String)container.a("book_path"));
    } else {
      sqLiteStatement.bindNull(8);
    }
    sqLiteStatement.bindLong(9, (long)(Long)container.a("book_size"));
    if ((String)container.a("book_format") != null) {
      sqLiteStatement.bindString(10, (String)container.a("book_format"));
    } else {
      sqLiteStatement.bindNull(10);
    }
  }

  public void bindToContentValues(ContentValues contentValues, ModelContainer<Book, ?> container) {
    // The casts fix the type each key must hold. For example, a Long stored under book_type throws
    // ClassCastException here.
    contentValues.put("book_id", (String)container.a("book_id"));
    contentValues.put("book_type", (Integer)container.a("book_type"));
    contentValues.put("book_name", (String)container.a("book_name"));
    contentValues.put("book_kana", (String)container.a("book_kana"));
    contentValues.put("book_information", (String)container.a("book_information"));
    // series_id is read from the nested container stored under "series", the same path
    // bindToStatement takes.
    contentValues.put("series_id", (String)container.a(container.a("series"), Series.class).a("series_id"));
    contentValues.put("book_number", (Integer)container.a("book_number"));
    contentValues.put("book_path", (String)container.a("book_path"));
    contentValues.put("book_size", (Long)container.a("book_size"));
    contentValues.put("book_format", (String)container.a("book_format"));
  }

  public boolean exists(ModelContainer<Book, ?> container) {
    return new Select().a(Book.class).a(getPrimaryConditionClause(container)).f();
  }

  public ConditionQueryBuilder<Book> getPrimaryConditionClause(ModelContainer<Book, ?> container) {
    // As in the model adapter, book_id alone forms the key, read here from the container rather
    // than from a Book field.
    ConditionQueryBuilder<Book> clause = new ConditionQueryBuilder<Book>(Book.class, Condition.b("book_id").a((Object) (String) container.a("book_id")));
    return clause;
  }

  /**
   * Creates an instance of {@link Book} from the <code>container</code>
   */
  public Book toModel(ModelContainer<Book, ?> container) {
    // Each value is copied only when present, so missing keys leave the Book defaults: null for
    // strings and 0 for bookType, bookNumber and bookSize.
    Book model = new Book();
    Object book_id = container.a("book_id");
    if (book_id != null) {
      model.bookId = ((String)book_id);
    }
    Object book_type = container.a("book_type");
    if (book_type != null) {
      model.bookType = ((Integer)book_type);
    }
    Object book_name = container.a("book_name");
    if (book_name != null) {
      model.bookName = ((String)book_name);
    }
    Object book_kana = container.a("book_kana");
    if (book_kana != null) {
      model.bookKana = ((String)book_kana);
    }
    Object book_information = container.a("book_information");
    if (book_information != null) {
      model.bookInformation = ((String)book_information);
    }
    // Unlike every other field, series is assigned without a null check on the stored value.
    model.series = ((ForeignKeyContainer<Series>)container.a(container.a("series"), Series.class).b());
    Object book_number = container.a("book_number");
    if (book_number != null) {
      model.bookNumber = ((Integer)book_number);
    }
    Object book_path = container.a("book_path");
    if (book_path != null) {
      model.bookPath = ((String)book_path);
    }
    Object book_size = container.a("book_size");
    if (book_size != null) {
      model.bookSize = ((Long)book_size);
    }
    Object book_format = container.a("book_format");
    if (book_format != null) {
      model.bookFormat = ((String)book_format);
    }
    return model;
  }

  /**
   * Copies the data in <code>cursor</code> into the <code>container</code>
   */
  public void loadFromCursor(Cursor cursor, ModelContainer<Book, ?> container) {
    // As in the model adapter, a column missing from the cursor (index -1) leaves its container
    // key as it was.
    int index_bookId = cursor.getColumnIndex("book_id");
    if (index_bookId != -1) {
      container.a("book_id", cursor.getString(index_bookId));
    }
    int index_bookType = cursor.getColumnIndex("book_type");
    if (index_bookType != -1) {
      container.a("book_type", cursor.getInt(index_bookType));
    }
    int index_bookName = cursor.getColumnIndex("book_name");
    if (index_bookName != -1) {
      container.a("book_name", cursor.getString(index_bookName));
    }
    int index_bookKana = cursor.getColumnIndex("book_kana");
    if (index_bookKana != -1) {
      container.a("book_kana", cursor.getString(index_bookKana));
    }
    int index_bookInformation = cursor.getColumnIndex("book_information");
    if (index_bookInformation != -1) {
      container.a("book_information", cursor.getString(index_bookInformation));
    }
    // series_id is copied only when the column exists and is not SQL NULL, whereas the model
    // adapter copies it without the NULL check. The nested container is then written back under
    // "series", the key that toModel and both binders read.
    ModelContainer _series = container.a(container.g(), Series.class);
    int index_seriesId = cursor.getColumnIndex("series_id");
    if (index_seriesId != -1 && !cursor.isNull(index_seriesId)) {
      _series.a("series_id", cursor.getString(index_seriesId));
    }
    container.a("series", _series.c());
    int index_bookNumber = cursor.getColumnIndex("book_number");
    if (index_bookNumber != -1) {
      container.a("book_number", cursor.getInt(index_bookNumber));
    }
    int index_bookPath = cursor.getColumnIndex("book_path");
    if (index_bookPath != -1) {
      container.a("book_path", cursor.getString(index_bookPath));
    }
    int index_bookSize = cursor.getColumnIndex("book_size");
    if (index_bookSize != -1) {
      // book_size is read with getLong, which matches the Long casts in bindToStatement,
      // bindToContentValues and toModel. Storing it as an Integer would break those casts.
      container.a("book_size", cursor.getLong(index_bookSize));
    }
    int index_bookFormat = cursor.getColumnIndex("book_format");
    if (index_bookFormat != -1) {
      container.a("book_format", cursor.getString(index_bookFormat));
    }
  }

  @Override
  public String c() {
    return "Book";
  }
}
