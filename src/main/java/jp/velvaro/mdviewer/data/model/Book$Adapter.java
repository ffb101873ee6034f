/*
 * Maps Book objects to and from the Book table. The overrides named a and b only cast the generic
 * Model to Book and pass it to the typed methods below. Those methods write fields into an insert
 * statement or ContentValues, and read them back from a Cursor. The insert SQL in j() and
 * bindToInsertStatement share one ten-column order. book_id alone is the key used by exists,
 * getPrimaryConditionClause and g(), and the series link is a ForeignKeyContainer that this file
 * fills only with series_id.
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

public final class Book$Adapter extends ModelAdapter {
  /**
   * Each override in this group casts its Model argument to Book without a check, so passing any
   * other Model subclass throws ClassCastException.
   */
  @Override
  public Model a() {
    return newModel();
  }

  @Override
  public void a(ContentValues contentValues, Model model) {
    bindToContentValues(contentValues, (Book) model);
  }

  @Override
  public void a(Cursor cursor, Model model) {
    loadFromCursor(cursor, (Book) model);
  }

  @Override
  public void a(SQLiteStatement sqLiteStatement, Model model) {
    bindToInsertStatement(sqLiteStatement, (Book) model);
  }

  @Override
  public boolean a(Model model) {
    return exists((Book) model);
  }

  @Override
  public ConditionQueryBuilder b(Model model) {
    return getPrimaryConditionClause((Book) model);
  }

  @Override
  public Class<Book> b() {
    return Book.class;
  }

  /**
   * Binds the fields of {@link Book} to the insert statement, in column order.
   */
  public void bindToInsertStatement(SQLiteStatement sqLiteStatement, Book model) {
    // Indexes 1 to 10 follow the column list in j(), so reordering one without the other binds
    // values to the wrong columns. Null strings get an explicit bindNull because
    // SQLiteStatement.bindString rejects null.
    if (model.bookId != null) {
      sqLiteStatement.bindString(1, model.bookId);
    } else {
      sqLiteStatement.bindNull(1);
    }
    // bookType, bookNumber and bookSize are primitives with no null case, so they are always
    // bound, as 0 when never set.
    sqLiteStatement.bindLong(2, (long)model.bookType);
    if (model.bookName != null) {
      sqLiteStatement.bindString(3, model.bookName);
    } else {
      sqLiteStatement.bindNull(3);
    }
    if (model.bookKana != null) {
      sqLiteStatement.bindString(4, model.bookKana);
    } else {
      sqLiteStatement.bindNull(4);
    }
    if (model.bookInformation != null) {
      sqLiteStatement.bindString(5, model.bookInformation);
    } else {
      sqLiteStatement.bindNull(5);
    }
    // series_id is bound as NULL both when no container is attached and when the container's a
    // call for series_id returns null. The table declares series_id NOT NULL ON CONFLICT FAIL, so
    // such an insert is rejected.
    if (model.series != null) {
      if (model.series.a("series_id") != null) {
        sqLiteStatement.bindString(6, (String)model.series.a("series_id"));
      } else {
        sqLiteStatement.bindNull(6);
      }
    } else {
      sqLiteStatement.bindNull(6);
    }
    sqLiteStatement.bindLong(7, (long)model.bookNumber);
    if (model.bookPath != null) {
      sqLiteStatement.bindString(8, model.bookPath);
    } else {
      sqLiteStatement.bindNull(8);
    }
    sqLiteStatement.bindLong(9, (long)model.bookSize);
    if (model.bookFormat != null) {
      sqLiteStatement.bindString(10, model.bookFormat);
    } else {
      sqLiteStatement.bindNull(10);
    }
  }

  /**
   * Converts the data in {@link Book} to {@link ContentValues}
   */
  public void bindToContentValues(ContentValues contentValues, Book model) {
    // ContentValues.put accepts null, so plain fields need no null branches here. Only series
    // needs one, because calling a on a null container would throw.
    contentValues.put("book_id", model.bookId);
    contentValues.put("book_type", model.bookType);
    contentValues.put("book_name", model.bookName);
    contentValues.put("book_kana", model.bookKana);
    contentValues.put("book_information", model.bookInformation);
    if (model.series != null) {
      contentValues.put("series_id", (String)model.series.a("series_id"));
    } else {
      contentValues.putNull("series_id");
    }
    contentValues.put("book_number", model.bookNumber);
    contentValues.put("book_path", model.bookPath);
    contentValues.put("book_size", model.bookSize);
    contentValues.put("book_format", model.bookFormat);
  }

  /**
   * Checks whether a row with this model's primary key exists.
   */
  public boolean exists(Book model) {
    // The query reuses getPrimaryConditionClause, so existence depends on book_id alone.
    return new Select().a(Book.class).a(getPrimaryConditionClause(model)).f();
  }

  /**
   * Converts the data in <code>cursor</code> to an instance of {@link Book}
   */
  public void loadFromCursor(Cursor cursor, Book model) {
    // A column missing from the cursor (index -1) leaves its field untouched, so a cursor over a
    // partial projection overwrites only the columns it selected.
    int index_bookId = cursor.getColumnIndex("book_id");
    if (index_bookId != -1) {
      model.bookId = cursor.getString(index_bookId);
    }
    int index_bookType = cursor.getColumnIndex("book_type");
    if (index_bookType != -1) {
      model.bookType = cursor.getInt(index_bookType);
    }
    int index_bookName = cursor.getColumnIndex("book_name");
    if (index_bookName != -1) {
      model.bookName = cursor.getString(index_bookName);
    }
    int index_bookKana = cursor.getColumnIndex("book_kana");
    if (index_bookKana != -1) {
      model.bookKana = cursor.getString(index_bookKana);
    }
    int index_bookInformation = cursor.getColumnIndex("book_information");
    if (index_bookInformation != -1) {
      model.bookInformation = cursor.getString(index_bookInformation);
    }
    // series is replaced with a fresh container on every load, even when series_id is not in the
    // cursor, so any earlier series link on the model is dropped.
    model.series = new ForeignKeyContainer<Series>(Series.class);
    int index_seriesId = cursor.getColumnIndex("series_id");
    if (index_seriesId != -1) {
      model.series.a("series_id", cursor.getString(index_seriesId));
    }
    int index_bookNumber = cursor.getColumnIndex("book_number");
    if (index_bookNumber != -1) {
      model.bookNumber = cursor.getInt(index_bookNumber);
    }
    int index_bookPath = cursor.getColumnIndex("book_path");
    if (index_bookPath != -1) {
      model.bookPath = cursor.getString(index_bookPath);
    }
    int index_bookSize = cursor.getColumnIndex("book_size");
    if (index_bookSize != -1) {
      model.bookSize = cursor.getLong(index_bookSize);
    }
    int index_bookFormat = cursor.getColumnIndex("book_format");
    if (index_bookFormat != -1) {
      model.bookFormat = cursor.getString(index_bookFormat);
    }
  }

  public ConditionQueryBuilder<Book> getPrimaryConditionClause(Book model) {
    // Only book_id goes into the key condition. Changing the key means updating this method, g()
    // and the PRIMARY KEY clause in i() together.
    ConditionQueryBuilder<Book> clause = new ConditionQueryBuilder<Book>(Book.class, Condition.b("book_id").a((Object) model.bookId));
    return clause;
  }

  @Override
  public ConditionQueryBuilder<Book> g() {
    // Uses the same column as getPrimaryConditionClause, but with the literal string "?" where a
    // key value would go.
    ConditionQueryBuilder<Book> clause = new ConditionQueryBuilder<Book>(Book.class, Condition.b("book_id").a((Object) "?"));
    return clause;
  }

  @Override
  public String i() {
    // book_id and series_id are NOT NULL ON CONFLICT FAIL, so rows missing either one are
    // rejected. The %1s placeholder after REFERENCES is filled from FlowManager.a(Series.class).
    // Both foreign-key actions are NO ACTION, so neither updating nor deleting a series cascades
    // to its books.
    return String.format("CREATE TABLE IF NOT EXISTS `Book`(`book_id` TEXT NOT NULL ON CONFLICT FAIL, `book_type` INTEGER, `book_name` TEXT, `book_kana` TEXT, `book_information` TEXT,  `series_id` TEXT NOT NULL ON CONFLICT FAIL, `book_number` INTEGER, `book_path` TEXT, `book_size` INTEGER, `book_format` TEXT, PRIMARY KEY(`book_id`), FOREIGN KEY(`series_id`) REFERENCES %1s (`series_id`) ON UPDATE NO ACTION ON DELETE NO ACTION );", FlowManager.a(Series.class));
  }

  public final Book newModel() {
    return new Book();
  }

  @Override
  public String c() {
    return "Book";
  }

  @Override
  protected final String j() {
    // Column names here are upper case while i() uses lower case. SQLite matches identifiers
    // regardless of case, so both name the same columns. The ten placeholders line up with bind
    // indexes 1 to 10 in bindToInsertStatement.
    return "INSERT INTO `Book` (`BOOK_ID`, `BOOK_TYPE`, `BOOK_NAME`, `BOOK_KANA`, `BOOK_INFORMATION`, `series_id`, `BOOK_NUMBER`, `BOOK_PATH`, `BOOK_SIZE`, `BOOK_FORMAT`) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
  }
}
