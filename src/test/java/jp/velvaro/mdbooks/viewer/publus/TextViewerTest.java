/*
 * Robolectric tests that drive the text viewer through a generated three-chapter EPUB. They check
 * the commands recorded by ShadowViewerCore and the calls the viewer makes on its listener. Each
 * test writes a book with book(), then opens it either straight into a PageFragment via open() or
 * through the app's ViewerFragment via openScreen(). It then runs the main looper with settle()
 * before asserting. A dynamic proxy turns every listener call into a string such as
 * "onPageIndexChanged 1" in calls. MemoryBook keeps highlights in one static list, which the
 * viewer screen and the highlight list both read and write.
 */
package jp.velvaro.mdbooks.viewer.publus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SeekBarPreference;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.talbeza.bookreader.BookPageView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import jp.velvaro.mdbooks.TestBooks;
import jp.velvaro.mdbooks.io.ContentReaderFactory;
import jp.velvaro.mdbooks.viewer.BaseBook;
import jp.velvaro.mdbooks.viewer.R;
import jp.velvaro.mdbooks.viewer.TextViewer;
import jp.velvaro.mdbooks.viewer.fragment.HighlightFragment;
import jp.velvaro.mdbooks.viewer.fragment.HighlightFragmentBuilder;
import jp.velvaro.mdbooks.viewer.fragment.ViewerFragment;
import jp.velvaro.mdbooks.viewer.model.BaseHighlight;
import jp.velvaro.mdbooks.viewer.model.BasePageLocator;
import jp.velvaro.mdbooks.viewer.model.BaseStorage;
import jp.velvaro.mdbooks.viewer.model.Highlight;
import jp.velvaro.mdbooks.viewer.model.PageLocator;
import jp.velvaro.mdbooks.viewer.model.Storage;
import jp.velvaro.mdbooks.viewer.preference.TextPreferences;
import jp.velvaro.mdbooks.viewer.preference.TextPreferencesActivity;
import jp.welvimex.android.mars.core.MarsView;
import jp.welvimex.android.mars.core.ShadowViewerCore;

