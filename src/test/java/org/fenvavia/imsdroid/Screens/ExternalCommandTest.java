package org.fenvavia.imsdroid.Screens;

import static fr.drasatra.djanah.TestHost.await;
import static org.fenvavia.imsdroid.Screens.StandIn.config;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import fr.drasatra.canvrs.R;
import fr.drasatra.djanah.TestHost;
import fr.drasatra.engine.Engine;
import fr.drasatra.screen.ScreenServiceModule;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.relay.AccountState;
import stubs.relay.RelayServer;

@RunWith(RobolectricTestRunner.class)
public class ExternalCommandTest {
    private RelayServer relay;

    @After
    public void tearDown() {
        StandIn.stop();
    }

    @Test
    public void linkWithAHashSignsInByHashAndCallsTheNumber() throws Exception {
        relay = StandIn.startRelay();
        AccountState alice = relay.state("alice");
        String number = relay.state("bob").account.sipNumber;
        TestHost.startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("djanah://call?hash=" + alice.account.hash + "&num=" + number)));
        assertTrue(TestHost.currentScreen() instanceof ScreenLogin);
        await(() -> StandIn.sip.events().stream().anyMatch(e -> e.startsWith("INVITE " + number)));
        assertEquals(alice.hashTemp, config().getString("IVES_HASHTEMP.", ""));
        assertTrue(StandIn.sip.isRegistered(alice.account.sipNumber));
    }

    @Test
    public void linkWithoutANumberSignsInAndOpensTheReturnUrl() throws Exception {
        relay = StandIn.startRelay();
        String back = "https://portal.example/back";
        TestHost.startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("djanah://connect?hash="
                + relay.state("alice").account.hash + "&outUrl=" + Uri.encode(back))));
        await(() -> TestHost.currentScreen() instanceof ScreenTabDialer);
        Intent started;
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (started != null && !Intent.ACTION_VIEW.equals(started.getAction()));
        assertEquals(back, started.getDataString());
    }

    @Test
    public void linkWhileSignedInShowsTheCallScreenWhichHangsUp() throws Exception {
        relay = StandIn.start();
        StandIn.signIn("alice", "alice-pass", true);
        await(() -> TestHost.currentScreen() instanceof ScreenTabDialer);
        TestHost.main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("djanah://connect?hash="
                + relay.state("alice").account.hash + "&num=339900000909")));
        await(() -> StandIn.sip.saw("ANSWERED") && TestHost.currentScreen() instanceof ScreenAV);
        ScreenAV av = (ScreenAV) TestHost.currentScreen();
        await(() -> av.findViewById(R.id.widget_videocall_footer_button_hang_up) != null);
        ViewGroup shown = TestHost.main.get().findViewById(ScreenServiceModule.mainLayoutID);
        assertEquals(av.getWindow().getDecorView(), shown.getChildAt(0));
        av.findViewById(R.id.widget_videocall_footer_button_hang_up).performClick();
        await(() -> StandIn.sip.saw("BYE"));
    }

    @Test
    public void hashLinkOfAnotherAccountWhileSignedInRegistersItInsteadAndCalls() throws Exception {
        relay = StandIn.startRelay();
        String alice = relay.state("alice").account.sipNumber;
        String bob = relay.state("bob").account.sipNumber;
        TestHost.startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("djanah://connect?hash=" + relay.state("alice").account.hash)));
        await(() -> TestHost.currentScreen() instanceof ScreenTabDialer && StandIn.sip.isRegistered(alice));
        TestHost.main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("djanah://call?hash="
                + relay.state("bob").account.hash + "&num=339900000909")));
        await(() -> StandIn.sip.events().stream().anyMatch(e -> e.startsWith("INVITE 339900000909")));
        assertTrue(StandIn.sip.events().toString(), StandIn.sip.saw("REGISTER " + alice + " expires=0 200"));
        assertTrue(StandIn.sip.isRegistered(bob) && !StandIn.sip.isRegistered(alice));
        assertTrue(Engine.getInstance().getSipService().isRegistered());
    }

    @Test
    public void linkWithAnUnknownHashShowsTheFailureOnTheLoginScreen() throws Exception {
        relay = StandIn.startRelay();
        TestHost.startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("djanah://call?hash=0000&num=3300")));
        ScreenLogin login = (ScreenLogin) TestHost.currentScreen();
        await(() -> login.getString(R.string.view_connecting_network_failed).equals(StandIn.toastText()));
        assertTrue(StandIn.shown(login, R.id.view_login_v3_b_signin_btn));
        assertEquals("", config().getString("IVES_HASHTEMP.", ""));
    }
}
