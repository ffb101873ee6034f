/*
 * Exercises the viewer on a four-page image book. setUp writes two encrypted volumes of one series
 * under the svc service and records permits and rights for them. open runs
 * AppSequence.openUserBook from a plain activity and builds ViewerActivity from the intent that
 * was started. pump advances everything after that: it sleeps briefly for background threads,
 * moves the main looper on by 20 ms and draws the decor view. The controller, fragment and book
 * fields are set by setUp and open and shared by the helpers that find views, tap and turn pages.
 */
package jp.velvaro.mdviewer.viewer;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.gms.analytics.Tracker;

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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.velvaro.mdbooks.TestBooks;
import jp.velvaro.mdbooks.viewer.R;
import jp.velvaro.mdbooks.viewer.fragment.ViewerFragment;
import jp.velvaro.mdcms.result.object.MDCMSPermit;
import jp.velvaro.mdviewer.data.DB;
import jp.velvaro.mdviewer.main.AppBook;
import jp.velvaro.mdviewer.main.AppException;
import jp.velvaro.mdviewer.main.AppFile;
import jp.velvaro.mdviewer.main.AppSequence;
import jp.velvaro.mdviewer.main.MDViewerApplication;
import jp.velvaro.mdviewer.tracking.Tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The viewer's jobs on a small fixed-layout image EPUB, opened as the app opens it: AppSequence starts ViewerActivity for the user book. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi", application = MDViewerApplication.class)
public class ViewerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<ViewerActivity> controller;
    private ViewerFragment fragment;
    /**
     * The last volume built in setUp's loop, volume 1; its storage holds the bookmarks the viewer
     * saves.
     */
    private ViewerBook book;

    @Before
    public void setUp() throws Exception {
        // DB keeps its user across tests while each test has a fresh database, so each test logs in anew
        DB.switchUser("user" + System.nanoTime());
        // volumes 1 and 2 of one series; every entry but the mimetype is encrypted with the book's key
        Map<String, byte[]> entries = TestBooks.imageBook(4, true);
        // The mimetype entry stays plain, as the EPUB container format requires of that entry.
        List<String> encrypted = new ArrayList<>(entries.keySet());
        encrypted.remove("mimetype");
        // Counting down stores volume 2 before volume 1, so book ends as volume 1, while row keeps
        // each one's place in the series.
        for (int row = 2; row >= 1; row--) {
            MDCMSPermit permit = new MDCMSPermit();
            permit.service_id = "svc";
            permit.permit_id = permit.permit_name = "b" + row;
            permit.title_id = permit.title_name = permit.title_read = "t";
            permit.author_id = permit.author_name = permit.author_read = "a";
            permit.publisher_id = "pub";
            permit.row = row;
            DB.addRight(TestBooks.KEY, null, DB.addPermit(permit));
            File file = AppFile.getBookFile("svc/b" + row);
            file.getParentFile().mkdirs();
            // Both volumes get the same entries, encrypted with the same key.
            TestBooks.write(file, entries, encrypted.toArray(new String[0]));
            book = new ViewerBook(new AppBook(permit));
        }
    }

    @After
    public void tearDown() {
        DB.close();
    }

    /** Opens volume 1 as the library does from its activity, and runs the viewer until it is ready or shows a dialog. */
    private ViewerFragment open() {
        // The sequence runs from a plain activity, and the intent it starts is read back from the
        // application's shadow.
        new AppSequence(Robolectric.setupActivity(Activity.class)).openUserBook(0, "svc/b1");
        controller = Robolectric.buildActivity(ViewerActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        fragment = (ViewerFragment) controller.get().getSupportFragmentManager().findFragmentByTag("viewer");
        // At most 200 frames; it stops early once the fragment is ready or any dialog shows, such
        // as the error in brokenZipEndsInTheErrorDialog.
        for (int i = 0; i < 200 && !fragment.isReady() && ShadowDialog.getLatestDialog() == null; i++) {
            pump(1);
        }
        // Twenty more frames let the first pages lay out and load after ready.
        pump(20);
        return fragment;
    }

    private void close() {
        controller.pause().stop().destroy();
    }

    /** Lets background work, animations and frames run, and draws the window. */
    private void pump(int frames) {
        for (int i = 0; i < frames; i++) {
            try {
                // The real sleep gives threads off the main looper time to post their results.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            View decor = controller.get().getWindow().getDecorView();
            // Views that do work while drawing, as SubsamplingScaleImageView does when it loads
            // its image, only move on when drawn.
            decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    private <T extends View> T view(int id) {
        return fragment.getView().findViewById(id);
    }

    private RecyclerView pageView() {
        // The page viewer's first child is the RecyclerView of pages.
        return (RecyclerView) ((ViewGroup) view(R.id.mdb_page_viewer)).getChildAt(0);
    }

    private SubsamplingScaleImageView pageImage() {
        return (SubsamplingScaleImageView) pageView().getChildAt(0).findViewWithTag("imageView");
    }

    /** The image of the page on top: in portrait the second page list lies over the first. */
    private SubsamplingScaleImageView topImage() {
        // Child 1 of the first item is the page list on top; child 0 is the one beneath it.
        return (SubsamplingScaleImageView) ((ViewGroup) pageView().getChildAt(0)).getChildAt(1).findViewWithTag("imageView");
    }

    private void tap(View target, float x, float y, long downTime) {
        // Down and up 50 ms apart at one point make a tap; downTime is passed in so two taps 150
        // ms apart can form a double tap.
        target.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void turnTo(int page) {
        // Sets the index directly, then lets 60 frames run for the turn to settle before checking
        // it.
        fragment.setPageIndex(page);
        pump(60);
        assertEquals(page, fragment.getPageIndex());
    }

    @Test
    public void imageBookShowsPagesRightToLeftAndTurnsByTapSeekBarAndZoomsOnDoubleTap() {
        open();
        // no action bar of the activity covers the viewer's own header
        assertNull(controller.get().getSupportActionBar());
        assertEquals("1/4", ((TextView) view(R.id.overlay_page)).getText().toString());
        // Reverse layout together with a seek bar mirrored by scaleX -1 makes the book run right
        // to left.
        assertTrue(((LinearLayoutManager) pageView().getLayoutManager()).getReverseLayout());
        assertEquals(-1f, ((SeekBar) view(R.id.overlay_seekbar)).getScaleX(), 0);
        SubsamplingScaleImageView image = pageImage();
        assertTrue(image.isReady());
        assertEquals(600, image.getSWidth());
        // in portrait the second page list lies over the first; its page is laid out at the page's size, fitted below the maximum
        View viewer = view(R.id.mdb_page_viewer);
        SubsamplingScaleImageView top = topImage();
        assertEquals(900, top.getSHeight());
        // Fit is the smaller of the two ratios: for a view 1080 wide and 1800 high, min(1080/600,
        // 1800/900) = min(1.8, 2.0) = 1.8.
        float fitted = Math.min(viewer.getWidth() / 600f, viewer.getHeight() / 900f);
        assertEquals(fitted, top.getScale(), 0.001f);
        // The maximum must sit well above the fitted scale, so the double tap below has room to
        // zoom.
        assertTrue(top.getMaxScale() > fitted * 1.5f);

        // right to left: the left edge turns forward
        tap(image, 10, image.getHeight() / 2f, SystemClock.uptimeMillis());
        pump(60);
        assertEquals(1, fragment.getPageIndex());

        SeekBar seekBar = view(R.id.overlay_seekbar);
        // Calls the listener as a user drag would, with fromUser true; progress 3 is page index 3,
        // shown as 4/4.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3, true);
        pump(80);
        assertEquals(3, fragment.getPageIndex());
        assertEquals("4/4", ((TextView) view(R.id.overlay_page)).getText().toString());

        // a double tap on the page on top zooms in to the maximum, and another one back out
        top = topImage();
        // The first pair of taps must reach the maximum scale, the second must return to the
        // fitted one.
        for (float scale : new float[]{top.getMaxScale(), fitted}) {
            long now = SystemClock.uptimeMillis();
            tap(viewer, viewer.getWidth() / 2f, viewer.getHeight() / 2f, now);
            // 150 ms after the first down, inside Android's double-tap timeout.
            tap(viewer, viewer.getWidth() / 2f, viewer.getHeight() / 2f, now + 150);
            pump(60);
            assertEquals(scale, top.getScale(), 0.001f);
        }
    }

    @Test
    public void closingSavesTheLastPageAndReopeningOffersToResumeThere() {
        open();
        // Index 2 is saved when close takes the activity through pause, stop and destroy.
        turnTo(2);
        close();

        open();
        assertEquals(2, fragment.getPageIndex());
        // The resume prompt names the saved index 2 as page 3, counting from one.
        assertEquals("3 ページから", ((TextView) controller.get().findViewById(jp.velvaro.mdviewer.R.id.snackbar_title)).getText().toString());
        // Choosing the first page from the prompt moves the viewer back to index 0.
        controller.get().findViewById(jp.velvaro.mdviewer.R.id.act_first).performClick();
        pump(60);
        assertEquals(0, fragment.getPageIndex());
    }

    @Test
    public void bookmarksToggleListWithThumbnailsJumpAndDelete() {
        open();
        turnTo(1);
        // The bookmark is written to the same storage that book.createStorage() reads.
        view(R.id.overlay_bookmark).performClick();
        assertEquals(1, book.createStorage().getBookmarks().size());
        // Turning away first makes the jump back from the list observable.
        turnTo(3);

        view(R.id.overlay_index).performClick();
        pump(20);
        // Tab 1 holds the bookmarks; tab 0, shown first, holds the contents list that
        // tableOfContentsFromTheNavDocumentJumpsToItsPage uses.
        ViewPagerTabs.select(fragment, 1);
        pump(40);
        GridView grid = findView(GridView.class);
        assertEquals(1, grid.getCount());
        // A drawable on the row's image means the thumbnail was rendered.
        assertNotNull(((ImageView) grid.getChildAt(0).findViewById(R.id.image)).getDrawable());

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        pump(60);
        assertEquals(1, fragment.getPageIndex());
        // Back on the bookmarked page, the bookmark toggle shows checked.
        assertTrue(((android.widget.Checkable) view(R.id.overlay_bookmark)).isChecked());

        view(R.id.overlay_index).performClick();
        pump(20);
        ViewPagerTabs.select(fragment, 1);
        pump(20);
        grid = findView(GridView.class);
        // A long press asks for confirmation, and its positive button deletes, leaving both the
        // storage and the grid empty.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        pump(20);
        assertEquals(0, book.createStorage().getBookmarks().size());
        assertEquals(0, grid.getCount());
    }

    @Test
    public void tableOfContentsFromTheNavDocumentJumpsToItsPage() {
        open();
        view(R.id.overlay_index).performClick();
        pump(20);
        ListView list = findView(ListView.class);
        // Two entries from the book's nav document; the second, Last, points at index 3.
        assertEquals(2, list.getCount());
        assertEquals("Last", ((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
        list.performItemClick(list.getChildAt(1), 1, 1);
        pump(80);
        assertEquals(3, fragment.getPageIndex());
    }

    @Test
    public void lastPageOffersFirstPageCloseAndNextVolume() {
        open();
        // The screen name is Viewer/ followed by the title and permit name, t and b1.
        assertEquals("Viewer/t b1", trackedScreen());
        turnTo(3);
        ListView sheet = endSheet();
        // Four choices on the last page: 0 goes to the first page, 1 closes, 2 opens the next
        // volume.
        assertEquals(4, sheet.getCount());
        assertEquals(app.getString(jp.velvaro.mdviewer.R.string.open_next_book), sheet.getItemAtPosition(2));
        sheet.performItemClick(null, 0, 0);
        pump(60);
        assertEquals(0, fragment.getPageIndex());

        turnTo(3);
        endSheet().performItemClick(null, 1, 0);
        // The sheet is still the latest dialog once the activity is finishing, so the next choice
        // is tried on the same viewer.
        assertTrue(controller.get().isFinishing());
        endSheet().performItemClick(null, 2, 0);
        Intent next = shadowOf(app).getNextStartedActivity();
        // The next volume, svc/b2, arrives as a serializable ViewerBook with isNext set.
        assertEquals("svc/b2", ((ViewerBook) next.getSerializableExtra("book")).getPath());
        assertTrue(next.getBooleanExtra("isNext", false));
        Robolectric.buildActivity(ViewerActivity.class, next).setup();
        assertEquals("Viewer/t b2", trackedScreen());
    }

    /** The screen name that the viewer last reported to the analytics tracker. */
    private static String trackedScreen() {
        // Reads the private tracker field by reflection; &cd is the screen-name parameter of
        // Google Analytics hits.
        return ((Tracker) ReflectionHelpers.getField(Tracking.getInstance(), "tracker")).get("&cd");
    }

    @Test
    public void brokenZipEndsInTheErrorDialog() throws Exception {
        // Two hundred zero bytes are not a valid zip, so opening the book fails.
        Files.write(AppFile.getBookFile("svc/b1").toPath(), new byte[200]);
        open();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog text must match the detail message built for the same code, A017.
        assertEquals(new AppException(app, jp.velvaro.mdviewer.R.string.error_code_a017_viewer_unsupported, false).getDetailMessage(),
                dialog.getContentView().getText().toString());
        // The negative button ends the viewer.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        pump(1);
        assertTrue(controller.get().isFinishing());
    }

    private ListView endSheet() {
        // The end-of-book choices show in a bottom sheet, the latest dialog once the last page is
        // reached.
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        return sheet.findViewById(jp.velvaro.mdviewer.R.id.listViewBottomSheet);
    }

    @Test
    public void guideShowsOnce() {
        open();
        // On the first open the guide is shown as a child fragment.
        Fragment guide = fragment.getChildFragmentManager().findFragmentById(R.id.guide);
        assertNotNull(guide);
        guide.getView().performClick();
        pump(10);
        assertNull(fragment.getChildFragmentManager().findFragmentById(R.id.guide));
        close();

        // The dismissal is remembered, so opening again shows no guide.
        open();
        assertNull(fragment.getChildFragmentManager().findFragmentById(R.id.guide));
    }

    private <T extends View> T findView(Class<T> type) {
        return find(fragment.getView(), type);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, returning the first shown view of the type; views in hidden tabs fail
        // isShown and are passed over.
        if (type.isInstance(view) && view.isShown()) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Selects a tab of the navigation screen. */
    static class ViewPagerTabs {
        static void select(ViewerFragment fragment, int position) {
            android.support.v4.view.ViewPager pager = find(fragment.getView(), android.support.v4.view.ViewPager.class);
            // false turns off the smooth scroll, so the tab is current at once.
            pager.setCurrentItem(position, false);
        }
    }
}
