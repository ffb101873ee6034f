/*
 * Static facade over the DBFlow tables of the viewer's library. It keeps the current user and the
 * two shelf names as shared state. init must run first: it reads the names and then calls
 * switchUser, and most methods use currentUser. The queryShelf methods build Select chains joining
 * ShelfBook, or ShelfSeries, through UserBook and Book to Series and Author, and return the built
 * Where. Most methods that change rows call the removeOrphan helpers as needed and end by posting
 * a DataChangeEvent on AppBus.
 */
package jp.velvaro.mdviewer.data;

import android.content.Context;
import android.database.Cursor;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.Update;
import com.raizlabs.android.dbflow.sql.language.Where;

import java.util.ArrayList;
import java.util.List;

import jp.velvaro.mdcms.result.object.MDCMSPermit;
import jp.velvaro.mdviewer.R;
import jp.velvaro.mdviewer.app.AppBus;
import jp.velvaro.mdviewer.data.event.DataChangeEvent;
import jp.velvaro.mdviewer.data.event.UserChangeEvent;
import jp.velvaro.mdviewer.data.model.Author;
import jp.velvaro.mdviewer.data.model.Book;
import jp.velvaro.mdviewer.data.model.Publisher;
import jp.velvaro.mdviewer.data.model.Right;
import jp.velvaro.mdviewer.data.model.Series;
import jp.velvaro.mdviewer.data.model.Shelf;
import jp.velvaro.mdviewer.data.model.ShelfBook;
import jp.velvaro.mdviewer.data.model.ShelfSeries;
import jp.velvaro.mdviewer.data.model.User;
import jp.velvaro.mdviewer.data.model.UserBook;
import jp.velvaro.mdviewer.library.BookDeleteEvent;

public class DB {
    /**
     * Name for the type-0 shelf, read from resources in init; null until then.
     */
    private static String shelfName;
    /**
     * Name for the type-1 shelf, read from resources in init; null until then.
     */
    private static String secretShelfName;
    /**
     * User that every per-user query runs against. Only switchUser sets it, so it is null before
     * init.
     */
    private static User currentUser;

    public static String getShelfName() {
        return shelfName;
    }

    public static String getSecretShelfName() {
        return secretShelfName;
    }

    /**
     * The shelf names are read before switchUser because it may create the type-0 and type-1
     * shelves with them; calling switchUser first would give those shelves null names.
     */
    public static void init(Context context, String userId) {
        shelfName = context.getString(R.string.shelf);
        secretShelfName = context.getString(R.string.secret_shelf);
        FlowManager.a(context);
        switchUser(userId);
    }

    public static void close() {
        FlowManager.c();
    }

    /**
     * Resolves userId to a User, creating the row if none exists, and makes sure the user has a
     * type-0 and a type-1 shelf before posting UserChangeEvent. The event's firstload is true only
     * when the user row was just created and no "authorized" account was found to take rows from;
     * a new guest therefore also reports true.
     */
    public static User switchUser(String userId) {
        boolean initialload = false;
        boolean firstload = false;

        // A null id means the guest account and sets initialload, which skips the hand-over from
        // the "authorized" account below.
        if (userId == null) {
            userId = "guest";
            initialload = true;
        }

        // Asking for the user who is already current returns at once, with no shelf check and no
        // UserChangeEvent; for example, switchUser("guest") twice posts only once.
        if (currentUser != null && currentUser.userId.equals(userId))
            return currentUser;

        currentUser = User.findById(userId);

        if (currentUser == null) {
            firstload = true;
            currentUser = User.create(userId);

            if (!initialload) {
                // 初回ログイン時は仮アカウントから抽出する
                User authorizedUser = User.findById("authorized");

                // Both Updates pair user_id with the new user's id and with the "authorized" id,
                // first for UserBook and then for Shelf. After them authorizedUser.c() is called
                // and firstload is cleared.
                if (authorizedUser != null) {
                    new Update().a(UserBook.class)
                            .b(Condition.b("user_id").b((Object) currentUser.userId))
                            .b(Condition.b("user_id").a((Object) authorizedUser.userId))
                            .e();
                    new Update().a(Shelf.class)
                            .b(Condition.b("user_id").b((Object) currentUser.userId))
                            .b(Condition.b("user_id").a((Object) authorizedUser.userId))
                            .e();
                    authorizedUser.c();
                    firstload = false;
                }
            }
        }

        // Each shelf type is checked on its own, so a user who has only one of the two still gets
        // the other, with the name read in init.
        if (currentUser.getShelves(0).size() == 0) {
            List<Shelf> shelf = new ArrayList<>();
            shelf.add(Shelf.create(currentUser, shelfName, 0));
        }

        if (currentUser.getShelves(1).size() == 0) {
            List<Shelf> shelf = new ArrayList<>();
            shelf.add(Shelf.create(currentUser, secretShelfName, 1));
        }

        AppBus.post(new UserChangeEvent(currentUser, firstload));

        return currentUser;
    }

