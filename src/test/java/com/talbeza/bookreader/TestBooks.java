/*
 * Builds fixed-layout EPUBs in memory as maps from entry name to bytes, reads entries back by name
 * without a zip, and pumps Robolectric's main looper until an asynchronous condition holds. epub
 * writes a container.xml that points at OEBPS/book.opf. It adds one XHTML page and one PNG per
 * spread property, plus the package and nav documents listing them in matching order. waitFor
 * advances frames so loader threads can post results to the main thread and view scrollers can
 * run.
 */
package com.talbeza.bookreader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Small books for the fixed-layout tests, built in memory, and a wait that runs the main looper
 * while the loader threads work.
 */
final class TestBooks {
    private TestBooks() {
    }

    /** A plain PNG of the given size. */
    static byte[] png(int width, int height) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A new RGB image that is never drawn on stays black; the tests depend only on its
            // size.
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            // Writing to a memory stream is not expected to fail, so a failure stops the test as
            // an error instead of being declared as a checked exception.
            throw new AssertionError(e);
        }
    }

    /**
     * A fixed-layout EPUB of pages p1..pN, each an XHTML page showing imgN.png through SVG. The
     * first page links to the last one. spreadProperties gives each itemref's properties.
     */
    static Map<String, byte[]> epub(String direction, String... spreadProperties) {
        Map<String, byte[]> files = new HashMap<>();
        put(files, "META-INF/container.xml", "<container xmlns='urn:oasis:names:tc:opendocument:xmlns:container'>"
                + "<rootfiles><rootfile full-path='OEBPS/book.opf' media-type='application/oebps-package+xml'/>"
                + "</rootfiles></container>");
        StringBuilder manifest = new StringBuilder("<item id='nav' href='nav.xhtml' media-type='application/xhtml+xml' properties='nav'/>");
        StringBuilder spine = new StringBuilder();
        StringBuilder nav = new StringBuilder();
        // The number of property strings sets the page count. With none, the spine is empty and
        // the book has no pages.
        int count = spreadProperties.length;
        for (int i = 1; i <= count; i++) {
            manifest.append("<item id='p").append(i).append("' href='p").append(i)
                    .append(".xhtml' media-type='application/xhtml+xml'/><item id='i").append(i)
                    .append("' href='img").append(i).append(".png' media-type='image/png'/>");
            spine.append("<itemref idref='p").append(i).append("' properties='")
                    .append(spreadProperties[i - 1]).append("'/>");
            nav.append("<li><a href='p").append(i).append(".xhtml'>Page ").append(i).append("</a></li>");
            // Only page 1 gets a link: a rectangle over the top-left 300x400 of the 600x800
            // viewBox, pointing at the last page. With three properties it points at p3.xhtml;
            // with one, page 1 links to itself.
            String link = i == 1 ? "<a xlink:href='p" + count + ".xhtml'><rect x='0' y='0' width='300' height='400'/></a>" : "";
            put(files, "OEBPS/p" + i + ".xhtml", "<html xmlns='http://www.w3.org/1999/xhtml'><body>"
                    + "<svg xmlns='http://www.w3.org/2000/svg' xmlns:xlink='http://www.w3.org/1999/xlink' viewBox='0 0 600 800'>"
                    + "<image width='600' height='800' xlink:href='img" + i + ".png'/>" + link + "</svg></body></html>");
            // The image goes in as raw bytes, unlike the text entries that pass through put.
            files.put("OEBPS/img" + i + ".png", png(600, 800));
        }
        // The package document is written after the loop because it embeds the manifest and spine
        // built there; direction goes into page-progression-direction exactly as given.
        put(files, "OEBPS/book.opf", "<package xmlns='http://www.idpf.org/2007/opf' version='3.0'>"
                + "<metadata xmlns:dc='http://purl.org/dc/elements/1.1/'><dc:title>Fixed</dc:title>"
                + "<meta property='rendition:layout'>pre-paginated</meta></metadata>"
                + "<manifest>" + manifest + "</manifest>"
                + "<spine page-progression-direction='" + direction + "'>" + spine + "</spine></package>");
        put(files, "OEBPS/nav.xhtml", "<html xmlns='http://www.w3.org/1999/xhtml' xmlns:epub='http://www.idpf.org/2007/ops'>"
                + "<body><nav epub:type='toc'><ol>" + nav + "</ol></nav></body></html>");
        return files;
    }

    private static void put(Map<String, byte[]> files, String path, String text) {
        files.put(path, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Opens the in-memory files by name, as a container's openStream does. */
    static InputStream open(Map<String, byte[]> files, String name) throws IOException {
        byte[] bytes = files.get(name);
        // A missing name throws FileNotFoundException instead of returning null, so callers see
        // the same failure as for an absent zip entry.
        if (bytes == null) {
            throw new FileNotFoundException(name);
        }
        return new ByteArrayInputStream(bytes);
    }

    /**
     * Runs the main looper frame by frame, drawing the window as the system would (which runs the
     * views' scrollers), until the condition holds, for at most 10 s.
     */
    static void waitFor(View view, BooleanSupplier condition) {
        // A 1x1 bitmap is enough, because the draw pass is run only for its side effects and the
        // pixels are never read.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // 500 rounds of 16 ms of looper time make the 10 s limit. The condition is checked before
        // each round, so a condition that already holds returns without idling.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            // Advances the looper clock by one frame and runs every message that falls due,
            // including those posted by loader threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            view.getRootView().draw(canvas);
            try {
                // The real sleep gives background threads wall-clock time to post their results,
                // since idling only moves the looper's own clock.
                Thread.sleep(4);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The condition is checked once more after the loop, so a timeout fails with a message
        // instead of returning silently.
        assertTrue("timed out", condition.getAsBoolean());
    }
}
