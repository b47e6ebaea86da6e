/*
 * Tests how the app handles a view intent whose custom-scheme link carries an account hash, an
 * optional number to call and return URLs. The cases are a cold start, a link arriving while
 * signed in, a link for another account, and a hash the relay does not know. Each test starts
 * StandIn, passes the link to TestHost.startMain or to the running main activity's newIntent, then
 * polls SIP events and screen changes with await. The shared end check drains every activity the
 * application started, keeps only the view intents, and expects exactly the outUrl among them,
 * with the account still registered.
 */
package org.fenvavia.imsdroid.Screens;

import static fr.drasatra.djanah.TestHost.await;
import static org.fenvavia.imsdroid.Screens.StandIn.config;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import fr.drasatra.canvrs.R;
import fr.drasatra.djanah.TestHost;
import fr.drasatra.engine.Engine;
import fr.drasatra.screen.ScreenServiceModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.relay.AccountState;
import stubs.relay.RelayServer;

@RunWith(RobolectricTestRunner.class)
public class ExternalCommandTest {
    private static final String BACK = "https://portal.example/back";
    private static final String ERROR = "https://portal.example/error";
    /**
     * Each return URL is encoded with Uri.encode, so its own "://" and "/" stay inside a single
     * query value of the link.
     */
    private static final String URLS = "&outUrl=" + Uri.encode(BACK) + "&errorUrl=" + Uri.encode(ERROR);
    private RelayServer relay;

    @After
    public void tearDown() {
        StandIn.stop();
    }