    /**
     * Throws NullPointerException if neither init nor switchUser has set currentUser yet.
     */
    public static String getCurrentUserId() {
        return currentUser.userId;
    }

    private static Shelf getDefaultShelf() {
        return currentUser.getShelf(0);
    }

    private static Shelf getSecretShelf() {
        return currentUser.getShelf(1);
    }

    /**
     * true maps to shelf type 1 and false to type 0, the same types switchUser creates.
     */
    public static List<Shelf> getShelves(boolean secret) {
        return currentUser.getShelves(secret ? 1 : 0);
    }

    public static Series findSeries(String seriesId) {
        return Series.query(seriesId);
    }

    /**
     * Joins ShelfSeries to ShelfBook on shelf_id, then UserBook, Book on both book_id and
     * series_id, Series and Author. shelf_series_id is aliased as _id, the column name Android's
     * CursorAdapter needs. The MAX column uses created_date when sorting by Add and book_number
     * otherwise, and the QueryBuilder on series_id goes with it.
     */
    public static Where<ShelfSeries> queryShelfSeries(long shelfId, SortType sortType) {
        Where<ShelfSeries> where = new Select("", "*", "shelf_series_id AS _id")
                .a("MAX", (sortType == SortType.Add ? "created_date" : "book_number"))
                .a(ShelfSeries.class)
                .a(ShelfBook.class).a(new String[]{"shelf_id"})
                .a(UserBook.class).a(new String[]{"user_book_id"})
                .a(Book.class).a("book_id", "series_id")
                .a(Series.class).a(new String[]{"series_id"})
                .a(Author.class).a(new String[]{"author_id"})
                .a(Condition.b("shelf_id").a(shelfId))
                .a(new QueryBuilder("series_id"));

        // Default orders by series_position, the column reorderItem writes for series. Add orders
        // by created_date, with user_book_id as the second key. Title and Author put the kana
        // reading before the plain name.
        switch (sortType) {
            case Title:
                return where.a(true, new String[]{"series_kana", "series_name"});
            case Author:
                return where.a(true, new String[]{"author_kana", "author_name", "series_kana", "series_name"});
            case Add:
                return where.a(false, new String[]{"created_date"}).a(false, new String[]{"user_book_id"});
            default:
                return where.a(false, new String[]{"series_position"});
        }
    }

    /**
     * Same join chain as queryShelfSeries without the ShelfSeries table, with shelf_book_id as
     * _id. Under Title and Author the keys end in book_number, so volumes of one series keep their
     * number order.
     */
    public static Where<ShelfBook> queryShelfBooks(long shelfId, SortType sortType) {
        Where<ShelfBook> where = new Select("*", "shelf_book_id AS _id")
                .a(ShelfBook.class)
                .a(UserBook.class).a(new String[]{"user_book_id"})
                .a(Book.class).a(new String[]{"book_id"})
                .a(Series.class).a(new String[]{"series_id"})
                .a(Author.class).a(new String[]{"author_id"})
                .a(Condition.b("shelf_id").a(shelfId));

        switch (sortType) {
            case Title:
                return where.a(true, new String[]{"series_kana", "series_name", "book_number"});
            case Author:
                return where.a(true, new String[]{"author_kana", "author_name", "series_kana", "series_name", "book_number"});
            case Add:
                return where.a(false, new String[]{"created_date"}).a(false, new String[]{"user_book_id"});
            default:
                return where.a(false, new String[]{"book_position"});
        }
    }

    /**
     * Narrows the queryShelfBooks join chain to one series on one shelf. book_number is passed
     * directly instead of going through a SortType.
     */
    public static Where<ShelfBook> queryShelfBooksBySeries(long shelfId, String seriesId) {
        return new Select("*", "shelf_book_id AS _id")
                .a(ShelfBook.class)
                .a(UserBook.class).a(new String[]{"user_book_id"})
                .a(Book.class).a(new String[]{"book_id"})
                .a(Series.class).a(new String[]{"series_id"})
                .a(Author.class).a(new String[]{"author_id"})
                .a(Condition.b("shelf_id").a(shelfId))
                .a(Condition.b("series_id").a((Object) seriesId))
                .a("book_number");
    }

    public static List<UserBook> getUserBooks() {
        return UserBook.findByUser(currentUser);
    }

