/*
 * Checks that OcfContentProvider serves the entries of a registered EPUB container over content
 * URIs. The test installs the provider under the package name plus ".ocfcontentprovider" and
 * writes a book with an extra media entry to a temp file. It then registers the container to get a
 * UriConverter, reads two entries back through the ContentResolver, and unregisters, checking that
 * the container lookup is gone. Registering must come before toContentUri and reading, and the
 * container is closed only after it is unregistered.
 */
package com.talbeza.bookreader;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import com.talbeza.bookreader.container.ReflowableEpubZipContainer;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OcfContentProviderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Opens the URI read-only through the resolver, which calls into the provider, and decodes
     * every byte as UTF-8; try-with-resources closes the descriptor.
     */
    private static String read(Context context, Uri uri) throws Exception {
        try (AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(uri, "r")) {
            return new String(IOUtils.toByteArray(fd.createInputStream()), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void servesAFileOfTheOpenedBookByItsContentUri() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Without this Robolectric setup the resolver has no provider for the authority, and
        // openAssetFileDescriptor fails.
        Robolectric.setupContentProvider(OcfContentProvider.class, context.getPackageName() + ".ocfcontentprovider");
        Map<String, String> book = TestEpubs.book(true, "");
        // The space in the entry name checks that the path survives being put into a URI and read
        // back.
        book.put("OEBPS/media/a b.mp3", "ID3 audio");
        ReflowableEpubZipContainer container = new ReflowableEpubZipContainer(TestEpubs.write(tmp.newFile(), book));

        OcfContentProvider.UriConverter converter =
                OcfContentProvider.registerContainer(context.getPackageName(), container);
        Uri uri = converter.toContentUri("OEBPS/text/ch1.xhtml");
        // The numeric segment after "content/" differs per registration, so the pattern matches
        // any digits there.
        assertTrue(uri.toString(), uri.toString().matches(
                "content://jp\\.velvaro\\.mdviewer\\.ocfcontentprovider/content/\\d+/OEBPS/text/ch1\\.xhtml"));
        assertEquals(TestEpubs.CH1, read(context, uri));
        // Media files go through the provider's file cache.
        assertEquals("ID3 audio", read(context, converter.toContentUri("OEBPS/media/a b.mp3")));

        assertEquals(container, OcfContentProvider.unregisterContainer(context.getPackageName(), converter));
        // Stripping the entry path leaves the container's base URI, which must resolve to no
        // container once unregistered.
        assertNull(OcfContentProvider.getContainer(uri.toString().replace("OEBPS/text/ch1.xhtml", "")));
        container.close();
    }
}