    @Test
    public void linkWithAHashSignsInByHashCallsTheNumberAndEndsWithItsReturnUrl() throws Exception {
        relay = StandIn.startRelay();
        AccountState alice = relay.state("alice");
        String number = relay.state("bob").account.sipNumber;
        // The link is the launching intent of startMain, so the sign-in by hash runs from a cold
        // start and not from the login form.
        TestHost.startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("djanah://call?hash=" + alice.account.hash + "&num=" + number + URLS)));
        // This is checked immediately after start: the login screen is current while the hash
        // sign-in is still under way.
        assertTrue(TestHost.currentScreen() instanceof ScreenLogin);
        // An event beginning with "INVITE " followed by bob's number shows that the call was
        // placed.
        await(() -> StandIn.sip.events().stream().anyMatch(e -> e.startsWith("INVITE " + number)));
        // By the time the INVITE is seen, the configuration already holds the hashTemp the relay
        // issued to alice, and alice's number is registered.
        assertEquals(alice.hashTemp, config().getString("IVES_HASHTEMP.", ""));
        assertTrue(StandIn.sip.isRegistered(alice.account.sipNumber));
        // The test waits for both the SIP answer and the call screen, then hangs up from the SIP
        // server's side, so this call ends remotely and not through the hang-up button.
        await(() -> StandIn.sip.saw("ANSWERED") && TestHost.currentScreen() instanceof ScreenAV);
        StandIn.sip.hangUp();
        assertTheCallEndedTheCommandWithItsReturnUrl(alice);
    }

    /**
     * After the call of a link: its outUrl opened once, its errorUrl never, and the dialer shows
     * with the link's account still registered, neither unregistered nor provisioned again.
     */
    private void assertTheCallEndedTheCommandWithItsReturnUrl(AccountState account) {
        // hashTemp is read before any waiting, so the final equality shows that the account was
        // not provisioned again while the call ended.
        String hashTemp = account.hashTemp;
        await(() -> TestHost.currentScreen() instanceof ScreenTabDialer);
        // Two more seconds of wall time after the dialer appears give a late opening of outUrl or
        // errorUrl, or a late unregister, the chance to happen before the checks.
        long settled = System.currentTimeMillis() + 2000;
        await(() -> System.currentTimeMillis() > settled);
        List<String> opened = new ArrayList<>();
        // getNextStartedActivity removes one recorded intent per call and returns null when none
        // is left, so this loop empties the queue; only view intents are kept for the comparison.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(i.getAction())) {
                opened.add(i.getDataString());
            }
        }
        // A single entry equal to BACK means outUrl opened once and errorUrl never.
        assertEquals(Arrays.asList(BACK), opened);
        assertTrue(TestHost.currentScreen() instanceof ScreenTabDialer);
        // The last toast must not be the connection-failure message.
        assertNotEquals(TestHost.currentScreen().getString(R.string.view_connecting_network_failed), StandIn.toastText());
        assertEquals(hashTemp, account.hashTemp);
        // An unregister would be logged as REGISTER with expires=0 answered 200; the event list
        // serves as the failure message.
        assertFalse(StandIn.sip.events().toString(), StandIn.sip.saw("REGISTER " + account.account.sipNumber + " expires=0 200"));
        assertTrue(Engine.getInstance().getSipService().isRegistered());
    }

    @Test
    public void linkWithoutANumberSignsInAndOpensTheReturnUrl() throws Exception {
        relay = StandIn.startRelay();
        // Same value as BACK, built separately because this link carries no errorUrl.
        String back = "https://portal.example/back";
        TestHost.startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("djanah://connect?hash="
                + relay.state("alice").account.hash + "&outUrl=" + Uri.encode(back))));
        await(() -> TestHost.currentScreen() instanceof ScreenTabDialer);
        // Intents that are not view intents are skipped; the first view intent found must carry
        // the outUrl.
        Intent started;
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (started != null && !Intent.ACTION_VIEW.equals(started.getAction()));
        assertEquals(back, started.getDataString());
    }

    @Test
    public void linkWhileSignedInShowsTheCallScreenWhichHangsUpAndEndsWithItsReturnUrl() throws Exception {
        relay = StandIn.start();
        // alice signs in through the form first, so the link arrives through newIntent while the
        // dialer is already showing.
        StandIn.signIn("alice", "alice-pass", true);
        await(() -> TestHost.currentScreen() instanceof ScreenTabDialer);
        TestHost.main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("djanah://connect?hash="
                + relay.state("alice").account.hash + "&num=339900000909" + URLS)));
        await(() -> StandIn.sip.saw("ANSWERED") && TestHost.currentScreen() instanceof ScreenAV);
        ScreenAV av = (ScreenAV) TestHost.currentScreen();
        await(() -> av.findViewById(R.id.widget_videocall_footer_button_hang_up) != null);
        ViewGroup shown = TestHost.main.get().findViewById(ScreenServiceModule.mainLayoutID);
        // The call screen's decor view must be the first child of the main layout, so the main
        // activity actually displays it and not only TestHost's record.
        assertEquals(av.getWindow().getDecorView(), shown.getChildAt(0));
        // This call ends from the app side, with the hang-up button and then a BYE on SIP, before
        // the same end checks run.
        av.findViewById(R.id.widget_videocall_footer_button_hang_up).performClick();
        await(() -> StandIn.sip.saw("BYE"));
        assertTheCallEndedTheCommandWithItsReturnUrl(relay.state("alice"));
    }

    @Test
    public void hashLinkOfAnotherAccountWhileSignedInRegistersItInsteadAndCalls() throws Exception {
        relay = StandIn.startRelay();
        String alice = relay.state("alice").account.sipNumber;
        String bob = relay.state("bob").account.sipNumber;
        // The first link has only a hash, so alice signs in and stays on the dialer; the second
        // link carries bob's hash and a number.
        TestHost.startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("djanah://connect?hash=" + relay.state("alice").account.hash)));
        await(() -> TestHost.currentScreen() instanceof ScreenTabDialer && StandIn.sip.isRegistered(alice));
        TestHost.main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("djanah://call?hash="
                + relay.state("bob").account.hash + "&num=339900000909")));
        await(() -> StandIn.sip.events().stream().anyMatch(e -> e.startsWith("INVITE 339900000909")));
        // The switch to bob appears as an unregister of alice answered 200 and ends with bob
        // registered, alice not, and the app's SIP service registered.
        assertTrue(StandIn.sip.events().toString(), StandIn.sip.saw("REGISTER " + alice + " expires=0 200"));
        assertTrue(StandIn.sip.isRegistered(bob) && !StandIn.sip.isRegistered(alice));
        assertTrue(Engine.getInstance().getSipService().isRegistered());
    }

    @Test
    public void linkWithAnUnknownHashShowsTheFailureOnTheLoginScreen() throws Exception {
        relay = StandIn.startRelay();
        TestHost.startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("djanah://call?hash=0000&num=3300")));
        ScreenLogin login = (ScreenLogin) TestHost.currentScreen();
        // After the failure toast appears, the sign-in button must be shown and no hashTemp may be
        // stored.
        await(() -> login.getString(R.string.view_connecting_network_failed).equals(StandIn.toastText()));
        assertTrue(StandIn.shown(login, R.id.view_login_v3_b_signin_btn));
        assertEquals("", config().getString("IVES_HASHTEMP.", ""));
    }
}
