/*
 * Runs the reading-time ticket flow end to end. setUp logs a fresh account into a local store
 * server, records a permit and right for book b1 of the mdstore service, and writes a two-page
 * image book to its file, so each test can open it in ViewerActivity. transfer gives the account a
 * ticket on the server and runs the app's own transfer sequence. read advances the main looper
 * clock so the viewer counts reading time. header, status and confirmTimeOver read back the
 * counter, the server's ticket state and the dialogs; the viewer controller stays in a field so a
 * test can pause, finish and reopen it.
 */
package jp.velvaro.mdviewer.ticket;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.time.Duration;

import jp.velvaro.mdbooks.TestBooks;
import jp.velvaro.mdbooks.viewer.fragment.ViewerFragment;
import jp.velvaro.mdcms.MDCMSClient;
import jp.velvaro.mdcms.MDCMSProfile;
import jp.velvaro.mdcms.TestStore;
import jp.velvaro.mdcms.result.object.MDCMSPermit;
import jp.velvaro.mdcms.result.object.MDCMSTicket;
import jp.velvaro.mdviewer.R;
import jp.velvaro.mdviewer.data.DB;
import jp.velvaro.mdviewer.data.model.UserBook;
import jp.velvaro.mdviewer.main.AppBook;
import jp.velvaro.mdviewer.main.AppException;
import jp.velvaro.mdviewer.main.AppFile;
import jp.velvaro.mdviewer.main.AppSequence;
import jp.velvaro.mdviewer.viewer.ViewerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import storeserver.StoreServer;

import static jp.velvaro.mdcms.TestStore.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reading a book of the store's service under a reading-time ticket, and its reading limit. */
@RunWith(RobolectricTestRunner.class)
public class TicketTest {
    private static final String SERVICE = "mdstore";
    private final Application app = RuntimeEnvironment.getApplication();
    private final MDCMSClient client = MDCMSClient.getInstance(app);
    private StoreServer server;
    /**
     * The server account of the login made in setUp; every ticket is added for it.
     */
    private String account;
    /**
     * Set by openViewer and replaced when a test reopens the book.
     */
    private ActivityController<ViewerActivity> viewer;

    @Before
    public void setUp() throws Exception {
        server = TestStore.start();
        // DB and the profile outlive a test, its database does not: start each as a new user.
        DB.switchUser("t" + System.nanoTime());
        await(client.login("a" + System.nanoTime()));
        account = MDCMSProfile.getInstance(app).getAccount();
        MDCMSPermit permit = new MDCMSPermit();
        permit.service_id = SERVICE;
        // Chained assignment: each of these ids and names is b1, so the book's path is mdstore/b1,
        // the key the DB and AppFile lookups use.
        permit.permit_id = permit.permit_name = permit.title_id = permit.title_name = permit.title_read = "b1";
        permit.author_id = permit.author_name = permit.author_read = "a";
        permit.publisher_id = "pub";
        // A null limit here; aReadingLimitInThePastIsRefused later replaces the right with dated
        // ones.
        DB.addRight(TestBooks.KEY, null, DB.addPermit(permit));
        File file = AppFile.getBookFile(SERVICE + "/b1");
        // The service directory under the fresh user's storage is created before the book is
        // written into it.
        file.getParentFile().mkdirs();
        TestBooks.write(file, TestBooks.imageBook(2, false));
    }

    @After
    public void tearDown() {
        server.stop();
        MDCMSProfile.getInstance(app).clear();
    }

    /** The account gets the ticket, and the app uses it as the `ticket` link does. */
    private void transfer(String ticketId, int seconds) throws Exception {
        server.addTicket(account, SERVICE, ticketId, seconds);
        // await blocks until the transfer queue completes, so the ticket is already in use when a
        // test opens the viewer.
        await(new AppSequence(app).enqueueTicketTransfer(ticketId, SERVICE).getQueue());
    }

    private void openViewer() {
        viewer = Robolectric.buildActivity(ViewerActivity.class,
                ViewerActivity.createIntent(app, new AppBook(DB.findUserBook(SERVICE + "/b1")))).setup();
        // The viewer fragment is added under the tag viewer only after setup, so the check allows
        // for it being null before it reports ready.
        TestStore.until(() -> {
            Fragment f = viewer.get().getSupportFragmentManager().findFragmentByTag("viewer");
            return f != null && ((ViewerFragment) f).isReady();
        });
    }

