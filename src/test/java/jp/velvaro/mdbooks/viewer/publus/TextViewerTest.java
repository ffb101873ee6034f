package jp.velvaro.mdbooks.viewer.publus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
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
import org.robolectric.util.ReflectionHelpers;

import jp.velvaro.mdbooks.TestBooks;
import jp.velvaro.mdbooks.io.ContentReaderFactory;
import jp.velvaro.mdbooks.viewer.TextViewer;
import jp.velvaro.mdbooks.viewer.model.BasePageLocator;
import jp.velvaro.mdbooks.viewer.model.PageLocator;
import jp.velvaro.mdbooks.viewer.preference.TextPreferences;
import jp.welvimex.android.mars.core.ShadowViewerCore;

/** The text viewer opened as the app opens a reflowable book, on the renderer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TextViewerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Every listener call, as "name arg...". */
    private final List<String> calls = new ArrayList<>();
    private PageFragment viewer;

    private File book() throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("mimetype", utf8("application/epub+zip"));
        entries.put("META-INF/container.xml", utf8("<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>"));
        StringBuilder items = new StringBuilder(), spine = new StringBuilder(), toc = new StringBuilder();
        String[] words = {"Alpha", "Beta", "Gamma"};
        for (int i = 0; i < words.length; i++) {
            items.append("<item id=\"c").append(i).append("\" href=\"c").append(i).append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
            spine.append("<itemref idref=\"c").append(i).append("\"/>");
            toc.append("<li><a href=\"c").append(i).append(".xhtml\">").append(words[i]).append("</a></li>");
            entries.put("OEBPS/c" + i + ".xhtml", utf8("<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>t</title></head><body><p>"
                    + words[i] + " chapter text</p></body></html>"));
        }
        entries.put("OEBPS/content.opf", utf8("<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"id\">"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"id\">b</dc:identifier><dc:title>Text</dc:title></metadata>"
                + "<manifest><item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>" + items + "</manifest>"
                + "<spine>" + spine + "</spine></package>"));
        entries.put("OEBPS/nav.xhtml", utf8("<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\">"
                + "<body><nav epub:type=\"toc\"><ol>" + toc + "</ol></nav></body></html>"));
        return TestBooks.write(folder.newFile(), entries);
    }

    /** Adds the viewer and opens the book, as ViewerFragment does, then lets the renderer answer. */
    private void open(File book, PageLocator location, String cacheData) throws Exception {
        // A fresh app per test, while the flag that writes the preference defaults once per process
        // would stay set.
        ReflectionHelpers.setStaticField(TextPreferences.class, "initialized", false);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        viewer = new PageFragment();
        viewer.setListener((TextViewer.Listener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {TextViewer.Listener.class}, (proxy, method, args) -> {
                    StringBuilder call = new StringBuilder(method.getName());
                    for (Object arg : args == null ? new Object[0] : args) call.append(' ').append(arg);
                    calls.add(call.toString());
                    return null;
                }));
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, viewer).commit();
        viewer.open(activity, ContentReaderFactory.createReader(book, TestBooks.KEY), location, cacheData);
        settle();
    }

    private void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static PageLocator at(String pageId) {
        return BasePageLocator.builder().pageId(pageId).build();
    }

    @Test
    public void opensTurnsPagesAndReopensWhereItWasWithThePageCounts() throws Exception {
        File book = book();
        open(book, at(null), null);
        assertTrue(calls.toString(), calls.contains("onRangeChanged 3 3"));
        assertTrue(calls.toString(), calls.contains("onParseFinished SUCCEEDED null"));

        viewer.goToPage(1);
        settle();
        assertEquals(1, ShadowViewerCore.latest().commands(22).size());
        assertTrue(calls.toString(), calls.contains("onOffsetChanged 1"));
        String position = viewer.getCurrentLocator().getPageId();
        String cache = viewer.getTitle();
        assertTrue(cache, cache.contains("\"pagecache\""));

        calls.clear();
        open(book, at(position), cache);
        assertEquals(1, ShadowViewerCore.latest().getPage());
        assertTrue(calls.toString(), calls.contains("onOffsetChanged 1"));
        assertEquals(3, ShadowViewerCore.latest().commands(60).get(0).get(1));
    }

    @Test
    public void tableOfContentsOpensAChapter() throws Exception {
        open(book(), at(null), null);
        List<PageLocator> toc = viewer.getPageLocators();
        assertEquals("Gamma", toc.get(2).getText());
        viewer.showLocator(toc.get(2), true);
        settle();
        assertEquals(2, ShadowViewerCore.latest().getPage());
        assertTrue(calls.toString(), calls.contains("onOffsetChanged 2"));
    }

    @Test
    public void textPreferencesReachTheRenderer() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("mdb_viewer_text", Context.MODE_PRIVATE).edit()
                .putInt("font_scale_ten", 15).putString("color_scheme", "black")
                .putString("line_space", "wide").putString("margin", "wide").commit();
        open(book(), at(null), null);
        ShadowViewerCore renderer = ShadowViewerCore.latest();
        assertEquals(24, last(renderer.commands(1), 3).get(2));
        assertEquals(0xA0A0A0FF, last(renderer.commands(33), -1).get(2));
        assertEquals(0x040404FF, last(renderer.commands(53), -1).get(2));
        assertTrue(((String) last(renderer.commands(55), -1).get(1)).contains("line-height: 1.6"));
        assertEquals(30, last(renderer.commands(44), -1).get(4));
    }

    @Test
    public void searchReachesTheRendererAndItsAnswerTheScreen() throws Exception {
        open(book(), at(null), null);
        View progress = ((android.view.ViewGroup) viewer.getView()).getChildAt(1);
        viewer.setFontFamily("gamma");
        settle();
        List<Object> find = ShadowViewerCore.latest().commands(29).get(0);
        assertEquals("gamma", find.get(3));
        assertEquals(2, ShadowViewerCore.latest().getPage());
        assertEquals(View.INVISIBLE, progress.getVisibility());
    }

    /** The latest command of a list, for command-1 settings the one with that sub code. */
    private static List<Object> last(List<List<Object>> commands, int sub) {
        for (int i = commands.size() - 1; i >= 0; i--) {
            if (sub < 0 || commands.get(i).get(1).equals(sub)) return commands.get(i);
        }
        throw new AssertionError("no command");
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
