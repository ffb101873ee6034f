/*
 * Drives LibraryActivity under Robolectric inside the app's Application, against a local
 * StoreServer from TestStore. The tests cover shelf paging and layout, pull-to-refresh sync,
 * sorting and series grouping, download-then-open, selection actions, the shelf editor, the
 * passcode, purchase history and the store link. Each test seeds books through DB with addBook,
 * then calls start to build the activity, and idles the main looper after UI actions so posted
 * work runs. Helpers read private fields by reflection and lay lists out at 480x800, so that view
 * holders exist to click. setUp gives every test a new server, a cleared profile and a new DB
 * user, and tearDown tears all of these down again.
 */
package jp.velvaro.mdviewer.library;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;

import jp.velvaro.mdcms.MDCMSClient;
import jp.velvaro.mdcms.MDCMSProfile;
import jp.velvaro.mdcms.MDCMSStoreConfig;
import jp.velvaro.mdcms.TestStore;
import jp.velvaro.mdcms.result.object.MDCMSPermit;
import jp.velvaro.mdviewer.R;
import jp.velvaro.mdviewer.data.DB;
import jp.velvaro.mdviewer.data.model.Shelf;
import jp.velvaro.mdviewer.main.AppFile;
import jp.velvaro.mdviewer.main.AppProfile;
import jp.velvaro.mdviewer.main.MDViewerApplication;
import storeserver.StoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library's jobs, through LibraryActivity started as MainActivity starts it, in the app's
 * Application, against the store server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MDViewerApplication.class)