    /**
     * Returns the current user's Books that are on a shelf with shelf_type 1, the type used for
     * the secret shelf. The alias UB lets the user_id condition name UserBook's column without
     * ambiguity.
     */
    public static List<Book> getAllBooks() {
        return new Select()
                .a(Book.class)
                .a(UserBook.class).a("UB").a(new String[]{"book_id"})
                .a(ShelfBook.class).a(new String[]{"user_book_id"})
                .a(Shelf.class).a(new String[]{"shelf_id"})
                .a(Condition.b("UB.user_id").a((Object) getCurrentUserId()))
                .a(Condition.b("shelf_type").a(1))
                .a();
    }

    /**
     * permitId is the "service/permit" id that addPermit builds.
     */
    public static UserBook findUserBook(String permitId) {
        return UserBook.findByUserAndBook(currentUser, permitId);
    }

    /**
     * Passes a null name to Shelf.create, whereas switchUser supplies the resource names.
     */
    public static Shelf getShelfByType(boolean isSecret) {
        return Shelf.create(currentUser, null, isSecret ? 1 : 0);
    }

    /**
     * Turns a permit into Publisher, Author, Series, Book and UserBook rows for the current user,
     * then puts the book and its series on the type-0 shelf. The book id joins the service and
     * permit ids with a slash: service_id "s1" and permit_id "42" give "s1/42". If the current
     * user already has that book, the existing UserBook is returned and no DataChangeEvent is
     * posted.
     */
    public static UserBook addPermit(MDCMSPermit permit) {
        String permitId = permit.service_id + "/" + permit.permit_id;

        UserBook userBook = findUserBook(permitId);
        if (userBook != null)
            return userBook;

        Publisher publisher = Publisher.create(permit.publisher_id, permit.publisher_name, permit.publisher_read);
        Author author = Author.create(permit.author_id, permit.author_name, permit.author_read);
        Series series = Series.create(permit.title_id, permit.title_name, permit.title_read, permit.title_info, permit.magazine_name, publisher, author);
        Book book = Book.create(permitId, permit.permit_name, permit.permit_read, permit.permit_info, series, permit.row);

        // New permits always go to the type-0 shelf, never the secret one.
        Shelf shelf = getDefaultShelf();
        userBook = UserBook.create(currentUser, book);

        ShelfSeries.create(shelf, series);
        ShelfBook.create(shelf, userBook);

        notifyDataChanged();
        return userBook;
    }

    /**
     * Every Right the user book already has goes through c() before Right.create builds the new
     * one from the key and the expiration string.
     */
    public static Right addRight(byte[] rightsKey, String rightsExpiration, UserBook userBook) {
        for (Right right : userBook.getRights()) {
            right.c();
        }

        Right right = Right.create(rightsKey, rightsExpiration, userBook);

        notifyDataChanged();
        return right;
    }

    /**
     * The UserBook Delete is driven by a subselect of user_book_id taken from this shelf's
     * ShelfBook rows; the Shelf row's own Delete follows. Neither statement touches the Book
     * table, which is why removeOrphanBooks runs afterwards.
     */
    public static void removeShelf(long shelfId) {
        new Delete().a(UserBook.class).a(Condition.b("user_book_id").e(
                new Select("user_book_id")
                        .a(ShelfBook.class)
                        .a(Condition.b("shelf_id").a(shelfId))
                        .d())).c();
        Delete.a(Shelf.class, Condition.b("shelf_id").a(shelfId));

        removeOrphanBooks();
        notifyDataChanged();
    }

    /**
     * Book rows are shared and are not part of the UserBook, hence the removeOrphanBooks pass
     * afterwards.
     */
    public static void removeUserBook(UserBook userBook) {
        userBook.c();

        removeOrphanBooks();
        notifyDataChanged();
    }

    /**
     * The UserBook Delete takes its user_book_id values from the given ShelfBook ids.
     * removeOrphanShelfSeries then runs before removeOrphanBooks.
     */
    public static void removeShelfBooks(long[] shelfBookIds) {
        new Delete().a(UserBook.class)
                .a(Condition.b("user_book_id").e(
                        new Select("user_book_id")
                                .a(ShelfBook.class)
                                .a(Condition.b("shelf_book_id").a(shelfBookIds))
                                .d()))
                .c();

        removeOrphanShelfSeries();
        removeOrphanBooks();
        notifyDataChanged();
    }

