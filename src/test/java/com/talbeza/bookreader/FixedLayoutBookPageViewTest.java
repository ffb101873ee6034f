/*
 * Exercises fixed-layout reading end to end under Robolectric: each test opens a container through
 * BookPageView, waits until analysis has succeeded and drawing has begun, then checks page
 * numbers, zoom or taps. setUp routes the page-change, draw and analysis listeners into the fields
 * pageChanges, drawn and finished, and open and turn poll those fields through TestBooks.waitFor.
 * open must run before any assertion, because it also calls the BookView's surface callbacks that
 * rendering needs. turn records the page-change count first, so it returns only after a newer
 * change arrives. Books come from in-memory maps or from a temporary folder.
 */
package com.talbeza.bookreader;

import android.app.Activity;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.talbeza.bookreader.container.AbstractFixedLayoutEpubContainer;
import com.talbeza.bookreader.container.AbstractImageListContainer;
import com.talbeza.bookreader.container.Container;
import com.talbeza.bookreader.container.EpubNavigationItem;
import com.talbeza.bookreader.container.PreRenderedFileSystemContainer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.welvimex.android.chogazo.core.BookView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The fixed-layout jobs of BookPageView: BookView on chogazo, run by the GL stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1200dp-h800dp")
public class FixedLayoutBookPageViewTest {
    /**
     * One entry per page-change event, holding only its new page number; turn compares the list's
     * size before and after an action.
     */
    private final List<Integer> pageChanges = new ArrayList<>();
    /**
     * Outcome of each finished analysis; open waits for a true entry, so a failed analysis alone
     * never ends the wait.
     */
    private final List<Boolean> finished = new ArrayList<>();
    /**
     * Set by the first onDrawStart and never cleared; each test opens one book, so it only tells
     * open that drawing began.
     */
    private boolean drawn;
    private BookPageView pageView;
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        pageView = new BookPageView(activity);
        // Setting it as content attaches the view so the 1200dp-wide configuration lays it out.
        activity.setContentView(pageView);
        // Drains the main looper so the pending attach and layout work runs before the listeners
        // are set.
        shadowOf(Looper.getMainLooper()).idle();
        pageView.setPageChangeListener(event -> pageChanges.add(event.getNewPageNumber()));
        pageView.setDrawListener(new DrawListener() {
            @Override
            public void onDrawStart() {
                // Stays true once set, so later draws change nothing.
                drawn = true;
            }

            @Override
            public void onDrawEnd() {
            }
        });
        pageView.setAnalysisListener(new AnalysisListener() {
            @Override
            public void onAnalysisStatusChanged(boolean analyzing) {
            }

            @Override
            public void onAnalysisFinished(boolean completedSuccessfully) {
                // Records every outcome, so a failed analysis adds false and open keeps waiting
                // for true.
                finished.add(completedSuccessfully);
            }
        });
    }

    /** Opens the book and gives its BookView a surface the size of the view. */
    private BookView open(Container container, Uri location) {
        pageView.open(container, location);
        // The BookView is the first child once open has run; the idle below lays it out, so
        // getWidth and getHeight return its size.
        BookView view = (BookView) pageView.getChildAt(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The test calls the surface callbacks itself, created before changed, passing the view's
        // own width and height.
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), 0, view.getWidth(), view.getHeight());
        // Ready once analysis ends and the first pages' tiles are loaded.
        TestBooks.waitFor(pageView, () -> finished.contains(true) && drawn);
        return view;
    }

    private void turn(Runnable action) {
        // The count is taken before the action, so an earlier change cannot satisfy the wait.
        int count = pageChanges.size();
        action.run();
        // At least one new event must arrive; any number more also passes.
        TestBooks.waitFor(pageView, () -> pageChanges.size() > count);
    }

    private static AbstractFixedLayoutEpubContainer epub(Map<String, byte[]> files) {
        // Only openStream is overridden, so every path the container reads is served from the
        // given map through TestBooks.open.
        return new AbstractFixedLayoutEpubContainer() {
            @Override
            public InputStream openStream(String path) throws IOException {
                return TestBooks.open(files, path);
            }
        };
    }

    @Test
    public void fixedLayoutEpubOpensAsSpreadsTurnsPagesAndListsItsNav() {
        // First argument is the direction and each later one a page's spread property, here four
        // pages with none set.
        AbstractFixedLayoutEpubContainer container = epub(TestBooks.epub("rtl", "", "", "", ""));
        open(container, null);
        // Unsided pages pair up from the start, giving pages 1 and 2, then 3 and 4.
        assertArrayEquals(new int[] {1, 2}, pageView.getCurrentPageNumbers());
        turn(() -> pageView.moveToNextPage(null));
        assertArrayEquals(new int[] {3, 4}, pageView.getCurrentPageNumbers());
        turn(() -> pageView.goToPage(1, null));
        assertArrayEquals(new int[] {1, 2}, pageView.getCurrentPageNumbers());
        // The nav is read from the container's publication rather than from the view; the asserts
        // expect four entries, the second labelled Page 2.
        EpubNavigationItem[] toc = container.getPublication().getNavigationList("toc").getItems();
        assertEquals(4, toc.length);
        assertEquals("Page 2", toc[1].getText());
    }

    @Test
    public void cfiLocationOpensItsPageInTheBookDirection() {
        // Left to right: p1 stands alone on the right, then p2/p3 and p4/p5 are spreads.
        open(epub(TestBooks.epub("ltr", "page-spread-right", "", "", "", "")), Uri.parse("epubcfi(/6/8!/4/2)"));
        assertArrayEquals(new int[] {4, 5}, pageView.getCurrentPageNumbers());
        turn(() -> pageView.goToPage(1, null));
        // p1 stands alone, so only one page number is reported.
        assertArrayEquals(new int[] {1}, pageView.getCurrentPageNumbers());
    }

    @Test
    public void sidedPageAfterTwoUnsidedPagesOpensTheNextSpread() {
        // Left to right: p1/p2 have no side and form a spread; p3 on the left opens p3/p4.
        open(epub(TestBooks.epub("ltr", "", "", "page-spread-left", "")), null);
        assertArrayEquals(new int[] {1, 2}, pageView.getCurrentPageNumbers());
        turn(() -> pageView.moveToNextPage(null));
        // Because p3 starts a spread, one turn from p1/p2 lands on p3/p4.
        assertArrayEquals(new int[] {3, 4}, pageView.getCurrentPageNumbers());
    }

    @Test
    public void zoomIsClampedAndKeptOrResetOnPageTurn() {
        // The cap is set before opening, so the later request for 8 settles at 3.
        pageView.setMaxClampedScale(3);
        // Three centred pages, so each is shown alone and a turn moves one page.
        BookView view = open(epub(TestBooks.epub("rtl", "rendition:page-spread-center", "rendition:page-spread-center",
                "rendition:page-spread-center")), null);
        pageView.setScale(8);
        // The scale settles asynchronously, hence the wait; 8 is clamped to the maximum of 3.
        TestBooks.waitFor(pageView, () -> pageView.getScale() == 3);
        assertTrue(pageView.isZoomed());
        turn(() -> pageView.moveToNextPage(null));
        // Without setKeepScale(true), a page turn resets the scale to 1.
        assertEquals(1, pageView.getScale(), 0);

        pageView.setKeepScale(true);
        // Zooms to 2 around a point at mid-width, 100 from the top; with keepScale on, the next
        // turn keeps 2.
        pageView.setScale(2, new PointF(view.getWidth() / 2f, 100));
        TestBooks.waitFor(pageView, () -> pageView.getScale() == 2);
        turn(() -> pageView.moveToNextPage(null));
        assertEquals(2, pageView.getScale(), 0);
    }

    @Test
    public void imageListOpensTheSameWay() {
        // Three 500x700 images, stored under the names the container lists.
        Map<String, byte[]> files = new HashMap<>();
        for (String name : new String[] {"a.png", "b.png", "c.png"}) {
            files.put(name, TestBooks.png(500, 700));
        }
        open(new AbstractImageListContainer(new String[] {"a.png", "b.png", "c.png"}) {
            @Override
            public InputStream openStream(String path) throws IOException {
                return TestBooks.open(files, path);
            }
        }, null);
        assertArrayEquals(new int[] {1, 2}, pageView.getCurrentPageNumbers());
        turn(() -> pageView.moveToNextPage(null));
        // Three images give the spread 1/2, then page 3 alone.
        assertArrayEquals(new int[] {3}, pageView.getCurrentPageNumbers());
    }

    @Test
    public void preRenderedPackOpensAndItsLinkAreaIsTapped() throws IOException {
        // configuration_pack.json lists three pages (each an image at href/0.jpeg) with their
        // sizes; the first page links its top-left quarter to the third, a right page, which opens
        // a sheet of its own in right to left. A link area without a target is left out, and the
        // second page has no layout data.
        File dir = folder.getRoot();
        // The configuration object holds the direction and the contents list, and each content
        // entry names the folder p<i> whose 0.jpeg is written below at 600x800.
        StringBuilder json = new StringBuilder("{\"configuration\":{\"page-progression-direction\":\"rtl\",\"contents\":[");
        for (int i = 1; i <= 3; i++) {
            // A comma goes before every entry but the first.
            json.append(i > 1 ? "," : "").append("{\"file\":\"p").append(i).append("\",\"index\":").append(i).append(",\"type\":\"jpeg\"}");
            new File(dir, "p" + i).mkdir();
            Files.write(new File(dir, "p" + i + "/0.jpeg").toPath(), TestBooks.png(600, 800));
        }
        json.append("]}");
        for (int i = 1; i <= 3; i++) {
            // Page 1 gets two links: one with no Href covering 300..900 by 400..1200, and one to
            // p3 covering x 0..300, y 0..400 of its 600x800 page.
            String link = i == 1 ? "{\"Link\":{\"Rect\":{\"X\":300,\"Y\":400,\"Width\":600,\"Height\":800}}},"
                    + "{\"Link\":{\"Href\":\"p3\",\"Rect\":{\"X\":0,\"Y\":0,\"Width\":300,\"Height\":400}}}" : "";
            // Page 1 gets an empty FixedLayoutSpec, page 2 none at all, and page 3 one with
            // PageSide 2.
            String spec = i == 2 ? "" : "\"FixedLayoutSpec\":{" + (i == 3 ? "\"PageSide\":2" : "") + "},";
            json.append(",\"p").append(i).append("\":{").append(spec).append("\"FileLinkInfo\":{\"PageCount\":1,\"PageLinkInfoList\":[{\"Page\":{\"No\":1,")
                    .append("\"Size\":{\"Width\":600,\"Height\":800},\"LinkList\":[").append(link).append("]}}]}}");
        }
        // The per-page objects p1 to p3 sit beside configuration, and the appended brace closes
        // the top-level object.
        Files.write(new File(dir, "configuration_pack.json").toPath(), json.append("}").toString().getBytes(StandardCharsets.UTF_8));
        // The listener is registered before opening, and the tap comes only after open returns.
        List<TapEventListener.TapEvent> taps = listenToTaps();
        BookView view = open(new PreRenderedFileSystemContainer(dir), null);
        assertArrayEquals(new int[] {1, 2}, pageView.getCurrentPageNumbers());
        // Right to left: the first page is the right half, x 600..1200.
        tap(view, 700, 100);
        TestBooks.waitFor(pageView, () -> !taps.isEmpty());
        // The tap reports the link's Href unchanged, p3.
        assertEquals("p3", taps.get(0).getUri().toString());
        turn(() -> pageView.moveToNextPage(null));
        // The next turn after p1/p2 shows page 3 on its own.
        assertArrayEquals(new int[] {3}, pageView.getCurrentPageNumbers());
    }

    private List<TapEventListener.TapEvent> listenToTaps() {
        // The listener fills this list, so callers poll it after a tap.
        List<TapEventListener.TapEvent> taps = new ArrayList<>();
        pageView.setTapEventListener(new TapEventListener() {
            @Override
            public void onTap(TapEvent event) {
                taps.add(event);
            }

            @Override
            public void onDoubleTap(TapEvent event) {
            }

            @Override
            public void onLongPress(TapEvent event) {
            }
        });
        return taps;
    }

    private static void tap(BookView view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Both events share the down time now; the up follows 50 ms later at the same point, well
        // short of a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void tapOnLinkAreaGivesItsTarget() {
        List<TapEventListener.TapEvent> taps = listenToTaps();
        // Two centred pages, each shown alone; the asserts expect p1's link to lead to p2.
        BookView view = open(epub(TestBooks.epub("rtl", "rendition:page-spread-center", "rendition:page-spread-center")), null);
        // The 600x800 page is centred at x 300..900; its link covers the top-left quarter.
        tap(view, 400, 100);
        TestBooks.waitFor(pageView, () -> !taps.isEmpty());
        assertEquals(TapEventListener.TargetType.INTERNAL_LINK, taps.get(0).getTargetType());
        // Internal link targets come back as their path within the container, OEBPS/p2.xhtml.
        assertEquals("OEBPS/p2.xhtml", taps.get(0).getUri().toString());
    }
}
