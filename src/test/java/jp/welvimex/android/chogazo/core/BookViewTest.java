package jp.welvimex.android.chogazo.core;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.welvimex.android.chogazo.core.epub.EpubBook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGlSurfaceView.class)
public class BookViewTest {
    private final List<List<Integer>> changes = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private BookView view;

    private void open(Book book, int width, int height) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new BookView(activity);
        activity.setContentView(view);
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
        view.setSpreadMode(true);
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), 0, width, height);
        view.setContent(book);
        TestBooks.waitFor(view, () -> events.contains("READY") && events.contains("drawn"));
    }

    @Test
    public void fixedLayoutEpubOpensAsSpreadsAndTurnsPages() throws Exception {
        EpubBook book = new EpubBook(TestBooks.loader(TestBooks.epub("rtl", "", "", "", "")),
                EpubBook.NonLinearSpineItemMode.SHOWN_AS_NORMAL_PAGES, 0);
        open(book, 1200, 800);
        assertEquals(Arrays.asList(0, 1), view.getCurrentPageIndexes());
        view.scrollNext(null);
        TestBooks.waitFor(view, () -> changes.size() > 1);
        assertEquals(Arrays.asList(2, 3), changes.get(1));
        view.setCurrentPageIndex(0);
        TestBooks.waitFor(view, () -> changes.size() > 2);
        assertEquals(Arrays.asList(0, 1), changes.get(2));
        assertTrue(events.toString(), events.stream().noneMatch(e -> e.startsWith("error")));
    }
}
