package jp.welvimex.android.chogazo.core;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.welvimex.android.chogazo.core.epub.EpubBook;
import jp.welvimex.android.chogazo.core.epub.NonLinearSpineItemMode;
import jp.welvimex.android.chogazo.core.imagelist.ImageListBook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1200dp-h800dp")
public class BookViewTest {
    private final List<List<Integer>> changes = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private BookView view;

    private void show(boolean spread) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new BookView(activity);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        view.setViewerStageChangeListener(stage -> events.add(stage.name()));
        view.setOnErrorListener((e, index) -> events.add("error " + e));
        view.setOnDrawListener(new BookView.OnDrawListener() {
            @Override
            public void onDrawStarted() {
                events.add("drawn");
            }

            @Override
            public void onDrawEnded() {
            }
        });
        view.setOnPageChangedListener(new BookView.OnPageChangedListener() {
            @Override
            public void onPageChanged(int index, List<Integer> visible, boolean first, boolean last) {
                changes.add(visible);
            }

            @Override
            public void onEndEdgeReached(BookView.ProgressionDirection direction, boolean fling) {
            }

            @Override
            public void onBeginEdgeReached(BookView.ProgressionDirection direction, boolean fling) {
            }
        });
        view.setSpreadMode(spread);
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), 0, view.getWidth(), view.getHeight());
    }

    private void awaitReady() {
        TestBooks.waitFor(view, () -> events.contains("READY") && events.contains("drawn"));
        events.clear();
    }

    private static EpubBook epub(String direction, String... spreads) throws Exception {
        return new EpubBook(TestBooks.loader(TestBooks.epub(direction, spreads)),
                NonLinearSpineItemMode.SHOWN_AS_NORMAL_PAGES, 0);
    }

    @Test
    public void fixedLayoutEpubOpensAsSpreadsAndTurnsPages() throws Exception {
        show(true);
        view.setContent(epub("rtl", "", "", "", ""));
        awaitReady();
        assertEquals(Arrays.asList(0, 1), view.getCurrentPageIndexes());
        view.scrollNext(null);
        TestBooks.waitFor(view, () -> changes.size() > 1);
        assertEquals(Arrays.asList(2, 3), changes.get(1));
        view.setCurrentPageIndex(0);
        TestBooks.waitFor(view, () -> changes.size() > 2);
        assertEquals(Arrays.asList(0, 1), changes.get(2));
        assertTrue(events.toString(), events.stream().noneMatch(e -> e.startsWith("error")));
    }

    @Test
    public void leftToRightSpreadPropertiesAndCfiLocation() throws Exception {
        show(true);
        // p1 stands alone on the right; p2/p3 and p4/p5 are spreads.
        view.setContentAtLocation(epub("ltr", "page-spread-right", "", "", "", ""), "epubcfi(/6/8!/4/2)");
        awaitReady();
        assertEquals(Arrays.asList(3, 4), view.getCurrentPageIndexes());
        assertEquals(3, view.getPageIndexByCfi("epubcfi(/6/8)"));
        assertEquals("OEBPS/img4.png", view.getLocationAt(3));
        view.setCurrentPageIndex(0);
        TestBooks.waitFor(view, () -> changes.size() > 1);
        assertEquals(Arrays.asList(0), changes.get(changes.size() - 1));
    }

    @Test
    public void tapOnLinkAreaGivesItsTarget() throws Exception {
        show(false);
        view.setContent(epub("rtl", "", ""));
        awaitReady();
        // A 600x800 page fitted into 1200x800 sits at x 300..900; its link covers the top-left
        // quarter.
        assertEquals("OEBPS/p2.xhtml", view.hitTest(400, 100).getInternalLink());
        assertNull(view.hitTest(800, 700));
    }

    @Test
    public void zoomIsClampedAndKeptOrResetOnPageTurn() throws Exception {
        show(false);
        view.setContent(epub("rtl", "", "", ""));
        awaitReady();
        view.setMaxScale(3);
        view.zoomTo(600, 400, 8, false);
        TestBooks.waitFor(view, () -> view.getZoomScale() == 3);
        assertTrue(view.isZoomed());
        view.scrollNext(null);
        TestBooks.waitFor(view, () -> changes.size() > 1);
        assertEquals(1, view.getZoomScale(), 0);

        view.setKeepScale(true);
        view.zoomTo(600, 400, 2, true);
        TestBooks.waitFor(view, () -> view.getZoomScale() == 2);
        view.scrollNext(null);
        TestBooks.waitFor(view, () -> changes.size() > 2);
        assertEquals(2, view.getZoomScale(), 0);
    }

    @Test
    public void imageListOpensAsSpreads() throws Exception {
        Map<String, byte[]> files = new HashMap<>();
        for (String name : new String[] {"a.png", "b.png", "c.png"}) {
            files.put(name, TestBooks.png(500, 700));
        }
        ImageListBook book = new ImageListBook(TestBooks.loader(files), new String[] {"a.png", "b.png", "c.png"});
        book.setRightToLeft(false);
        show(true);
        view.setContent(book);
        awaitReady();
        assertEquals(Arrays.asList(0, 1), view.getCurrentPageIndexes());
        view.scrollNext(null);
        TestBooks.waitFor(view, () -> changes.size() > 1);
        assertEquals(Arrays.asList(2), changes.get(1));
        assertEquals("c.png", view.getCurrentPageStatuses().get(0).getKey());
    }
}
