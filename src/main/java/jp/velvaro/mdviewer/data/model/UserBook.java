/*
 * Links one user to one book in the UserBook table, holding the autoincrement userBookId,
 * ForeignKeyContainer references keyed by user_id and book_id, and the creation date. create fills
 * both references before calling b on the new object. The overridden a(boolean) first looks up a
 * row with the same user_id and book_id. Static finders select by id, by user, or by user and book
 * id, while instance queries fetch bookmarks, highlights, rights and cache rows by userBookId, so
 * they expect that id to be set.
 */
package jp.velvaro.mdviewer.data.model;

import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.structure.container.ForeignKeyContainer;

import java.util.Date;
import java.util.List;

public class UserBook extends BaseModel {

    /**
     * Package-private so the adapter and container can read and assign it directly; 0 means no id
     * yet.
     */
    long userBookId;

    ForeignKeyContainer<User> user;

    ForeignKeyContainer<Book> book;

    public Date createdDate;

    // Reuses the existing row for the same user and book instead of inserting a duplicate.
    @Override
    public void a(boolean async) {
        // The lookup calls getUserId and getBookId, so both containers must be non-null. On a
        // match only the id is copied: createdDate is left unchanged and super.a is not called.
        // For example, an existing row 7 makes userBookId 7.
        UserBook userBook = (UserBook) new Select().a(UserBook.class).a(Condition.b("user_id").a((Object) getUserId())).a(Condition.b("book_id").a((Object) getBookId())).b();
        if (userBook != null) {
            this.userBookId = userBook.userBookId;
        } else {
            // The date is set before super.a so the binders see a value instead of binding NULL.
            this.createdDate = new Date();
            super.a(async);
        }
    }

    public long getUserBookId() {
        return userBookId;
    }

    public String getUserId() {
        // Throws NullPointerException when user was never set, as on a new UserBook() before
        // create fills it.
        return (String) user.a("user_id");
    }

    public Book getBook() {
        return book.b();
    }

    public String getBookId() {
        return (String) book.a("book_id");
    }

    public static UserBook create(final User user, final Book book) {
        UserBook userBook = new UserBook();
        userBook.user = new ForeignKeyContainer<User>(User.class);
        userBook.user.a("user_id", user.userId);
        userBook.book = new ForeignKeyContainer<Book>(Book.class);
        userBook.book.a("book_id", book.bookId);
        userBook.b();
        return userBook;
    }

    public static UserBook findById(final long id) {
        return Select.a(UserBook.class, Long.valueOf(id));
    }

    public static UserBook findByUserAndBook(final User user, final String bookId) {
        // Filters on the same two columns as the lookup in a(boolean), but takes a bare book id
        // instead of a Book.
        return (UserBook) new Select().a(UserBook.class).a(Condition.b("user_id").a((Object) user.userId)).a(Condition.b("book_id").a((Object) bookId)).b();
    }

    // Finds the entry for the following volume of this book's series.
    public UserBook getNextVolume() {
        // Joins Book on book_id and Series on series_id, then matches this book's series and the
        // next book_number; for bookNumber 3 it looks for 4. getBook and getSeries must both
        // return non-null.
        return (UserBook) new Select().a(UserBook.class).a(Book.class).a(new String[]{"book_id"}).a(Series.class).a(new String[]{"series_id"}).a(Condition.b("series_id").a((Object) getBook().getSeries().seriesId)).a(Condition.b("book_number").a(Integer.valueOf(getBook().bookNumber + 1))).b();
    }

    public static List<UserBook> findByUser(final User user) {
        return new Select().a(UserBook.class).a(Condition.b("user_id").a((Object) user.userId)).a();
    }

    public List<Bookmark> getBookmarks() {
        // Child rows are matched on userBookId, so on an unsaved object the query uses 0.
        return Select.a(Bookmark.class, new Condition[]{Condition.b("user_book_id").a(Long.valueOf(userBookId))});
    }

    public List<Highlight> getHighlights() {
        return Select.a(Highlight.class, new Condition[]{Condition.b("user_book_id").a(Long.valueOf(userBookId))});
    }

    public Right getRight() {
        // Unlike getRights, this adds an a(false, {"id"}) call and takes a single row with b.
        return (Right) new Select().a(Right.class).a(Condition.b("user_book_id").a(Long.valueOf(userBookId))).a(false, new String[]{"id"}).b();
    }

    public List<Right> getRights() {
        return new Select().a(Right.class).a(Condition.b("user_book_id").a(Long.valueOf(userBookId))).a();
    }

    public Cache getCache() {
        return (Cache) new Select().a(Cache.class).a(Condition.b("user_book_id").a(Long.valueOf(userBookId))).b();
    }
}
