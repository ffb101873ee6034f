/*
 * Checks how ContentReader reads entries of a zipped book that TestBooks builds, using readers
 * from ContentReaderFactory. One test reads entries of an encrypted book with TestBooks.KEY and
 * without it. The other starts on half a zip and appends the rest while the reader is open, and
 * the reader reports the entry count through its listener. Both tests read through getItemStream.
 * waitFor idles the main looper between checks, so callbacks posted there run before each check.
 */
package jp.velvaro.mdbooks.io;

import android.os.Looper;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import jp.velvaro.mdbooks.TestBooks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContentReaderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void encryptedEntryReadsPlainWithTheBookKey() throws Exception {
        Map<String, byte[]> book = TestBooks.imageBook(2, true);
        File file = TestBooks.write(tmp.newFile("b.epub"), book, "OEBPS/content.opf");

        ContentReader reader = ContentReaderFactory.createReader(file, TestBooks.KEY);
        assertTrue(reader.open());
        assertTrue(reader.isCompletion());
        // The lookup name differs in case from the stored "OEBPS/content.opf" yet yields its
        // bytes, so item names are matched without regard to case.
        assertArrayEquals(book.get("OEBPS/content.opf"), IOUtils.toByteArray(reader.getItemStream("oebps/CONTENT.opf")));
        assertArrayEquals(book.get("mimetype"), IOUtils.toByteArray(reader.getItemStream("mimetype")));
        // A few bytes skipped at the start, a mark there, a read past the first block and a reset.
        byte[] opf = book.get("OEBPS/content.opf");
        InputStream in = reader.getItemStream("OEBPS/content.opf");
        in.skip(5);
        // The mark limit of 64 covers the 40 bytes read next, so reset goes back to offset 5: head
        // must equal opf[5..45) and the read after reset opf[5..end).
        in.mark(64);
        byte[] head = new byte[40];
        IOUtils.readFully(in, head);
        assertArrayEquals(Arrays.copyOfRange(opf, 5, 45), head);
        in.reset();
        assertArrayEquals(Arrays.copyOfRange(opf, 5, opf.length), IOUtils.toByteArray(in));
        reader.close();

        // The same entry still opens without a key, but its bytes differ from the plain ones, so
        // the key is what turns the stored bytes into them.
        ContentReader keyless = ContentReaderFactory.createReader(file, null);
        keyless.open();
        assertFalse(Arrays.equals(book.get("OEBPS/content.opf"), IOUtils.toByteArray(keyless.getItemStream("OEBPS/content.opf"))));
        keyless.close();
    }

    @Test
    public void growingFileAddsItemsAsTheyArrive() throws Exception {
        Map<String, byte[]> book = TestBooks.imageBook(2, true);
        byte[] zip = TestBooks.zip(book);
        File file = tmp.newFile("b.epub.tmp");
        // With half the zip on disk (for example 1000 of 2000 bytes), the later entries and the
        // zip's end are missing, so the count stays below book.size() and isCompletion is false.
        int cut = zip.length / 2;
        Files.write(file.toPath(), Arrays.copyOf(zip, cut));

        ContentReader reader = ContentReaderFactory.createReader(file, null);
        final int[] added = {0};
        // The one-slot array lets the lambda store the newest entry count the reader reports.
        reader.setListener(count -> added[0] = count);
        reader.open();
        waitFor(() -> added[0] > 0);
        assertFalse(reader.isCompletion());
        assertTrue(added[0] < book.size());

        // The file is opened for appending, so the second half lands after the first and completes
        // the zip.
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(zip, cut, zip.length - cut);
        }
        waitFor(() -> added[0] == book.size());
        assertTrue(reader.isCompletion());
        assertArrayEquals(book.get("OEBPS/nav.xhtml"), IOUtils.toByteArray(reader.getItemStream("OEBPS/nav.xhtml")));
        reader.close();
    }

    /**
     * Checks up to 500 times, 10 ms apart (about 5 s), idling the main looper each time so posted
     * listener calls run, then fails if the condition still does not hold.
     */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