    /**
     * The subselect starts from the chosen ShelfSeries and joins Book on both book_id and
     * series_id. Only that series' UserBooks on that ShelfSeries' own shelf are hit, not copies of
     * the series on other shelves. The ShelfSeries rows themselves are removed by id afterwards.
     */
    public static void removeShelfSeries(long[] shelfSeriesIds) {
        Delete.a(UserBook.class
                , Condition.b("user_book_id").e(
                    new Select("user_book_id")
                            .a(ShelfSeries.class)
                            .a(ShelfBook.class).a(new String[]{"shelf_id"})
                            .a(UserBook.class).a(new String[]{"user_book_id"})
                            .a(Book.class).a("book_id", "series_id")
                            .a(Condition.b("shelf_series_id").a(shelfSeriesIds))
                            .d()
        ));

        Delete.a(ShelfSeries.class, Condition.b("shelf_series_id").a(shelfSeriesIds));
        removeOrphanBooks();
        notifyDataChanged();
    }

    /**
     * The ShelfBook Update uses the same ShelfSeries-to-Book join as removeShelfSeries to pick
     * shelf_book_id. Every book of each chosen series on its shelf is therefore paired with
     * targetShelfId.
     */
    public static void moveShelfSeries(long[] shelfSeriesIds, long targetShelfId) {
        new Update().a(ShelfBook.class)
                .b(Condition.b("shelf_id").a(targetShelfId))
                .b(Condition.b("shelf_book_id").e(
                        new Select("shelf_book_id")
                                .a(ShelfSeries.class)
                                .a(ShelfBook.class).a(new String[]{"shelf_id"})
                                .a(UserBook.class).a(new String[]{"user_book_id"})
                                .a(Book.class).a("book_id", "series_id")
                                .a(Condition.b("shelf_series_id").a(shelfSeriesIds))
                                .d()))
                .c();

        // The source ShelfSeries rows are read by id before removeOrphanShelfSeries runs. Each
        // one's series gets a ShelfSeries on the target shelf.
        List<ShelfSeries> shelfSeries = new Select().a(ShelfSeries.class)
                .a(Condition.b("shelf_series_id").a(shelfSeriesIds))
                .a();
        for (ShelfSeries ss : shelfSeries) {
            ShelfSeries.create(targetShelfId, ss.getSeriesId());
        }

        removeOrphanShelfSeries();
        notifyDataChanged();
    }

    /**
     * true picks the type-1 shelf and false the type-0 shelf; both lookups rely on switchUser
     * having created them.
     */
    public static void moveShelfSeriesByType(long[] shelfSeriesIds, boolean isSecret) {
        Shelf shelf = isSecret ? getSecretShelf() : getDefaultShelf();
        moveShelfSeries(shelfSeriesIds, shelf.getShelfId());
    }

    /**
     * Pairs the given ShelfBooks with targetShelfId, then collects the series_id of those books
     * through Book, UserBook and ShelfBook. This gives the target shelf one ShelfSeries per series
     * found. removeOrphanShelfSeries runs last, after the target entries exist.
     */
    public static void addShelfBooks(long[] shelfBookIds, long targetShelfId) {
        new Update().a(ShelfBook.class)
                .b(Condition.b("shelf_id").a(targetShelfId))
                .b(Condition.b("shelf_book_id").a(shelfBookIds))
                .c();

        List<Series> series = new Select("series_id")
                .a(Series.class)
                .a(Book.class).a(new String[]{"series_id"})
                .a(UserBook.class).a(new String[]{"book_id"})
                .a(ShelfBook.class).a(new String[]{"user_book_id"})
                .a(Condition.b("shelf_book_id").a(shelfBookIds))
                .a(new QueryBuilder("series_id"))
                .a();
        for (Series s : series) {
            ShelfSeries.create(targetShelfId, s.seriesId);
        }

        removeOrphanShelfSeries();
        notifyDataChanged();
    }

    /**
     * Chooses the shelf the same way moveShelfSeriesByType does.
     */
    public static void addShelfBooksByType(long[] shelfBookIds, boolean isSecret) {
        Shelf shelf = isSecret ? getSecretShelf() : getDefaultShelf();
        addShelfBooks(shelfBookIds, shelf.getShelfId());
    }

    /**
     * Selects each Book B using a correlated UserBook subquery that matches UB.book_id to
     * B.book_id. Each selected book has a BookDeleteEvent with its bookId posted before c() is
     * called on it.
     */
    private static void removeOrphanBooks() {
        List<Book> books = new Select()
                .a(Book.class).a("B")
                .a(Condition.f(
                        new Select().a(UserBook.class)
                                .a("UB")
                                .a(Condition.a("UB.book_id").a((Object) "B.book_id"))
                                .d()))
                .a();

        for (Book book : books) {
            AppBus.post(new BookDeleteEvent(book.bookId));
            book.c();
        }
    }

