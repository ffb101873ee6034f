/*
 * Runs ContentsDownloader under Robolectric against a local store server that is started before,
 * and stopped after, every test. One test seeds a partial temp file, then checks that the finished
 * download keeps those bytes and removes the temp file. The other cancels a download and checks
 * that neither the file nor its temp file remains.
 */
package jp.welrovik.contentsdownloader;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import jp.velvaro.mdcms.MDCMSClient;
import jp.velvaro.mdcms.TestStore;
import jp.velvaro.mdcms.result.object.MDCMSPermit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storeserver.StoreServer;

import static jp.velvaro.mdcms.TestStore.await;
import static jp.velvaro.mdcms.TestStore.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContentsDownloaderTest {
    private StoreServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = TestStore.start();
        context = RuntimeEnvironment.getApplication();
        ContentsDownloader.init(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void sampleDownloadResumesFromAPartialTmp() throws Exception {
        MDCMSClient client = MDCMSClient.getInstance(context);
        // The URL comes in two steps: first the permit for omf0001 in mdstore, then a download
        // request built from that permit's id, service and type.
        MDCMSPermit permit = await(client.getPermitDetail("omf0001", "mdstore")).permit;
        String url = await(client.download(permit.permit_id, permit.service_id, permit.permit_type)).url;

        // 1000 bytes already there (zeros, to tell them apart): only the rest is fetched and appended.
        File file = new File(context.getFilesDir(), "Books/mdstore/omf0001");
        File tmp = ContentsDownloader.getTempFile(file);
        tmp.getParentFile().mkdirs();
        Files.write(tmp.toPath(), new byte[1000]);
        ContentDownloadTask task = ContentsDownloader.getInstance().download("mdstore/omf0001", file, Uri.parse(url));
        // Fail ends the wait too, so a failed download is reported by the status assertion below.
        until(() -> task.getStatus() == DLStatus.Completed || task.getStatus() == DLStatus.Fail);

        byte[] expected = Files.readAllBytes(new File("stubs/server/data/books/colour_pages.epub").toPath());
        // The expected bytes are the served epub with its first 1000 bytes zeroed like the seed.
        // An epub is a zip file whose header is not zeros, so a full refetch would fail the
        // comparison.
        Arrays.fill(expected, 0, 1000, (byte) 0);
        assertEquals(DLStatus.Completed, task.getStatus());
        assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
        assertFalse(tmp.exists());
    }

    @Test
    public void cancelStopsTheDownload() {
        File file = new File(context.getFilesDir(), "Books/mdstore/txt0001");
        Uri uri = Uri.parse("http://127.0.0.1:" + server.getPort() + "/books/short_walk.epub");
        ContentDownloadTask task = ContentsDownloader.getInstance().download("mdstore/txt0001", file, uri);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DLStatus.Active, task.getStatus());

        task.cancel();
        // Cancelled has no completion to wait on, so the test waits a fixed 500 ms before checking
        // the status and the files.
        long end = System.currentTimeMillis() + 500;
        until(() -> System.currentTimeMillis() > end);
        assertEquals(DLStatus.Cancelled, task.getStatus());
        assertFalse(file.exists());
        assertFalse(ContentsDownloader.getTempFile(file).exists());
    }
}
