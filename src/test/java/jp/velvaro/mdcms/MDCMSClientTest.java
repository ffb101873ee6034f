/*
 * Runs MDCMSClient against a local StoreServer started through TestStore, covering the version
 * check, login and logout, the download list, a refused download and tickets. setUp starts a new
 * server and clears the shared MDCMSProfile singleton, so no login, account or update flag carries
 * over from another test, and tearDown stops the server. Every client call returns a promise;
 * await unwraps its value, and failure returns its exception.
 */
package jp.velvaro.mdcms;

import java.util.List;

import jp.velvaro.mdcms.result.MDCMSTicketListResult;
import jp.velvaro.mdcms.result.MDCMSReportTimeResult;
import jp.velvaro.mdcms.result.MDCMSUseTicketResult;
import jp.velvaro.mdcms.result.object.MDCMSPermit;
import jp.velvaro.mdcms.result.object.MDCMSTicket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storeserver.StoreServer;

import static jp.velvaro.mdcms.TestStore.await;
import static jp.velvaro.mdcms.TestStore.failure;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MDCMSClientTest {
    private StoreServer server;
    private MDCMSClient client;
    private MDCMSProfile profile;

    @Before
    public void setUp() throws Exception {
        // TestStore.start also points the client's store config at this server's port.
        server = TestStore.start();
        client = MDCMSClient.getInstance(RuntimeEnvironment.getApplication());
        profile = MDCMSProfile.getInstance(RuntimeEnvironment.getApplication());
        profile.clear();
        // Set back to false so the version test starts from a known flag.
        profile.setNeedUpdate(false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void versionCheckSetsNeedUpdateBelowTheRequiredVersion() throws Exception {
        // 1.0.0 leaves the flag false and 0.9.1 sets it, so the required version is above 0.9.1
        // and no higher than 1.0.0.
        await(client.checkVersion("1.0.0"));
        assertFalse(profile.isNeedUpdate());
        await(client.checkVersion("0.9.1"));
        assertTrue(profile.isNeedUpdate());
    }

    @Test
    public void loginCheckLoginLogout() throws Exception {
        await(client.login("aid-1"));
        assertTrue(profile.isLoggedIn());
        assertEquals("aid-1", profile.getAssertionId());
        // checkLogin answers with the same account that login stored in the profile.
        assertEquals(profile.getAccount(), await(client.checkLogin()).account);

        await(client.logout());
        assertFalse(profile.isLoggedIn());
        assertNull(profile.getAssertionId());
    }

    @Test
    public void needLoginAnswerClearsTheProfile() {
        // An account with no login session: the server answers retDetail 8001, and the client
        // leaves the profile logged out.
        profile.setAccount("u-no-session");
        MDCMSException e = failure(client.getDownloadList(), MDCMSException.class);
        assertEquals("8001", e.getRetDetail());
        assertFalse(profile.isLoggedIn());
    }

    @Test
    public void downloadListHoldsOnlyWhatATestAdded() throws Exception {
        await(client.login("aid-2"));
        // A new login sees an empty list; after addPurchase, omf0002 is the only permit, a Product
        // with a download time.
        assertTrue(await(client.getDownloadList()).permit_list.isEmpty());

        server.addPurchase(profile.getAccount(), "mdstore", "omf0002");
        List<MDCMSPermit> list = await(client.getDownloadList()).permit_list;
        assertEquals(1, list.size());
        assertEquals("omf0002", list.get(0).permit_id);
        assertEquals(MDCMSPermit.Type.Product, list.get(0).permit_type);
        assertNotNull(list.get(0).getDownloadTime());
    }

    @Test
    public void productDownloadIsRefusedWithTheServerMessage() throws Exception {
        await(client.login("aid-3"));
        server.addPurchase(profile.getAccount(), "mdstore", "omf0002");
        // The server refuses the license with retDetail 5001, and the server's message text
        // becomes the exception's message.
        MDCMSException e = failure(client.download("omf0002", "mdstore", MDCMSPermit.Type.Product), MDCMSException.class);
        assertEquals("この作品のライセンスは発行できません", e.getMessage());
        assertEquals("5001", e.getRetDetail());
    }

    @Test
    public void ticketRoundTrip() throws Exception {
        await(client.login("aid-4"));
        assertTrue(await(client.getTicketBasic("mdstore")).ticket.isEmpty());

        // addTicket creates ticket T1 for mdstore, which first reads as Available and Basic.
        server.addTicket(profile.getAccount(), "mdstore", "T1", 600);
        MDCMSTicket basic = await(client.getTicketBasic("mdstore")).ticket.get(0);
        assertEquals(MDCMSTicket.Status.Available, basic.status);
        assertEquals(MDCMSTicket.Type.Basic, basic.type);

        assertEquals(MDCMSUseTicketResult.Result.Success, await(client.useTicket("T1", "mdstore")).result);
        assertEquals(MDCMSReportTimeResult.Result.Success, await(client.reportTime("T1", "mdstore", 300)).result);

        // After useTicket and reportTime of 300, checkTickets answers per id in the order asked:
        // T1 as Transferred to this device with time 300, and the unknown T9 as NotFound.
        MDCMSTicketListResult checked = await(client.checkTickets(new String[]{"T1", "T9"}, "mdstore"));
        assertEquals(MDCMSTicket.Status.Transferred, checked.ticket.get(0).status);
        assertEquals(profile.getDeviceCode(), checked.ticket.get(0).devicecode);
        assertEquals(300, checked.ticket.get(0).time);
        assertEquals(MDCMSTicket.Status.NotFound, checked.ticket.get(1).status);
    }
}