public class LibraryActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StoreServer server;
    /**
     * Set by start, and null if a test never started the activity, which tearDown checks for.
     */
    private ActivityController<LibraryActivity> controller;
    private LibraryActivity activity;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server, which is stopped in tearDown.
        server = TestStore.start();
        // DB and the profile outlive a test, each test has a fresh database: a new user gets its shelves.
        MDCMSProfile.getInstance(app).clear();
        // The id is made unique with nanoTime, so every test gets a user with only its default
        // shelves.
        DB.switchUser("user-" + System.nanoTime());
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Its subscriptions on the app-wide bus must not outlive the test.
            controller.pause().stop().destroy();
        }
        server.stop();
        DB.close();
        // The app's storage outlives the test: the store's books downloaded here must not count as on the device later.
        FileUtils.deleteQuietly(AppFile.getBookFile("mdstore/omf0001").getParentFile());
    }

    @Test
    public void shelvesShowBooksAsGridOrListAndSwipingSwitchesShelf() {
        // Two volumes of one series, plus a second shelf, give a pager with two pages.
        addBook("Alpha", "a", 1);
        addBook("Alpha", "a", 2);
        Shelf second = addShelf("Second");
        start();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, list().getAdapter().getItemCount());
        assertTrue(list().getLayoutManager() instanceof ShelfLayoutManager);
        // The columns are as wide as a cover: covers side by side don't overlap.
        assertTrue(list().getChildAt(1).getLeft() >= list().getChildAt(0).getRight());

        // The list-layout menu item swaps the grid manager for a plain linear one.
        shadowOf(activity).clickMenuItem(R.id.library_list_layout);
        assertFalse(list().getLayoutManager() instanceof ShelfLayoutManager);
        assertTrue(list().getLayoutManager() instanceof LinearLayoutManager);

        // After the page changes, both LibraryData's current shelf and the activity title follow
        // the second shelf, which is empty.
        pager.setCurrentItem(1);
        idle();
        assertEquals(second.getShelfId(), LibraryData.getInstance(app).getCurrentShelfId());
        assertEquals("Second", activity.getTitle());
        assertEquals(0, list().getAdapter().getItemCount());

        // The shelf before it is removed, then the screen is recreated (a rotation): one page, once.
        DB.removeShelf(DB.getShelves(false).get(0).getShelfId());
        idle();
        // After recreation the old activity is gone, so the reference must be read again from the
        // controller.
        controller.recreate();
        activity = controller.get();
        idle();
        // This counts the pager's child views, not the adapter's pages, so a page attached twice
        // would show up as 2.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getChildCount());
    }

    @Test
    public void swipeRefreshSyncsTheDownloadListAndStopsTheSpinner() throws Exception {
        String account = login();
        // Registers a purchase on the server for the logged-in account, so a sync should bring one
        // book onto the shelf.
        server.addPurchase(account, "mdstore", "omf0002");
        start();
        SwipeRefreshLayout refresh = page().getView().findViewById(R.id.refresh);
        // The listener is called directly instead of through a swipe gesture, so the spinner is
        // switched on by hand first.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) field(refresh, "mListener")).onRefresh();
        // Polls until the spinner stops, which marks the end of the sync. The bought book is then
        // on the shelf.
        TestStore.until(() -> !refresh.isRefreshing());
        assertEquals(1, list().getAdapter().getItemCount());
    }

    @Test
    public void sortAndSeriesGroupingOpenTheSeriesShelf() {
        // The books are added in the order Beta 1, Alpha 2, Alpha 1. Newest-first order therefore
        // puts Alpha Vol. 1 at position 0.
        addBook("Beta", "b", 1);
        addBook("Alpha", "a", 2);
        addBook("Alpha", "a", 1);
        start();
        assertEquals("Alpha Vol. 1", title(0));

        // Menu item 0 opens the sort dialog, and choice 1 stores sort type 1. That orders the
        // books Alpha Vol. 1, Alpha Vol. 2, Beta Vol. 1.
        menuItem(0);
        choose(1);
        assertEquals(1, LibraryData.getInstance(app).getSortType());
        assertEquals("Alpha Vol. 1", title(0));
        assertEquals("Beta Vol. 1", title(2));

        // Menu item 1 with choice 1 groups the books by series into two rows. Tapping Alpha opens
        // a ShelfFragment tagged "ShelfFragmentSeries", titled with the series name, with its two
        // volumes.
        menuItem(1);
        choose(1);
        assertEquals(2, list().getAdapter().getItemCount());
        click(0);
        ShelfFragment series = (ShelfFragment) activity.getSupportFragmentManager().findFragmentByTag("ShelfFragmentSeries");
        assertEquals("Alpha", activity.getTitle());
        assertEquals(2, list(series).getAdapter().getItemCount());
    }

    @Test
    public void tappingABookDownloadsItIfNeededThenOpensTheViewer() throws Exception {
        // With the prefix "omf000", the permits become omf0001 and omf0002 in service mdstore,
        // both in series Colour.
        addBook("mdstore", "Colour", "omf000", 1);
        addBook("mdstore", "Colour", "omf000", 2);
        // Only omf0002 gets a right, with an all-zero key and no expiration.
        DB.addRight(new byte[16], null, DB.findUserBook("mdstore/omf0002"));
        start();
        // Position 0 is omf0002, the newest book, and it has no file yet, so tapping it starts a
        // download.
        click(0);
        // The stand-in store hands out no licence, so the download of a bought book is refused.
        TestStore.until(() -> ShadowDialog.getLatestDialog() != null);
        // The dialog must show this exact text, and no viewer may have been started.
        assertTrue(dialog().getContentView().getText().toString().contains("この作品のライセンスは発行できません"));
        assertNull(shadowOf(app).peekNextStartedActivity());

        // Writing any content to the book's file counts as the book being on the device. The
        // activity is rebuilt so the rows are bound again.
        FileUtils.writeStringToFile(AppFile.getBookFile("mdstore/omf0002"), "book", "UTF-8");
        controller.pause().stop().destroy();
        start();
        // Once the file exists, the level of the row's progress background must be 361.
        assertEquals(361, list().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.progress).getBackground().getLevel());
        click(0);
        TestStore.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals("jp.velvaro.mdviewer.viewer.ViewerActivity", viewer.getComponent().getClassName());

        // A sample on the shelf without its file (never downloaded, or deleted keeping its cover) is downloaded again.
        // Its transfer is cut after 1000 bytes (zeros, to tell them apart): the next tap resumes from there.
        byte[] expected = Files.readAllBytes(new File("stubs/server/data/books/colour_pages.epub").toPath());
        // Reads StoreServer's private HttpServer so one path can be served by a handler of the
        // test's own.
        HttpServer http = (HttpServer) field(server, "http");
        // The handler announces the full length but writes only 1000 zero bytes before closing, so
        // the client gets a short body.
        http.createContext("/books/colour_pages.epub", exchange -> {
            exchange.sendResponseHeaders(200, expected.length);
            exchange.getResponseBody().write(new byte[1000]);
            exchange.close();
        });
        click(1);
        // Waits for the error dialog that the cut transfer raises.
        TestStore.until(() -> dialog().getContentView().getText().toString().contains("A013"));
        // With the override removed, the next request is handled by the server's own contexts
        // again.
        http.removeContext("/books/colour_pages.epub");
        // Dismisses the error dialog before tapping again.
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        click(1);
        TestStore.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("jp.velvaro.mdviewer.viewer.ViewerActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The saved file must start with the 1000 zero bytes from the cut transfer and continue
        // with the real bytes. That proves the second tap resumed from byte 1000 instead of
        // starting over.
        Arrays.fill(expected, 0, 1000, (byte) 0);
        assertArrayEquals(expected, Files.readAllBytes(AppFile.getBookFile("mdstore/omf0001").toPath()));
    }

    @Test
    public void selectionSelectsMovesAndDragReorders() throws Exception {
        addBook("Alpha", "a", 1);
        addBook("Alpha", "a", 2);
        Shelf second = addShelf("Second");
        start();
        ShelfFragment page = page();
        String first = title(0);
        RecyclerView list = list();
        // Calls the drag callback directly to move position 0 onto position 1, then checks that
        // the first title is now second.
        page.new ItemTouchHelperCallback().onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(1));
        idle();
        assertEquals(first, title(1));

        // Changes the sort type before entering selection mode.
        LibraryData.getInstance(app).setSortType(1);
        list().findViewHolderForAdapterPosition(0).itemView.performLongClick();
        // actionMode is a private field of the fragment, read by reflection.
        ActionMode mode = (ActionMode) field(page, "actionMode");
        assertEquals("1 selected", mode.getTitle());
        action(page, mode, R.id.selection_all);
        assertEquals("2 selected", mode.getTitle());
        action(page, mode, R.id.unselection_all);
        // Unselecting everything ends the action mode, which leaves the field null.
        assertNull(field(page, "actionMode"));

        list().findViewHolderForAdapterPosition(1).itemView.performLongClick();
        mode = (ActionMode) field(page, "actionMode");
        action(page, mode, R.id.move);
        // The move action starts a shelf picker for a result, outside secret mode. The test then
        // feeds back the second shelf's id as the picked shelf.
        Intent select = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertFalse(select.getBooleanExtra("secret_mode", true));
        shadowOf(activity).receiveResult(select, Activity.RESULT_OK, new Intent().putExtra("current_shelf_id", second.getShelfId()));
        idle();
        // After the move, the library switches to the target shelf, which holds the moved book.
        assertEquals(second.getShelfId(), LibraryData.getInstance(app).getCurrentShelfId());
        assertEquals(1, list().getAdapter().getItemCount());
    }

    @Test
    public void selectionLocksUnlocksAndDeletes() throws Exception {
        // Stores a passcode in the profile before any lock or secret-mode action runs.
        new AppProfile(app).write("PasscodeKey", "1234".getBytes("UTF-8"));
        addBook("Alpha", "a", 1);
        addBook("Alpha", "a", 2);
        addBook("Alpha", "a", 3);
        start();
        LibraryData.getInstance(app).setSortType(1);
        ShelfFragment page = page();
        long secretShelf = DB.getShelves(true).get(0).getShelfId();

        ActionMode mode = select(page, 0);
        // On a normal shelf, unlock is hidden from the selection menu.
        assertFalse(mode.getMenu().findItem(R.id.unlock).isVisible());
        action(page, mode, R.id.lock);
        // Confirming the lock moves the book to the secret shelf. The normal shelf drops to 2
        // books and a "Books moved" dialog follows.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals(1, count(secretShelf));
        assertEquals("Books moved", dialog().getTitleView().getText().toString());

        // Entering secret mode swaps the pager's fragment, so page() is called again for the
        // current one.
        LibraryData.getInstance(app).setSecretMode(true);
        idle();
        mode = select(page(), 0);
        // In secret mode the menu shows unlock instead of lock, and unlocking empties the secret
        // shelf.
        assertFalse(mode.getMenu().findItem(R.id.lock).isVisible());
        action(page(), mode, R.id.unlock);
        assertEquals(0, count(secretShelf));
        LibraryData.getInstance(app).setSecretMode(false);
        idle();
        page = page();

        // Where the app's storage keeps the book (AppConfig's storage outlives a test's files dir).
        File book = new File(app.getFilesDir(), "Books/svc/a1");
        FileUtils.writeStringToFile(book, "book", "UTF-8");
        mode = select(page, 0);
        action(page, mode, R.id.delete);
        // The negative choice deletes only the book's file: all 3 books stay on the shelf but the
        // file is gone.
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        idle();
        assertEquals(3, list().getAdapter().getItemCount());
        assertFalse(book.exists());

        mode = select(page, 0);
        action(page, mode, R.id.delete);
        // The positive choice removes the book itself, leaving 2 rows and 2 user books.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals(2, DB.getUserBooks().size());
    }

    @Test
    public void shelfEditorAddsRenamesReordersDeletesAndPicks() throws Exception {
        addBook("Alpha", "a", 1);
        start();
        // Menu item 2 asks for the shelf editor for a result. The test builds that activity itself
        // from the captured intent.
        menuItem(2);
        Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
        ShelfSelectActivity editor = Robolectric.buildActivity(ShelfSelectActivity.class, intent).setup().get();
        RecyclerView rows = editor.findViewById(R.id.recyclerView);

        // The floating button opens a name dialog, and saving "Comics" adds a second row.
        editor.findViewById(R.id.fab).performClick();
        dialog().getInputEditText().setText("Comics");
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals(2, rows.getAdapter().getItemCount());

        // In edit mode, tapping row 1 renames that shelf to Manga. Dragging row 1 above row 0 then
        // makes Manga the first shelf.
        shadowOf(editor).clickMenuItem(R.id.edit);
        laidOut(rows).findViewHolderForAdapterPosition(1).itemView.performClick();
        dialog().getInputEditText().setText("Manga");
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        android.support.v7.widget.helper.ItemTouchHelper.SimpleCallback callback =
                (android.support.v7.widget.helper.ItemTouchHelper.SimpleCallback) field(editor, "swipeCallback");
        callback.onMove(rows, laidOut(rows).findViewHolderForAdapterPosition(1), laidOut(rows).findViewHolderForAdapterPosition(0));
        assertEquals("Manga", DB.getShelves(false).get(0).name);

        // Swiping row 1, the old default shelf, and confirming deletes it. With one shelf left,
        // swiping is turned off.
        callback.onSwiped(laidOut(rows).findViewHolderForAdapterPosition(1), 0);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals(1, DB.getShelves(false).size());
        assertFalse(callback.isItemViewSwipeEnabled());

        // Leaves edit mode, so a tap picks a shelf instead of renaming it. The editor's result is
        // then handed back to the library, which shows Manga.
        editor.invalidateOptionsMenu();
        editor.onSupportActionModeFinished(null);
        laidOut(rows).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        assertEquals("Manga", activity.getTitle());
    }

    @Test
    public void secretShelfNeedsThePasscode() {
        start();
        shadowOf(activity).clickMenuItem(R.id.library_secret);
        // With no passcode stored, the first entry sets it and the second confirms it. Secret mode
        // then shows in LibraryData, the page and the activity's intent extra.
        type("1234");
        type("1234");
        assertTrue(LibraryData.getInstance(app).isSecretMode());
        assertTrue(page().secret);
        assertTrue(activity.getIntent().getBooleanExtra("secret_mode", false));

        // Leaving secret mode needs no passcode.
        shadowOf(activity).clickMenuItem(R.id.library_secret);
        assertFalse(page().secret);
        shadowOf(activity).clickMenuItem(R.id.library_secret);
        // With 1234 now stored, these entries are wrong. The dialog is kept before the third try,
        // and after three misses it is closed and secret mode stays off.
        type("0000");
        type("1111");
        MaterialDialog locker = dialog();
        type("2222");
        assertFalse(locker.isShowing());
        assertFalse(LibraryData.getInstance(app).isSecretMode());

        shadowOf(activity).clickMenuItem(R.id.library_secret);
        // One correct entry is enough to enter secret mode.
        type("1234");
        assertTrue(LibraryData.getInstance(app).isSecretMode());
    }

    @Test
    public void purchaseHistoryListsDownloadsAndOpensBooks() throws Exception {
        String account = login();
        server.addPurchase(account, "mdstore", "omf0001");
        server.addPurchase(account, "mdstore", "omf0002");
        // A book on the secret shelf is left out of the history outside secret mode.
        DB.addShelfBooksByType(new long[] {addBook("mdstore", "Colour", "omf000", 2)}, true);
        // Points the client at a server that cannot be reached, so the first history load ends on
        // the error view.
        MDCMSClient.setStoreConfig(MDCMSStoreConfig.forServer("http://127.0.0.1:1", app.getPackageName()));
        start();
        menuItem(3);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        PurchaseHistoryActivity history = Robolectric.buildActivity(PurchaseHistoryActivity.class, intent).setup().get();
        View error = history.findViewById(R.id.error);
        TestStore.until(() -> error.getVisibility() == View.VISIBLE);

        // The retry then goes to the real local server port.
        MDCMSClient.setStoreConfig(MDCMSStoreConfig.forServer("http://127.0.0.1:" + server.getPort(), app.getPackageName()));
        history.findViewById(R.id.retry).performClick();
        ListView rows = history.findViewById(android.R.id.list);
        TestStore.until(() -> rows.getAdapter() != null);
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(1, laidOut(rows).getChildCount());

        View row = rows.getChildAt(0);
        row.findViewById(R.id.download).performClick();
        // The download is done once both the download and stop buttons are hidden.
        TestStore.until(() -> row.findViewById(R.id.download).getVisibility() == View.GONE
                && row.findViewById(R.id.stop).getVisibility() == View.GONE);
        // Tapping the downloaded row opens the viewer.
        shadowOf(rows).performItemClick(0);
        TestStore.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("jp.velvaro.mdviewer.viewer.ViewerActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storeItemOpensTheStorePage() {
        start();
        // Menu item 4 fires an ACTION_VIEW intent for the store page.
        menuItem(4);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://store.example/r/viewerstore", browser.getDataString());
    }

    // --- helpers

    private void start() {
        Intent intent = new Intent(app, LibraryActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // setup runs the activity through create, start and resume. Idling afterwards lets its
        // posted loads finish.
        controller = Robolectric.buildActivity(LibraryActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    private String login() throws Exception {
        // Logs in with a fresh id and waits for the call. The account returned is the one the
        // profile stored.
        TestStore.await(MDCMSClient.getInstance(app).login("aid-" + System.nanoTime()));
        idle();
        return MDCMSProfile.getInstance(app).getAccount();
    }

    private static void idle() {
        // Runs every task queued on the main looper, including ones posted by the actions just
        // performed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long addBook(String series, String permitId, int number) {
        return addBook("svc", series, permitId, number);
    }

    /** A bought book on the default shelf; its shelf_book id. */
    private static long addBook(String service, String series, String permitId, int number) {
        // The permit is built from its arguments. For example, "omf000" with number 1 gives permit
        // omf0001 in title omf000, at volume row 1, named "Vol. 1".
        MDCMSPermit p = new MDCMSPermit();
        p.service_id = service;
        p.permit_id = permitId + number;
        p.permit_name = "Vol. " + number;
        p.title_id = permitId;
        p.title_name = series;
        p.title_read = series;
        p.author_id = "au";
        p.publisher_id = "pub";
        p.row = number;
        long userBookId = DB.addPermit(p).getUserBookId();
        // Scans the default shelf for the row with the new user book's id. It returns 0 if no such
        // row is found.
        Cursor cursor = DB.queryShelfBooks(DB.getShelves(false).get(0).getShelfId(), DB.SortType.Default).e();
        long shelfBookId = 0;
        while (cursor.moveToNext()) {
            if (cursor.getLong(cursor.getColumnIndex("user_book_id")) == userBookId) {
                shelfBookId = cursor.getLong(cursor.getColumnIndex("_id"));
            }
        }
        cursor.close();
        return shelfBookId;
    }

    private static Shelf addShelf(String name) {
        // Returns a new normal shelf, which is placed after the existing ones once saved.
        Shelf shelf = DB.getShelfByType(false);
        shelf.name = name;
        shelf.saveModel();
        return shelf;
    }

    private static int count(long shelfId) {
        Cursor cursor = DB.queryShelfBooks(shelfId, DB.SortType.Default).e();
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** The pager's shown shelf. */
    private ShelfFragment page() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // The visible hint picks out the pager's current page. The method returns null if no
            // shelf page is showing.
            if (f instanceof ShelfFragment && f.getUserVisibleHint()) {
                return (ShelfFragment) f;
            }
        }
        return null;
    }

    private RecyclerView list() {
        return list(page());
    }

    private static RecyclerView list(ShelfFragment fragment) {
        return laidOut(fragment.getView().findViewById(R.id.recyclerView));
    }

    private static <V extends View> V laidOut(V list) {
        // An exact 480x800 measure and layout makes the view bind its items, so the view holders
        // and children exist.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private String title(int position) {
        View row = list().findViewHolderForAdapterPosition(position).itemView;
        // Reads the title from the adapter's cursor as the series name, a space and the book name,
        // for example "Alpha Vol. 1".
        Cursor cursor = ((ShelfBookAdapter) list().getAdapter()).getCursor();
        cursor.moveToPosition(position);
        return cursor.getString(cursor.getColumnIndex("series_name")) + " " + cursor.getString(cursor.getColumnIndex("book_name"));
    }

    private void click(int position) {
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private ActionMode select(ShelfFragment page, int position) throws Exception {
        list().findViewHolderForAdapterPosition(position).itemView.performLongClick();
        return (ActionMode) field(page, "actionMode");
    }

    private static void action(ShelfFragment page, ActionMode mode, int id) {
        // Sends the click straight to a new ActionModeCallback of the page, using the item found
        // in the mode's menu.
        page.new ActionModeCallback().onActionItemClicked(mode, mode.getMenu().findItem(id));
        idle();
    }

    private void menuItem(int index) {
        LibraryMenuFragment menu = (LibraryMenuFragment) activity.getSupportFragmentManager().findFragmentByTag("LibraryMenuFragment");
        // Menu-bar buttons are found by tag index. In these tests, 0 is sort, 1 is grouping, 2 is
        // the shelf editor, 3 is history and 4 is the store.
        menu.getMenuBar().findViewByTag(index).performClick();
        idle();
    }

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks an item of the latest single-choice dialog. */
    private static void choose(int index) {
        laidOut(dialog().getRecyclerView()).findViewHolderForAdapterPosition(index).itemView.performClick();
        idle();
    }

    /** Types digits on the latest passcode dialog. */
    private static void type(String digits) {
        MaterialDialog locker = dialog();
        String[] names = {"zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine"};
        for (char c : digits.toCharArray()) {
            // Each digit maps to a button by resource name, for example '4' to button_four in the
            // app's package.
            int id = locker.getContext().getResources().getIdentifier("button_" + names[c - '0'], "id", "jp.velvaro.mdviewer");
            locker.findViewById(id).performClick();
        }
        idle();
    }

    private static Object field(Object target, String name) throws Exception {
        Class<?> type = target.getClass();
        // Climbs the superclasses, so private fields declared by a parent class, such as
        // SwipeRefreshLayout's mListener, are found too.
        while (true) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            }
        }
    }
}
