/*
 * Runs the DB facade under Robolectric, with each test on a fresh database. The tests cover
 * logging in users, storing permits as books, rights with encrypted keys, managing shelves, sorted
 * shelf queries, moving books between the normal and secret shelves, bookmarks, highlights, caches
 * and the schema upgrade. setUp subscribes a Recorder to AppBus, which collects user-change events
 * and deleted book ids into events, so a test can count user switches and see which books went.
 * Each test must call login first, and tearDown unregisters the recorder and closes DB so the next
 * test can open its own database.
 */
package jp.velvaro.mdviewer.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.language.Select;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.velvaro.mdcms.result.object.MDCMSPermit;
import jp.velvaro.mdviewer.R;
import jp.velvaro.mdviewer.app.AppBus;
import jp.velvaro.mdviewer.data.event.UserChangeEvent;
import jp.velvaro.mdviewer.data.model.Book;
import jp.velvaro.mdviewer.data.model.Bookmark;
import jp.velvaro.mdviewer.data.model.Cache;
import jp.velvaro.mdviewer.data.model.Highlight;
import jp.velvaro.mdviewer.data.model.Publisher;
import jp.velvaro.mdviewer.data.model.Right;
import jp.velvaro.mdviewer.data.model.Shelf;
import jp.velvaro.mdviewer.data.model.UserBook;
import jp.velvaro.mdviewer.library.BookDeleteEvent;
import jp.velvaro.mdviewer.main.AppCipher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DBTest {
    /**
     * The Robolectric application, used to initialise DB, resolve string resources and reach the
     * database files.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds UserChangeEvent objects and plain book-id strings side by side, in the order the bus
     * delivered them. Tests read it by position.
     */
    private final List<Object> events = new ArrayList<>();
    /**
     * Appended to each generated user id, so two logins within the same nanoTime value still get
     * different ids.
     */
    private int users;

    /**
     * An inner class so its handlers can append to the enclosing test's events list.
     */
    public class Recorder {
        @Subscribe
        public void on(UserChangeEvent event) {
            events.add(event);
        }

        @Subscribe
        public void on(BookDeleteEvent event) {
            // Only the id is kept, so tests compare entries directly with strings such as
            // "svc/p1".
            events.add(event.bookId);
        }
    }

    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() {
        AppBus.register(recorder);
    }

    @After
    public void tearDown() {
        AppBus.unregister(recorder);
        // DB's state outlives a test, so closing it here lets the next test's login open that
        // test's new database.
        DB.close();
    }

    /** DB keeps its user across tests (each test has a fresh database), so each login is a new id. */
    private String login() {
        // The id is "user", then the nanoTime value, then the counter. For example, the first call
        // in a test gives "user" followed by the time and a trailing 0.
        String user = "user" + System.nanoTime() + (users++);
        // Initialising for a new user posts one UserChangeEvent, which
        // switchUserCreatesTheUserAndItsShelvesOnce counts.
        DB.init(context, user);
        return user;
    }

    /**
     * The service is always "svc" and the publisher always "pub". Names and readings repeat the
     * ids, so tests can check stored names by id. The tests expect book ids of the form "svc/"
     * plus permitId. row sets the volume order within a title.
     */
    private static MDCMSPermit permit(String permitId, String titleId, String titleKana, String authorId, int row) {
        MDCMSPermit permit = new MDCMSPermit();
        permit.service_id = "svc";
        permit.permit_id = permitId;
        permit.permit_name = permitId;
        permit.title_id = titleId;
        permit.title_name = titleId;
        permit.title_read = titleKana;
        permit.author_id = authorId;
        permit.author_name = authorId;
        permit.author_read = authorId;
        permit.publisher_id = "pub";
        permit.row = row;
        return permit;
    }

    /**
     * Drains the cursor from its current position and closes it, so the caller must not use the
     * cursor afterwards. An empty cursor gives an empty list.
     */
    private static List<String> column(Cursor cursor, String column) {
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
        }
        cursor.close();
        return values;
    }

    /**
     * Parses the _id column of each row into a long and keeps the cursor's row order. Like column,
     * it closes the cursor.
     */
    private static long[] ids(Cursor cursor) {
        List<String> values = column(cursor, "_id");
        long[] ids = new long[values.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = Long.parseLong(values.get(i));
        }
        return ids;
    }

    private long normalShelf() {
        // Relies on login having created exactly one normal shelf, or on the first one in
        // getShelves order being the one wanted.
        return DB.getShelves(false).get(0).getShelfId();
    }

    private long secretShelf() {
        return DB.getShelves(true).get(0).getShelfId();
    }

    /** Books s1 (t1, 2 volumes, author "y") and s3 (t2, author "x"), added in the order p1, p2, p3. */
    private void addBooks() {
        DB.addPermit(permit("p1", "t1", "a", "y", 1));
        DB.addPermit(permit("p2", "t1", "a", "y", 2));
        DB.addPermit(permit("p3", "t2", "b", "x", 1));
    }

    @Test
    public void switchUserCreatesTheUserAndItsShelvesOnce() {
        String alice = login();
        // The single event comes from the login, and it carries the new user's id.
        assertEquals(1, events.size());
        assertEquals(alice, ((UserChangeEvent) events.get(0)).user.userId);
        assertEquals(context.getString(R.string.shelf), DB.getShelves(false).get(0).name);
        assertEquals(context.getString(R.string.secret_shelf), DB.getShelves(true).get(0).name);

        // Switching to the user already current posts nothing, so the count stays 1. Switching to
        // bob and back to alice posts two more, giving 3.
        DB.switchUser(alice);
        assertEquals(1, events.size());
        DB.switchUser("bob");
        DB.switchUser(alice);
        assertEquals(3, events.size());
        assertEquals(alice, DB.getCurrentUserId());
        // Coming back to alice must not create her default shelves a second time.
        assertEquals(1, DB.getShelves(false).size());
        assertEquals(1, DB.getShelves(true).size());
    }

    @Test
    public void addPermitStoresTheBookOnceAndAddRightEncryptsTheKey() {
        login();
        UserBook userBook = DB.addPermit(permit("p1", "t1", "a", "y", 1));
        // Adding the same permit again returns the same user book rather than a second row.
        assertEquals(userBook.getUserBookId(), DB.addPermit(permit("p1", "t1", "a", "y", 1)).getUserBookId());
        assertEquals(1, DB.getUserBooks().size());

        Book book = DB.findUserBook("svc/p1").getBook();
        assertEquals("t1", book.getSeries().seriesName);
        assertEquals("y", book.getSeries().author.b().authorName);
        assertNotNull(Select.a(Publisher.class, "pub"));
        // A newly added book is placed on the default normal shelf.
        assertEquals(Arrays.asList("svc/p1"), column(DB.queryShelfBooks(normalShelf(), DB.SortType.Default).e(), "book_id"));

        // Must run before addRight, which encrypts the key with AppCipher.
        AppCipher.init(context);
        byte[] key = "0123456789abcdef".getBytes();
        DB.addRight(key, "20991231", userBook);
        // Adding the same right twice still leaves the user book with one right.
        DB.addRight(key, "20991231", userBook);
        assertEquals(1, userBook.getRights().size());
        Right right = DB.findUserBook("svc/p1").getRight();
        assertArrayEquals(key, right.getKey());
        assertEquals("20991231", right.getExpiration());
        // Reads the raw key column directly, so the check sees the stored bytes rather than the
        // decrypted key that getKey returned above.
        Cursor stored = new Select("key").a(Right.class).a(Condition.b("user_book_id").a(userBook.getUserBookId())).e();
        // Compares against a fresh encryption of the key, so this relies on encryptBytes giving
        // the same output for the same input.
        assertEquals(Arrays.asList(new AppCipher().encryptBytes(key)), column(stored, "key"));
    }

    @Test
    public void shelvesAreAddedRenamedReorderedAndRemovedWithTheirBooks() {
        login();
        // Returns a new normal shelf; once saved, it sorts after the default shelf at index 1.
        Shelf manga = DB.getShelfByType(false);
        manga.name = "manga";
        manga.saveModel();
        List<Shelf> shelves = DB.getShelves(false);
        assertEquals("manga", shelves.get(1).name);

        // Moves the shelf at index 1 to index 0, so manga becomes the first normal shelf.
        DB.reorderShelf(shelves, 1, 0);
        assertEquals("manga", DB.getShelves(false).get(0).name);

        // The new book lands on manga because it is now the first normal shelf, which is why
        // manga's query below counts one book.
        DB.addPermit(permit("p1", "t1", "a", "y", 1));
        assertEquals(1, DB.queryShelfBooks(manga.getShelfId(), DB.SortType.Default).e().getCount());
        // Removing a shelf also deletes its books. The user book count drops to 0, and the book's
        // id is the last event recorded.
        DB.removeShelf(manga.getShelfId());
        assertEquals(1, DB.getShelves(false).size());
        assertEquals(0, DB.getUserBooks().size());
        assertEquals("svc/p1", events.get(events.size() - 1));
    }

    @Test
    public void shelfBooksAreQueriedBySortTypeAndSeries() {
        login();
        addBooks();
        long shelf = normalShelf();
        // Default lists newest first (p3, p2, p1). Title sorts by reading, "a" before "b", then by
        // row. Author sorts "x" before "y". Add gives the same result as Default for these three
        // books.
        assertEquals(Arrays.asList("svc/p3", "svc/p2", "svc/p1"), column(DB.queryShelfBooks(shelf, DB.SortType.Default).e(), "book_id"));
        assertEquals(Arrays.asList("svc/p1", "svc/p2", "svc/p3"), column(DB.queryShelfBooks(shelf, DB.SortType.Title).e(), "book_id"));
        assertEquals(Arrays.asList("svc/p3", "svc/p1", "svc/p2"), column(DB.queryShelfBooks(shelf, DB.SortType.Author).e(), "book_id"));
        assertEquals(Arrays.asList("svc/p3", "svc/p2", "svc/p1"), column(DB.queryShelfBooks(shelf, DB.SortType.Add).e(), "book_id"));

        // Returns one row per series. Default puts t2 first because it was added last, and Title
        // puts t1 ("a") first.
        assertEquals(Arrays.asList("t2", "t1"), column(DB.queryShelfSeries(shelf, DB.SortType.Default).e(), "series_id"));
        assertEquals(Arrays.asList("t1", "t2"), column(DB.queryShelfSeries(shelf, DB.SortType.Title).e(), "series_id"));
        // Under Title, the first series row, t1, carries book id svc/p2, not svc/p1.
        assertEquals(Arrays.asList("svc/p2"), column(DB.queryShelfSeries(shelf, DB.SortType.Title).e(), "book_id").subList(0, 1));
        // Within one series, books are listed by volume row: p1, then p2.
        assertEquals(Arrays.asList("svc/p1", "svc/p2"), column(DB.queryShelfBooksBySeries(shelf, "t1").e(), "book_id"));
    }

    @Test
    public void shelfBooksMoveToTheSecretShelfAndBack() {
        login();
        addBooks();
        // These are the shelf_book ids of series t2, which here contains only p3.
        long[] p3 = ids(DB.queryShelfBooksBySeries(normalShelf(), "t2").e());
        // Passing true moves the books to the secret shelf, so t2 leaves the normal shelf and
        // appears on the secret one.
        DB.addShelfBooksByType(p3, true);
        assertEquals(Arrays.asList("t1"), column(DB.queryShelfSeries(normalShelf(), DB.SortType.Default).e(), "series_id"));
        assertEquals(Arrays.asList("t2"), column(DB.queryShelfSeries(secretShelf(), DB.SortType.Default).e(), "series_id"));
        // Through this test, getAllBooks follows the secret shelf's contents: p3 alone, then all
        // three books, then none after the move back.
        assertEquals("svc/p3", DB.getAllBooks().get(0).bookId);

        // Takes series-row ids and moves every book of those series, which here empties the normal
        // shelf.
        DB.moveShelfSeriesByType(ids(DB.queryShelfSeries(normalShelf(), DB.SortType.Default).e()), true);
        assertEquals(0, DB.queryShelfBooks(normalShelf(), DB.SortType.Default).e().getCount());
        assertEquals(3, DB.getAllBooks().size());

        // Moves the series to an explicit shelf id instead of to a shelf chosen by type.
        DB.moveShelfSeries(ids(DB.queryShelfSeries(secretShelf(), DB.SortType.Title).e()), normalShelf());
        assertEquals(Arrays.asList("t1", "t2"), column(DB.queryShelfSeries(normalShelf(), DB.SortType.Title).e(), "series_id"));
        assertEquals(0, DB.getAllBooks().size());
    }

    @Test
    public void shelfBooksAreRemovedAndReordered() {
        login();
        addBooks();
        long shelf = normalShelf();
        Cursor books = DB.queryShelfBooks(shelf, DB.SortType.Default).e();
        // In Default order (p3, p2, p1), p1's row moves from position 2 to 0, giving p1, p3, p2.
        // The cursor stays open during the call and is closed afterwards.
        DB.reorderItem(books, ids(DB.queryShelfBooksBySeries(shelf, "t1").e())[0], 2, 0, false);
        books.close();
        assertEquals(Arrays.asList("svc/p1", "svc/p3", "svc/p2"), column(DB.queryShelfBooks(shelf, DB.SortType.Default).e(), "book_id"));

        DB.removeShelfBooks(ids(DB.queryShelfBooksBySeries(shelf, "t1").e()));
        assertEquals(Arrays.asList("t2"), column(DB.queryShelfSeries(shelf, DB.SortType.Default).e(), "series_id"));
        // Entry 0 is the login's UserChangeEvent, followed by the deletion ids for p1 and p2.
        assertEquals(Arrays.asList("svc/p1", "svc/p2"), events.subList(1, 3));

        // Re-adding p1 recreates series t1. It is then the first series under Title, so removing
        // that series leaves only p3.
        DB.addPermit(permit("p1", "t1", "a", "y", 1));
        DB.removeShelfSeries(new long[]{ids(DB.queryShelfSeries(shelf, DB.SortType.Title).e())[0]});
        assertEquals(Arrays.asList("svc/p3"), column(DB.queryShelfBooks(shelf, DB.SortType.Default).e(), "book_id"));

        DB.removeUserBook(DB.findUserBook("svc/p3"));
        assertEquals(0, DB.getUserBooks().size());
        // Removing the last user book of a book also removes the Book row itself.
        assertNull(Select.a(Book.class, "svc/p3"));
    }

    @Test
    public void bookmarksHighlightsAndCachesAreSavedListedAndDeleted() {
        login();
        UserBook userBook = DB.addPermit(permit("p1", "t1", "a", "y", 1));
        // Bookmark, Highlight and Cache are each built with the user book's id, which links them
        // to that book.
        Bookmark bookmark = new Bookmark(userBook.getUserBookId());
        bookmark.pageIndex = 3L;
        bookmark.saveModel();
        // Taken before the highlight is saved, so a creation time stamped at save must be at least
        // this value.
        long before = System.currentTimeMillis();
        Highlight highlight = new Highlight(userBook.getUserBookId());
        highlight.highlightId = "h1";
        highlight.text = "text";
        highlight.saveModel();
        Cache cache = new Cache(userBook.getUserBookId());
        cache.data = "data";
        cache.saveModel();

        UserBook loaded = DB.findUserBook("svc/p1");
        assertEquals(Long.valueOf(3), loaded.getBookmarks().get(0).pageIndex);
        assertEquals("text", loaded.getHighlights().get(0).text);
        assertTrue(loaded.getHighlights().get(0).createdDate.getTime() >= before);
        assertEquals("data", loaded.getCache().data);

        loaded.getBookmarks().get(0).c();
        // The loaded user book's lists show later table changes, not a snapshot, as this check and
        // the following ones rely on.
        assertEquals(0, loaded.getBookmarks().size());
        // a text book's bookmark has a page id and no page index
        Bookmark textBookmark = new Bookmark(userBook.getUserBookId());
        textBookmark.pageId = "chapter1.xhtml";
        textBookmark.saveModel();
        assertNull(loaded.getBookmarks().get(0).pageIndex);
        // Removing the user book also clears its highlights and its cache.
        DB.removeUserBook(loaded);
        assertEquals(0, loaded.getHighlights().size());
        assertNull(loaded.getCache());
    }

    @Test
    public void upgradeToVersion3NamesTheShelves() {
        // The Application has opened the current database already: start from a version-2 one.
        DB.close();
        // Deletes the current file so a version-2 schema can be built by hand in its place.
        context.deleteDatabase(AppDatabase.NAME + ".db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(AppDatabase.NAME + ".db"), null);
        old.execSQL("CREATE TABLE User(user_id TEXT PRIMARY KEY)");
        // Only the User and Shelf tables are created, with no columns beyond those listed.
        old.execSQL("CREATE TABLE Shelf(shelf_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, shelf_name TEXT,"
                + " shelf_position REAL, shelf_type INTEGER, created_date INTEGER)");
        String user = "old" + System.nanoTime();
        ContentValues values = new ContentValues();
        values.put("user_id", user);
        old.insert("User", null, values);
        // The ContentValues object is reused, so the shelf row also gets the user_id put above and
        // belongs to that user.
        values.put("shelf_name", "old name");
        values.put("shelf_position", 1.0);
        values.put("shelf_type", 1);
        old.insert("Shelf", null, values);
        // Stamping version 2 makes DB.init run the upgrade when it opens the file.
        old.setVersion(2);
        old.close();

        DB.init(context, user);
        // The upgraded secret shelf (type 1) has lost its "old name" in favour of the localised
        // secret-shelf string.
        assertEquals(context.getString(R.string.secret_shelf), DB.getShelves(true).get(0).name);
    }
}