    private static void read(int seconds) {
        // idleFor moves the paused main looper's clock forward and runs what comes due, so the
        // viewer's timers see that many seconds go by without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String header() {
        // The overlay's time label, shown as mm:ss of the time read under the current ticket.
        return ((TextView) viewer.get().findViewById(R.id.overlay_time_label)).getText().toString();
    }

    private MDCMSTicket.Status status(String ticketId) throws Exception {
        // Queries the server, so the status is what the store holds.
        return await(client.checkTickets(new String[]{ticketId}, SERVICE)).ticket.get(0).status;
    }

    /** Confirms the time-over dialog and waits for the ticket list. */
    private AlertDialog confirmTimeOver() {
        MaterialDialog timeOver = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The time-over prompt must carry the app's ticket_time_over text before it is confirmed.
        assertEquals(app.getString(R.string.ticket_time_over), timeOver.getContentView().getText().toString());
        timeOver.getActionButton(DialogAction.POSITIVE).performClick();
        // Polls until the ticket list has replaced the time-over prompt as the latest dialog.
        TestStore.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void readingUnderATicketCountsAndReportsTheRemainingTime() throws Exception {
        transfer("T-read", 300);
        openViewer();
        // Three seconds read show as 00:03.
        read(3);
        assertEquals("00:03", header());

        // Pausing reports the time read to the server: 300 - 3 leaves 297 seconds on the ticket.
        viewer.pause();
        TestStore.until(() -> TicketCenter.getInstance().getLastTicketInfo().isActive());
        assertEquals(297, await(client.checkTickets(new String[]{"T-read"}, SERVICE)).ticket.get(0).time);
    }

    @Test
    public void timeOverOffersTheTicketListThenAPickedTicketCountsAndCancelClosesTheViewer() throws Exception {
        // T-short holds only 2 seconds, so reading 3 runs past it and brings up the time-over
        // prompt; T-next exists only on the server so far.
        transfer("T-short", 2);
        server.addTicket(account, SERVICE, "T-next", 5);
        openViewer();
        read(3);

        AlertDialog list = confirmTimeOver();
        // One row, T-next: the spent T-short is not offered.
        assertEquals(1, list.getListView().getCount());
        // Picking the row transfers T-next; the poll waits until it becomes the last ticket info.
        list.getListView().performItemClick(null, 0, 0);
        TestStore.until(() -> "T-next".equals(TicketCenter.getInstance().getLastTicketInfo().getTicketId()));
        assertEquals(MDCMSTicket.Status.Used, status("T-short"));
        read(2);
        // The counter starts again for the new ticket: 2 seconds read show 00:02.
        assertEquals("00:02", header());

        server.addTicket(account, SERVICE, "T-last", 60);
        // T-next's 5 seconds run out after 2 + 4 = 6 read; cancelling the list that follows closes
        // the viewer without taking T-last.
        read(4);
        confirmTimeOver().cancel();
        TestStore.until(() -> viewer.get().isFinishing());

        // opened again with no time left, the book asks for a ticket at once
        viewer.pause().stop().destroy();
        // The first viewer is fully destroyed before a new one opens the same book.
        openViewer();
        confirmTimeOver().cancel();
        TestStore.until(() -> viewer.get().isFinishing());
    }

    @Test
    public void aReadingLimitInThePastIsRefused() throws Exception {
        // A plain activity plays the library, so the activities started by the sequence can be
        // read from its shadow.
        Activity library = Robolectric.buildActivity(Activity.class).setup().get();
        UserBook userBook = DB.findUserBook(SERVICE + "/b1");
        // A limit in the past: the open sequence fails with an AppException whose detail carries
        // A010, and nothing is started.
        DB.addRight(TestBooks.KEY, "20000101000000", userBook);
        AppException e = TestStore.failure(new AppSequence(library).openUserBook(userBook.getUserBookId(), SERVICE + "/b1").getQueue(), AppException.class);
        assertTrue(e.getDetailMessage().contains("A010"));
        assertNull(shadowOf(library).getNextStartedActivity());

        // A limit in the future lets the same sequence start ViewerActivity.
        DB.addRight(TestBooks.KEY, "20991231000000", userBook);
        await(new AppSequence(library).openUserBook(userBook.getUserBookId(), SERVICE + "/b1").getQueue());
        assertEquals(ViewerActivity.class.getName(), shadowOf(library).getNextStartedActivity().getComponent().getClassName());
    }
}
