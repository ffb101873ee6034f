/*
 * Opens the zip-backed reflowable EPUBs from TestEpubs and checks what ReflowableEpubZipContainer
 * parses from them. That covers the root file, the spine and its linear flags, metadata, spread
 * layout, the FileProvider the renderer reads through, and the table of contents from either the
 * nav document or the NCX. Each test writes a fresh temp file, opens a container on it, and closes
 * it at the end. NcxParser is also called directly on the NCX text.
 */
package com.talbeza.bookreader.container;

import com.talbeza.bookreader.TestEpubs;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.welvimex.android.chogazo.core.epub.NonLinearSpineItemMode;
import jp.welvimex.android.mars.core.FileProvider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReflowableEpubTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each call gets a new file from the rule, which deletes it after the test.
     */
    private ReflowableEpubZipContainer open(Map<String, String> book) throws Exception {
        return new ReflowableEpubZipContainer(TestEpubs.write(tmp.newFile(), book));
    }

    /**
     * Flattens a navigation list to "text -> uri" strings so whole tables compare as lists; an
     * item with no link shows as "null".
     */
    private static List<String> toc(EpubNavigationList list) {
        List<String> result = new ArrayList<>();
        for (NavigationItem item : list.getItems()) {
            result.add(item.getText() + " -> " + item.getUri());
        }
        return result;
    }

    @Test
    public void opensContainerPackageAndSpine() throws Exception {
        ReflowableEpubZipContainer container = open(TestEpubs.book(true, ""));
        // container.xml lists a single rootfile, so the preferred index is 0.
        assertEquals(0, container.getPreferredRootFileIndex());
        assertEquals(NonLinearSpineItemMode.SHOWN_AS_NORMAL_PAGES, container.getNonLinearSpineItemMode());

        EpubPublication publication = container.getPublication();
        assertEquals(PageProgressionDirection.RIGHT_TO_LEFT, publication.getPageProgressionDirection());
        // The value comes from the acm:mediaplayer meta, looked up by the name after the prefix.
        assertEquals(Collections.singletonList("external"), publication.getItemPaths("mediaplayer"));

        SpineItemRef[] spine = publication.getSpineItemRefs();
        assertEquals(2, spine.length);
        // getPath resolves the href against the package file's folder, OEBPS, while getHref keeps
        // the relative form from the manifest.
        assertEquals("OEBPS/text/ch1.xhtml", spine[0].getManifestItem().getPath());
        assertEquals("text/ch2.xhtml", spine[1].getManifestItem().getHref());
        assertTrue(spine[0].isLinear());
        assertFalse(spine[1].isLinear());
        // With no rendition metadata in the package, an item takes the default spread layout.
        assertEquals(SpreadLayoutSpec.DEFAULT, spine[0].getSpreadLayout());

        // The renderer reads the book's files through the container's FileProvider.
        FileProvider files = container.createFileProvider(null);
        byte[] ch1 = TestEpubs.CH1.getBytes(StandardCharsets.UTF_8);
        // The size and bytes must match the UTF-8 text stored for the entry exactly.
        assertEquals(ch1.length, files.getContentSize("OEBPS/text/ch1.xhtml"));
        assertArrayEquals(ch1, IOUtils.toByteArray(files.getInputStream("OEBPS/text/ch1.xhtml")));
        assertTrue(files.isScrambled("OEBPS/img/P001.JPG"));
        container.close();
    }

    @Test
    public void viewportMetaMakesItemsPrePaginated() throws Exception {
        // A rendition:viewport meta alone makes the items pre-paginated, with the viewport parsed
        // from its content and the other spread settings at their defaults.
        ReflowableEpubZipContainer container = open(TestEpubs.book(true,
                "<meta property=\"rendition:viewport\">width=600, height=800</meta>"));
        SpineItemRef item = container.getPublication().getSpineItemRefs()[0];
        assertEquals(new SpreadLayoutSpec(SpreadLayoutSpec.PageSpread.AUTO, SpreadLayoutSpec.PageSide.DEFAULT,
                SpreadLayoutSpec.DeviceOrientation.BOTH, ViewportProperties.parse("width=600, height=800"),
                SpreadLayoutSpec.RenditionLayout.PREPAGINATED, SpreadLayoutSpec.RenditionSpread.AUTO,
                SpreadLayoutSpec.AccessScroll.NONE, SpreadLayoutSpec.AccessOrientation.BOTH,
                SpreadLayoutSpec.RenditionLayout.UNDEFINED), item.getSpreadLayout());
        container.close();
    }

    @Test
    public void tableOfContentsFromNavDocument() throws Exception {
        ReflowableEpubZipContainer container = open(TestEpubs.book(true, ""));
        EpubPublication publication = container.getPublication();
        // Nested items follow their parents in document order, hrefs are resolved against the
        // package folder keeping any fragment, and the markup in chapter one's label is reduced to
        // its text.
        assertEquals(List.of("Chapter 1 -> OEBPS/text/ch1.xhtml", "Section -> OEBPS/text/ch1.xhtml#s1",
                "Part -> null", "Chapter 2 -> OEBPS/text/ch2.xhtml"), toc(publication.getNavigationList("toc")));
        assertEquals(List.of("Start -> OEBPS/text/ch1.xhtml"), toc(publication.getNavigationList("landmarks")));
        container.close();
    }

    @Test
    public void tableOfContentsFromNcx() throws Exception {
        // Without the nav item the NCX is used, so the unlinked "Part" heading does not appear.
        ReflowableEpubZipContainer container = open(TestEpubs.book(false, ""));
        assertEquals(List.of("Chapter 1 -> OEBPS/text/ch1.xhtml", "Section -> OEBPS/text/ch1.xhtml#s1",
                "Chapter 2 -> OEBPS/text/ch2.xhtml"), toc(container.getPublication().getNavigationList("toc")));
        container.close();

        // Nesting gives the depth; the playOrder attribute gives the play order.
        Ncx ncx = NcxParser.parse(URI::create, new InputSource(new ByteArrayInputStream(
                TestEpubs.book(false, "").get("OEBPS/toc.ncx").getBytes(StandardCharsets.UTF_8))));
        // Section is nested inside Chapter 1, giving depths 1, 2, 1.
        assertEquals(List.of(1, 2, 1), List.of(ncx.navPoints.get(0).depth, ncx.navPoints.get(1).depth, ncx.navPoints.get(2).depth));
        assertEquals(3, ncx.navPoints.get(2).playOrder);
    }
}
