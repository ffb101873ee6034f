/*
 * Drives MainActivity with an ACTION_VIEW intent built from each app link, and checks what it
 * started and how the shared profile changed. Each run pumps the main loop until the activity
 * finishes or an error dialog appears. Every test talks to a local StoreServer started in setUp.
 * The profile singleton and the DB user outlive a test, so setUp switches to a fresh user and
 * tearDown clears the profile and its update flag. Started intents pile up in a field across calls
 * to start, so a later step can build the viewer from the last one.
 */
package jp.velvaro.mdviewer.main;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.velvaro.mdbooks.viewer.fragment.ViewerFragment;
import jp.velvaro.mdad.MDADDummyTracker;
import jp.velvaro.mdad.MDADManager;
import jp.velvaro.mdcms.MDCMSClient;
import jp.velvaro.mdcms.MDCMSProfile;
import jp.velvaro.mdcms.MDCMSStoreConfig;
import jp.velvaro.mdcms.TestStore;
import jp.velvaro.mdcms.result.object.MDCMSTicket;
import jp.velvaro.mdviewer.AppHost;
import jp.velvaro.mdviewer.R;
import jp.velvaro.mdviewer.data.DB;
import jp.velvaro.mdviewer.ticket.TicketCenter;
import jp.velvaro.mdviewer.viewer.ViewerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import storeserver.StoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** MainActivity's chain and the app links, against the store server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The profile is a per-application singleton, so what the activity writes into it during start
     * is what the assertions read back.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final MDCMSProfile profile = MDCMSProfile.getInstance(app);
    /**
     * requiredUpdateShowsNeedUpdateActivity swaps in a second server, so tearDown stops whichever
     * one is current.
     */
    private StoreServer server;
    /** The intents of the activities the app started, over the test. */
    private final List<Intent> intents = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestStore.start();
        AppConfig.getInstance(app).setAgreeTermsOfUse(true);
        // DB and the profile outlive a test, its database does not: start each as a new user.
        DB.switchUser("test" + System.nanoTime());
    }

    @After
    public void tearDown() {
        // Clearing the profile drops the logins the link tests make; the need-update flag is reset
        // on its own because requiredUpdateShowsNeedUpdateActivity leaves it set.
        server.stop();
        profile.clear();
        profile.setNeedUpdate(false);
    }

    /** Starts MainActivity with the link and runs it until it finishes or shows an error. */
    private List<String> start(String link) throws InterruptedException {
        // A null link gives an ACTION_VIEW intent with no data, which is how a plain launch is
        // run.
        Intent intent = new Intent(Intent.ACTION_VIEW, link == null ? null : Uri.parse(link));
        // setup() takes the activity through create, start and resume, so its start chain is
        // already under way when pumping begins.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The loop ends on either outcome, so a test that expects an error still gets control
        // back, with the dialog left on screen for errorText.
        AppHost.pump(() -> activity.isFinishing() || errorText() != null);
        List<String> started = new ArrayList<>();
        // Each intent is also appended to the intents field, so later steps can reuse one from an
        // earlier call.
        for (Intent next : AppHost.startedActivities(app)) {
            intents.add(next);
            // Explicit intents yield their component class name and implicit ones their data
            // string, so callers compare plain strings either way.
            started.add(next.getComponent() != null ? next.getComponent().getClassName() : next.getDataString());
        }
        return started;
    }

    /** The content of the error dialog on screen, if any. */
    private static String errorText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing MaterialDialog with a visible negative button counts as an error; any
        // other dialog yields null, so start keeps pumping past it.
        if (!(dialog instanceof MaterialDialog) || !dialog.isShowing()
                || ((MaterialDialog) dialog).getActionButton(DialogAction.NEGATIVE).getVisibility() != View.VISIBLE) {
            return null;
        }
        return ((MaterialDialog) dialog).getContentView().getText().toString();
    }

    @Test
    public void plainStartChecksTheVersionAndOpensTheLibrary() throws Exception {
        // A plain start must put the library first among the started activities.
        List<String> started = start(null);
        assertEquals("jp.velvaro.mdviewer.library.LibraryActivity", started.get(0));
        // Against the default server settings the version check leaves the update flag unset.
        assertTrue(!profile.isNeedUpdate());
    }

    @Test
    public void requiredUpdateShowsNeedUpdateActivity() throws Exception {
        // The settings written here require app version 99.0.0, which the test expects to be above
        // the app's own, and the server is started on port 0 so it takes a free port.
        File data = Files.createTempDirectory("store").toFile();
        new File(data, "permits").mkdir();
        Files.write(new File(data, "settings.properties").toPath(), "version=1.1.0\napp_require=99.0.0\n".getBytes());
        server.stop();
        server = new StoreServer(data).start(0);
        // Without this the client would still call the server from setUp, which was just stopped.
        MDCMSClient.setStoreConfig(MDCMSStoreConfig.forServer("http://127.0.0.1:" + server.getPort(), "jp.velvaro.mdviewer"));

        List<String> started = start(null);
        assertTrue(profile.isNeedUpdate());
        // The library must not follow, so the update screen stops the normal chain.
        assertTrue(started.contains("jp.velvaro.mdviewer.update.NeedUpdateActivity"));
        assertTrue(!started.contains("jp.velvaro.mdviewer.library.LibraryActivity"));
    }

    @Test
    public void loginLinkLogsInOrShowsTheError() throws Exception {
        // result=0 is a failed login: the login-check message shows as an error and no account is
        // kept.
        start("mdviewer://login?result=0&assertionid=a1");
        assertEquals(app.getString(R.string.sequence_check_login_form), errorText());
        assertNull(profile.getAccount());

        // Dismissed so that the next start's errorText does not see this old dialog and stop
        // pumping at once.
        ShadowDialog.getLatestDialog().dismiss();
        start("mdviewer://login?result=1&assertionid=a" + System.nanoTime());
        assertNotNull(profile.getAccount());
        assertTrue(profile.isLoggedIn());
    }

    @Test
    public void guestLinkLogsOut() throws Exception {
        start("mdviewer://login?result=1&assertionid=a" + System.nanoTime());
        assertTrue(profile.isLoggedIn());
        // The guest link drops the account the login before it set.
        start("mdviewer://guest");
        assertNull(profile.getAccount());
    }

    @Test
    public void sampleLinkDownloadsAndOpensTheSample() throws Exception {
        // As a guest, the sample is stored as the user book mdstore/omf0001, its file is written,
        // and the viewer is started.
        List<String> started = start("mdviewer://sample?permitid=omf0001&serviceid=mdstore");
        assertNull(errorText());
        assertNotNull(DB.findUserBook("mdstore/omf0001"));
        assertTrue(AppFile.getBookFile("mdstore/omf0001").isFile());
        assertTrue(started.contains("jp.velvaro.mdviewer.viewer.ViewerActivity"));

        // signed in, the same link opens the file already on the device as the account's own book
        start("mdviewer://login?result=1&assertionid=a" + System.nanoTime());
        // This second run relies on the file written by the first, so the two halves must stay in
        // this order.
        start("mdviewer://sample?permitid=omf0001&serviceid=mdstore");
        assertNull(errorText());
        // Built from the last recorded intent, the one this sample link started, then pumped until
        // the viewer fragment is ready.
        ViewerFragment viewer = (ViewerFragment) Robolectric.buildActivity(ViewerActivity.class, intents.get(intents.size() - 1))
                .setup().get().getSupportFragmentManager().findFragmentByTag("viewer");
        AppHost.pump(viewer::isReady);
        assertTrue(viewer.isReady());
    }

    @Test
    public void productLinkLogsInThenShowsTheRefusal() throws Exception {
        // The download link carries an assertion id, so it logs in before the store refuses the
        // permit; no book file is written.
        start("mdviewer://download?permitid=omf0002&serviceid=mdstore&assertionid=a" + System.nanoTime());
        assertTrue(profile.isLoggedIn());
        assertTrue(errorText().contains("この作品のライセンスは発行できません"));
        assertTrue(!AppFile.getBookFile("mdstore/omf0002").exists());
    }

    @Test
    public void placementLinkReachesTheAdTracker() throws Exception {
        List<String> names = new ArrayList<>();
        // The tracker is a static field, so it is put back to null right after start to keep the
        // override out of other tests.
        MDADManager.tracker = new MDADDummyTracker() {
            @Override
            public void handlePlacement(String name) {
                names.add(name);
            }
        };
        start("mdviewer://placement?name=banner1");
        MDADManager.tracker = null;
        // Exactly one placement is handled, with the name taken from the link's query.
        assertEquals(List.of("banner1"), names);
    }

    @Test
    public void ticketLinkUsesTheTicketOrShowsTheRefusal() throws Exception {
        String aid = "a" + System.nanoTime();
        // Logging in first makes profile.getAccount() the account that receives the ticket; the
        // link then reuses the same assertion id.
        TestStore.await(MDCMSClient.getInstance(app).login(aid));
        server.addTicket(profile.getAccount(), "mdstore", "T1", 300);
        start("mdviewer://ticket?ticketid=T1&serviceid=mdstore&assertionid=" + aid);
        assertNull(errorText());
        // Asked of the server rather than the app, so the check sees the stored state:
        // transferred, and bound to this device's code.
        MDCMSTicket ticket = TestStore.await(MDCMSClient.getInstance(app).checkTickets(new String[]{"T1"}, "mdstore")).ticket.get(0);
        assertEquals(MDCMSTicket.Status.Transferred, ticket.status);
        assertEquals(profile.getDeviceCode(), ticket.devicecode);
        assertEquals("T1", TicketCenter.getInstance().getLastTicketInfo().getTicketId());

        // a ticket the account does not hold: the server finds none, the app refuses it
        start("mdviewer://ticket?ticketid=T2&serviceid=mdstore&assertionid=" + aid);
        assertTrue(errorText().contains("A008"));
    }
}