    private static void removeOrphanShelfSeries() {
        // The table name qualifies shelf_id and series_id, which ties the ShelfBook/UserBook/Book
        // subquery to each outer ShelfSeries row: books on the same shelf in the same series.
        String tableName = FlowManager.a(ShelfSeries.class);

        new Delete().a(ShelfSeries.class)
                .a(Condition.f(
                        new Select().a(ShelfBook.class).a("SB")
                                .a(UserBook.class).a(new String[]{"user_book_id"})
                                .a(Book.class).a("B").a(new String[]{"book_id"})
                                .a(Condition.a("SB.shelf_id").a((Object) (tableName + ".shelf_id")))
                                .a(Condition.a("B.series_id").a((Object) (tableName + ".series_id")))
                                .d()
                ))
                .c();
    }

    /**
     * Gives the dragged shelf a position halfway between its new neighbours; positions rise along
     * the list. shelves must still be in the order before the move, because the dragged shelf is
     * read at fromPosition. Example with positions 1, 2, 3, 4: moving index 0 to 2 averages the
     * shelves at 2 and 3 and gives 3.5; moving 3 to 0 averages 0 and 1 and gives 0.5; moving 0 to
     * 3 has no next, so next becomes 4 + 2 and the result is 5.
     */
    public static void reorderShelf(List<Shelf> shelves, int fromPosition, int toPosition) {
        double prev;
        double next;

        // Moving down, the new neighbours are at toPosition and toPosition+1, because the dragged
        // item still sits in its old slot above them. Moving up, they are at toPosition-1 and
        // toPosition.
        if (fromPosition < toPosition) {
            next = toPosition + 1;
            prev = toPosition;
        } else {
            next = toPosition;
            prev = toPosition - 1;
        }

        // At the top the lower bound is 0. Past the end the upper bound is prev + 2, which places
        // the shelf one unit after the last.
        if (prev < 0)
            prev = 0;
        else
            prev = shelves.get((int) prev).position;

        if (next < shelves.size())
            next = shelves.get((int) next).position;
        else
            next = prev + 2;

        Shelf shelf = shelves.get(fromPosition);
        shelf.position = (prev + next) / 2;
        shelf.b();

        notifyDataChanged();
    }

    /**
     * Uses the midpoint scheme of reorderShelf over a Cursor of series or shelf books, but here
     * positions fall along the rows. With positions 4, 3, 2, 1: moving 0 to 2 gives (2 + 1) / 2 =
     * 1.5; moving 3 to 0 has no prev, so prev becomes 4 + 2 and the result is 5; moving 0 to 3 has
     * no next, so next is 0 and the result is 0.5. The caller's cursor is left on whichever row
     * was read last.
     */
    public static void reorderItem(Cursor c, long itemId, int fromPosition, int toPosition, boolean isSeries) {
        double prev;
        double next;
        double position;
        Class<?> targetTable = isSeries ? ShelfSeries.class : ShelfBook.class;
        String targetId = isSeries ? "shelf_series_id" : "shelf_book_id";
        String targetColumn = isSeries ? "series_position" : "book_position";
        int positionIndex = c.getColumnIndex(targetColumn);

        if (fromPosition < toPosition) {
            next = toPosition + 1;
            prev = toPosition;
        } else {
            next = toPosition;
            prev = toPosition - 1;
        }

        // next is resolved first because the no-prev case depends on it: prev = next + 2 places
        // the item one unit before the first row.
        if (next < c.getCount()) {
            c.moveToPosition((int) next);
            next = c.getDouble(positionIndex);
        } else {
            next = 0;
        }

        if (prev >= 0) {
            c.moveToPosition((int) prev);
            prev = c.getDouble(positionIndex);
        } else {
            prev = next + 2;
        }

        position = (prev + next) / 2;
        // The Update pairs targetColumn with the new position and targetId with itemId. The
        // dragged row's id comes from the caller, not from the cursor.
        new Update().a(targetTable).b(Condition.b(targetColumn).a(position)).b(Condition.b(targetId).a(itemId)).c();

        notifyDataChanged();
    }

    /**
     * Posts through the same EventBus that AppBus.post uses, so AppBus subscribers receive it.
     */
    private static void notifyDataChanged() {
        AppBus.getBus().post(new DataChangeEvent());
    }

    public static boolean isReady() {
        return true;
    }

    /**
     * Default sorts by the stored position columns that the reorder methods write; Add sorts by
     * created_date.
     */
    public enum SortType {
        Default,
        Title,
        Author,
        Add
    }
}