/** The text viewer opened as the app opens a reflowable book, on the renderer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TextViewerTest {
    /**
     * Gives each test a fresh directory for the book files it writes; the rule removes it after
     * the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Every listener call, as "name arg...", and the arguments of the latest call of each. */
    private final List<String> calls = new ArrayList<>();
    private final Map<String, Object[]> lastArgs = new LinkedHashMap<>();
    /**
     * Set by open() or openScreen(); the tests then call the viewer directly.
     */
    private PageFragment viewer;

    private File book() throws Exception {
        // The default book runs left to right: its spine carries no direction.
        return book(false);
    }

    private File book(boolean rtl) throws Exception {
        // LinkedHashMap iterates in insertion order, so "mimetype" is the first entry handed to
        // TestBooks.write, as the EPUB container format expects.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("mimetype", utf8("application/epub+zip"));
        entries.put("META-INF/container.xml", utf8("<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>"));
        // Each chapter i adds a manifest item, a spine itemref and a nav link. For i = 2 that is
        // c2.xhtml with the link text "Gamma". Three spine entries give the "onRangeChanged 3 3"
        // the tests expect.
        StringBuilder items = new StringBuilder(), spine = new StringBuilder(), toc = new StringBuilder();
        String[] words = {"Alpha", "Beta", "Gamma"};
        for (int i = 0; i < words.length; i++) {
            items.append("<item id=\"c").append(i).append("\" href=\"c").append(i).append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
            spine.append("<itemref idref=\"c").append(i).append("\"/>");
            toc.append("<li><a href=\"c").append(i).append(".xhtml\">").append(words[i]).append("</a></li>");
            entries.put("OEBPS/c" + i + ".xhtml", utf8("<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>t</title></head><body><p>"
                    + words[i] + " chapter text</p></body></html>"));
        }
        // The spine gets page-progression-direction="rtl" only when rtl is true; this is what
        // makes isLeftToRight() false in the right-to-left tests.
        entries.put("OEBPS/content.opf", utf8("<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"id\">"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"id\">b</dc:identifier><dc:title>Text</dc:title></metadata>"
                + "<manifest><item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>" + items + "</manifest>"
                + "<spine" + (rtl ? " page-progression-direction=\"rtl\"" : "") + ">" + spine + "</spine></package>"));
        entries.put("OEBPS/nav.xhtml", utf8("<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\">"
                + "<body><nav epub:type=\"toc\"><ol>" + toc + "</ol></nav></body></html>"));
        // folder.newFile() creates an empty file in the temporary folder; TestBooks.write fills it
        // with the entries, using TestBooks.KEY.
        return TestBooks.write(folder.newFile(), entries);
    }

    /** Adds the viewer and opens the book, as ViewerFragment does, then lets the renderer answer. */
    private void open(File book, PageLocator location, String cacheData) throws Exception {
        // Each open builds a new activity and a new viewer, so a reopen starts from nothing but
        // the locator and cache data passed in.
        FragmentActivity activity = newApp();
        viewer = new PageFragment();
        // The proxy returns null for every listener method, so a Listener method with a primitive
        // return type would throw on unboxing.
        viewer.setListener((TextViewer.Listener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {TextViewer.Listener.class}, (proxy, method, args) -> {
                    StringBuilder call = new StringBuilder(method.getName());
                    // Arguments are joined with their toString forms, so a call with no arguments
                    // records only the method name and floats appear as "300.0".
                    for (Object arg : args == null ? new Object[0] : args) call.append(' ').append(arg);
                    calls.add(call.toString());
                    lastArgs.put(method.getName(), args);
                    return null;
                }));
        // commit() only queues the transaction; the settle() after open() runs it along with the
        // renderer's posted replies before any assertion.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, viewer).commit();
        viewer.open(activity, ContentReaderFactory.createReader(book, TestBooks.KEY), location, cacheData);
        settle();
    }

    private FragmentActivity newApp() {
        // A fresh app per test, while the flag that writes the preference defaults once per process
        // would stay set.
        ReflectionHelpers.setStaticField(TextPreferences.class, "initialized", false);
        return Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /** Opens the book in the app's viewer screen, which runs the text viewer on the book's storage. */
    private ViewerFragment openScreen(File book) throws Exception {
        FragmentActivity activity = newApp();
        // Wraps the same file in a MemoryBook, so the screen's storage reads and writes the static
        // highlight list.
        ViewerFragment screen = ViewerFragment.newInstance(new MemoryBook(book.getPath()), null);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commit();
        // The book's type is parsed in the background.
        for (int i = 0; i < 300 && !screen.isReady(); i++) {
            Thread.sleep(10);
            settle();
        }
        // The text viewer is a child fragment of the screen, found under R.id.mdb_page_viewer.
        viewer = (PageFragment) screen.getChildFragmentManager().findFragmentById(R.id.mdb_page_viewer);
        return screen;
    }

    private void settle() {
        // Advances the paused main looper clock by one second and runs every task that falls due
        // in that window, including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static PageLocator at(String pageId) {
        // A locator holding only a page id; a null id opens the book at its start.
        return BasePageLocator.builder().pageId(pageId).build();
    }

    @Test
    public void opensTurnsPagesAndReopensWhereItWasWithThePageCounts() throws Exception {
        File book = book();
        open(book, at(null), null);
        assertTrue(calls.toString(), calls.contains("onRangeChanged 3 3"));
        assertTrue(calls.toString(), calls.contains("onParseFinished SUCCEEDED null"));

        // On this left-to-right book turnPage(1) yields exactly one command 22. The right-to-left
        // test expects command 21 for the same call.
        viewer.turnPage(1);
        settle();
        assertEquals(1, ShadowViewerCore.latest().commands(22).size());
        assertTrue(calls.toString(), calls.contains("onPageIndexChanged 1"));
        // The position and cache data are what a later open needs to come back to the same page;
        // the cache must carry a "pagecache" key.
        String position = viewer.getCurrentLocator().getPageId();
        String cache = viewer.getCacheData();
        assertTrue(cache, cache.contains("\"pagecache\""));

        // Clearing calls ensures that "onPageIndexChanged 1" below comes from the reopen itself,
        // not from the earlier turn.
        calls.clear();
        open(book, at(position), cache);
        assertEquals(1, ShadowViewerCore.latest().getPage());
        assertTrue(calls.toString(), calls.contains("onPageIndexChanged 1"));
        assertEquals(3, ShadowViewerCore.latest().commands(60).get(0).get(1));
    }

    @Test
    public void tableOfContentsOpensAChapter() throws Exception {
        open(book(), at(null), null);
        // Entries follow the nav order written by book(), so index 2 is the third chapter and
        // showLocator lands on page 2.
        List<PageLocator> toc = viewer.getPageLocators();
        assertEquals("Gamma", toc.get(2).getText());
        viewer.showLocator(toc.get(2), true);
        settle();
        assertEquals(2, ShadowViewerCore.latest().getPage());
        assertTrue(calls.toString(), calls.contains("onPageIndexChanged 2"));
    }

    @Test
    public void searchReachesTheRendererAndItsButtonsStepAsThePagesTurn() throws Exception {
        // Both directions run in one test, each with its own book and screen.
        for (boolean rtl : new boolean[] {false, true}) {
            ViewerFragment screen = openScreen(book(rtl));
            // The viewer root's second child; once searching ends it must be invisible.
            View progress = ((ViewGroup) viewer.getView()).getChildAt(1);
            // The search tab hands the query back as a locator with only text; each page has one match.
            screen.onActivityResult(0, Activity.RESULT_CANCELED, new Intent().putExtra("pageLocator", BasePageLocator.builder().text("chapter").build()));
            settle();
            ShadowViewerCore renderer = ShadowViewerCore.latest();
            // The query text arrives as element 3 of the first command 29. The renderer stays on
            // page 0 because the first chapter already holds a match.
            assertEquals("chapter", renderer.commands(29).get(0).get(3));
            assertEquals(0, renderer.getPage());
            // The button on the side that turns pages forward steps to the next match, the other back.
            View forward = screen.getView().findViewById(rtl ? R.id.overlay_search_left : R.id.overlay_search_right);
            View back = screen.getView().findViewById(rtl ? R.id.overlay_search_right : R.id.overlay_search_left);
            forward.performClick();
            settle();
            // The next match is in the second chapter, so forward moves to page 1 and back returns
            // to 0.
            assertEquals(1, renderer.getPage());
            back.performClick();
            settle();
            assertEquals(0, renderer.getPage());
            assertEquals(View.INVISIBLE, progress.getVisibility());
        }
    }

    @Test
    public void pageTurnsByTapSlideAndCurlReachTheRenderer() throws Exception {
        open(book(), at(null), null);
        // Depth-first lookup; the first MarsView under the viewer's root is used.
        MarsView mars = find((ViewGroup) viewer.getView(), MarsView.class);
        ShadowViewerCore renderer = ShadowViewerCore.latest();
        // A tap is hit-tested by the renderer (pointer down and up), then handed on for the page turn.
        touch(mars, MotionEvent.ACTION_DOWN, 300, 200);
        touch(mars, MotionEvent.ACTION_UP, 300, 200);
        settle();
        // Element 3 of the first command 13 is the tap's x as a Float; the delta of 0 demands an
        // exact match.
        assertEquals(300f, (Float) renderer.commands(13).get(0).get(3), 0);
        assertTrue(calls.toString(), calls.contains("onTap 300.0 200.0"));

        // A leftward drag from 300 to 30 turns forward: one command 22 and page 1.
        drag(mars, 300, 30);
        assertEquals(1, renderer.commands(22).size());
        assertTrue(calls.toString(), calls.contains("onPageIndexChanged 1"));

        // Cleared so that "onPageIndexChanged 0" below can only come from the curl turn, not from
        // the initial open.
        calls.clear();
        find((ViewGroup) viewer.getView(), BookPageView.class).setPageAnimationType(BookPageView.PageAnimationType.CURL);
        // With curl animation, a rightward drag from 20 to 300 turns back from page 1: one command
        // 21 and page 0.
        drag(mars, 20, 300);
        assertEquals(1, renderer.commands(21).size());
        assertTrue(calls.toString(), calls.contains("onPageIndexChanged 0"));
    }

    @Test
    public void rightToLeftBookComesThroughAndTurnsTheOtherWay() throws Exception {
        open(book(true), at(null), null);
        assertTrue(calls.toString(), calls.contains("onRangeChanged 3 3"));
        assertFalse(viewer.isLeftToRight());
        // The same turnPage(1) as in the first test goes out as command 21 on a right-to-left
        // book, and still reaches page 1.
        viewer.turnPage(1);
        settle();
        assertEquals(1, ShadowViewerCore.latest().commands(21).size());
        assertTrue(calls.toString(), calls.contains("onPageIndexChanged 1"));
    }

    @Test
    public void selectionIsCopiedSearchedHighlightedListedAndDeletedAndHighlightsSurviveAReopen() throws Exception {
        File book = book();
        // The list is static and shared by every MemoryBook, so each test that uses it starts it
        // empty.
        MemoryBook.highlights = new ArrayList<>();
        ViewerFragment screen = openScreen(book);
        MarsView mars = find((ViewGroup) screen.getView(), MarsView.class);
        Toolbar toolbar = screen.getView().findViewById(R.id.floating_toolbar);
        // A long press selects the word under it; the select toolbar stays hidden while selecting.
        touch(mars, MotionEvent.ACTION_DOWN, 100, 200);
        // Idling a second while the pointer is still down makes the press last long enough to
        // count as a long press before the up arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(mars, MotionEvent.ACTION_UP, 100, 200);
        settle();
        assertEquals(View.GONE, toolbar.getVisibility());
        // A tap away from the handles ends the selection, and the toolbar offers it.
        float x = mars.getWidth() / 2f, y = mars.getHeight() - 20;
        touch(mars, MotionEvent.ACTION_DOWN, x, y);
        touch(mars, MotionEvent.ACTION_UP, x, y);
        settle();
        assertEquals(View.VISIBLE, toolbar.getVisibility());

        // Copy, web search and highlight each act on the same selection, the word "Alpha" from the
        // first chapter.
        toolbar.getMenu().performIdentifierAction(R.id.copy, 0);
        ClipboardManager clipboard = (ClipboardManager) screen.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Alpha", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        toolbar.getMenu().performIdentifierAction(R.id.web_search, 0);
        Intent search = shadowOf(screen.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        assertEquals("Alpha", search.getStringExtra(SearchManager.QUERY));
        toolbar.getMenu().performIdentifierAction(R.id.highlight, 0);
        settle();
        // The highlight reaches storage through addHighlight; its id is element 1 of the latest
        // command 54 sent to the renderer.
        Highlight highlight = MemoryBook.highlights.get(0);
        assertEquals("Alpha", highlight.getText());
        assertEquals(highlight.getId(), last(ShadowViewerCore.latest().commands(54), -1).get(1));

        // A new screen on the same file reads the stored highlight back from the static list. It
        // resends the highlight's id and page id as elements 1 and 2 of command 54.
        openScreen(book);
        List<Object> markers = last(ShadowViewerCore.latest().commands(54), -1);
        assertEquals(Arrays.asList(54, highlight.getId(), highlight.getPageId()), markers.subList(0, 3));

        // Listed and deleted in the highlight list; the open viewer drops its marker.
        FragmentActivity list = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // A new MemoryBook instance still lists the same highlight, because the list is static.
        HighlightFragment fragment = HighlightFragmentBuilder.create(new MemoryBook(book.getPath()));
        list.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertEquals("Alpha", fragment.getListAdapter().getItem(0));
        // A long click on row 0 opens a confirmation dialog; its positive button deletes the
        // highlight.
        fragment.onItemLongClick(fragment.getListView(), null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(MemoryBook.highlights.isEmpty());
        // After the delete, the latest command 54 holds a single element: the marker list the
        // viewer sends is empty.
        assertEquals(1, last(ShadowViewerCore.latest().commands(54), -1).size());

        // Deleting the later of two highlights with the same text keeps the rows in line with the highlights.
        for (String id : new String[] {"a1", "b", "a2"}) {
            // Rows are a1 "Alpha", b "Beta", a2 "Alpha". Deleting row 2 must leave Alpha, Beta, so
            // row 1 is Beta. Removing a1 instead would put Beta at row 0.
            MemoryBook.highlights.add(BaseHighlight.builder().id(id).text(id.equals("b") ? "Beta" : "Alpha").build());
        }
        fragment = HighlightFragmentBuilder.create(new MemoryBook(book.getPath()));
        list.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        fragment.onItemLongClick(fragment.getListView(), null, 2, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Beta", fragment.getListAdapter().getItem(1));
    }

    @Test
    public void textPreferencesScreenPersistsAndReachesTheRenderer() throws Exception {
        open(book(), at(null), null);
        FragmentActivity screen = Robolectric.buildActivity(TextPreferencesActivity.class).setup().get();
        // The preferences activity is built separately from the viewer's activity; its preference
        // fragment is the only one expected in its manager.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) screen.getSupportFragmentManager().getFragments().get(0);
        ListPreference scheme = (ListPreference) fragment.findPreference("color_scheme");
        scheme.setValue("black");
        ((SeekBarPreference) fragment.findPreference("font_scale_ten")).setValue(15);
        ((ListPreference) fragment.findPreference("line_space")).setValue("wide");
        ((ListPreference) fragment.findPreference("margin")).setValue("wide");
        // A ListPreference's summary shows the entry of its chosen value.
        assertEquals(scheme.getEntry(), scheme.getSummary());

        // The viewer takes the settings when the screen returns.
        viewer.applyPreferences();
        settle();
        ShadowViewerCore renderer = ShadowViewerCore.latest();
        // last(..., 3) picks the latest command 1 whose element 1 equals 3; element 2 is then
        // checked.
        assertEquals(24, last(renderer.commands(1), 3).get(2));
        assertEquals(0xA0A0A0FF, last(renderer.commands(33), -1).get(2));
        assertEquals(0x040404FF, last(renderer.commands(53), -1).get(2));
        String styleSheet = (String) last(renderer.commands(55), -1).get(1);
        assertTrue(styleSheet.contains("line-height: 1.6 !important"));
        // The word spacing widens the gaps between words; no letter spacing is sent.
        assertTrue(styleSheet, styleSheet.contains("word-spacing: 15.0px !important"));
        // No command 43 is recorded at all, while command 44 is.
        assertTrue(renderer.commands(43).isEmpty());
        assertEquals(30, last(renderer.commands(44), -1).get(4));
        // The chosen scheme is stored in the private shared preferences file "mdb_viewer_text".
        assertEquals("black", RuntimeEnvironment.getApplication().getSharedPreferences("mdb_viewer_text", Context.MODE_PRIVATE)
                .getString("color_scheme", null));
    }

    /** A book whose storage keeps its highlights in memory. */
    static class MemoryBook extends BaseBook {
        /**
         * Static, so every MemoryBook and every storage it creates share one list until a test
         * replaces it.
         */
        static List<Highlight> highlights = new ArrayList<>();

        MemoryBook(String path) {
            super(path, TestBooks.KEY);
        }

        @Override
        public Storage createStorage() {
            return new BaseStorage() {
                @Override
                public ArrayList<? extends Highlight> getHighlights() {
                    // Hands out a copy, so a caller that changes the returned list leaves the
                    // stored highlights as they were.
                    return new ArrayList<>(highlights);
                }

                @Override
                public void addHighlight(Highlight highlight) {
                    highlights.add(highlight);
                }

                @Override
                public void removeHighlight(String id) {
                    // Removes every entry with the given id, compared with equals.
                    highlights.removeIf(h -> h.getId().equals(id));
                }
            };
        }
    }

    /**
     * Pre-order, depth-first: each child is tested before its own children are searched. Returns
     * null when nothing under group matches.
     */
    private static <T> T find(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) return type.cast(child);
            if (child instanceof ViewGroup) {
                T found = find((ViewGroup) child, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A gesture's down time and its latest event time: each move comes 10 ms after the one before. */
    private long downTime, eventTime;

    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Later events get at least 10 ms more than the previous one, so event times strictly
        // increase even when the uptime clock has not moved. For example, a down at 1000 is
        // followed by moves at 1010, 1020 and so on.
        if (action == MotionEvent.ACTION_DOWN) downTime = now; else now = Math.max(now, eventTime + 10);
        eventTime = now;
        MotionEvent e = MotionEvent.obtain(downTime, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        // Once dispatched, the event goes back to the MotionEvent pool.
        e.recycle();
    }

    private void drag(View view, float from, float to) {
        touch(view, MotionEvent.ACTION_DOWN, from, 200);
        // Ten moves, each a tenth of the way. From 300 to 30, the x values run 273, 246 and so on
        // down to 30, while y stays at 200.
        for (int i = 1; i <= 10; i++) {
            touch(view, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, 200);
        }
        touch(view, MotionEvent.ACTION_UP, to, 200);
        settle();
    }

    /** The latest command of a list, for command-1 settings the one with that sub code. */
    private static List<Object> last(List<List<Object>> commands, int sub) {
        // Scans from the end. A negative sub matches any command; otherwise element 1 must equal
        // sub as an Integer.
        for (int i = commands.size() - 1; i >= 0; i--) {
            if (sub < 0 || commands.get(i).get(1).equals(sub)) return commands.get(i);
        }
        // Fails the test when no command matches.
        throw new AssertionError("no command");
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
