/*
 * Builds a small reflowable EPUB as an ordered map of entry names to text and writes it as a zip
 * file. book returns a right-to-left package with two chapters, where the second spine item is
 * non-linear. It also includes an NCX and a nav document holding a nested table of contents and a
 * landmarks list. Callers may add entries to the returned map before write stores them. The tests
 * compare what the container parses against these fixed strings.
 */
package com.talbeza.bookreader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Builds the small reflowable EPUBs the bookreader tests open. */
public final class TestEpubs {
    /**
     * Public so tests can compare the bytes served for chapter one against it.
     */
    public static final String CH1 = "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>One</p></body></html>";

    /**
     * A right-to-left book: two chapters (the second non-linear), a nav document and an NCX,
     * plus the extra entries given. opfExtra goes into the metadata.
     */
    public static Map<String, String> book(boolean withNav, String opfExtra) {
        // A LinkedHashMap keeps insertion order, so write puts mimetype first in the zip, then the
        // entries below in order, then any the caller adds.
        Map<String, String> entries = new LinkedHashMap<>();
        entries.put("mimetype", "application/epub+zip");
        entries.put("META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\""
                + " xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
                + "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
                + "</rootfiles></container>");
        // The package declares the acm prefix so its mediaplayer meta can be found. opfExtra is
        // spliced into metadata and must be well-formed XML. The nav manifest item is present only
        // when withNav is true.
        entries.put("OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" version=\"3.0\" unique-identifier=\"id\""
                + " prefix=\"acm: http://www.access-company.com/2014/media#\"><metadata>"
                + "<dc:identifier id=\"id\">test</dc:identifier><dc:title>Test</dc:title><dc:date>2015-04-01</dc:date>"
                + "<meta property=\"acm:mediaplayer\">external</meta>" + opfExtra + "</metadata><manifest>"
                + (withNav ? "<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>" : "")
                + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                + "<item id=\"c1\" href=\"text/ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                + "<item id=\"c2\" href=\"text/ch2.xhtml\" media-type=\"application/xhtml+xml\"/>"
                + "</manifest><spine toc=\"ncx\" page-progression-direction=\"rtl\">"
                + "<itemref idref=\"c1\"/><itemref idref=\"c2\" linear=\"no\"/></spine></package>");
        // The nav file is always written; without its manifest item it is an unlisted file, so the
        // table of contents then comes from the NCX. "Part" is a span with no link, and chapter
        // one's label contains markup.
        entries.put("OEBPS/nav.xhtml", "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\""
                + " xmlns:epub=\"http://www.idpf.org/2007/ops\"><body><nav epub:type=\"toc\"><h1>Contents</h1><ol>"
                + "<li><a href=\"text/ch1.xhtml\">Chapter <em>1</em></a><ol><li><a href=\"text/ch1.xhtml#s1\">Section</a></li></ol></li>"
                + "<li><span>Part</span><ol><li><a href=\"text/ch2.xhtml\">Chapter 2</a></li></ol></li></ol></nav>"
                + "<nav epub:type=\"landmarks\"><ol><li><a epub:type=\"bodymatter\" href=\"text/ch1.xhtml\">Start</a></li></ol></nav>"
                + "</body></html>");
        // The Section navPoint is nested inside Chapter 1, and playOrder runs 1 to 3 in document
        // order.
        entries.put("OEBPS/toc.ncx", "<?xml version=\"1.0\"?><!DOCTYPE ncx PUBLIC \"-//NISO//DTD ncx 2005-1//EN\""
                + " \"http://www.daisy.org/z3986/2005/ncx-2005-1.dtd\"><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\""
                + " version=\"2005-1\"><navMap><navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>Chapter 1</text></navLabel>"
                + "<content src=\"text/ch1.xhtml\"/><navPoint id=\"n2\" playOrder=\"2\"><navLabel><text>Section</text></navLabel>"
                + "<content src=\"text/ch1.xhtml#s1\"/></navPoint></navPoint><navPoint id=\"n3\" playOrder=\"3\">"
                + "<navLabel><text>Chapter 2</text></navLabel><content src=\"text/ch2.xhtml\"/></navPoint></navMap></ncx>");
        entries.put("OEBPS/text/ch1.xhtml", CH1);
        entries.put("OEBPS/text/ch2.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>Two</p></body></html>");
        return entries;
    }

    public static File write(File file, Map<String, String> entries) throws IOException {
        // Each entry is written as UTF-8 with the stream's default deflate method, mimetype
        // included. Closing the stream writes the central directory, so the file is complete only
        // after the try block.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        // Returns the same file so a caller can write the book and open it in one expression.
        return file;
    }
}
