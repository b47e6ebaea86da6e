package org.fenvavia.imsdroid.Screens;

import static org.fenvavia.imsdroid.Screens.StandIn.config;
import static org.fenvavia.imsdroid.Screens.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import fr.drasatra.canvrs.R;
import fr.drasatra.djanah.Main;
import fr.drasatra.djanah.TestHost;
import fr.drasatra.engine.Engine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.relay.AccountState;
import stubs.relay.RelayServer;

@RunWith(RobolectricTestRunner.class)
public class ExternalCommandTest {
    private RelayServer relay;

    @After
    public void tearDown() {
        relay.stop();
    }

    @Test
    public void linkWithAHashSignsInByHashAndCallsTheNumber() throws Exception {
        relay = StandIn.startRelay();
        AccountState alice = relay.state("alice");
        String number = relay.state("bob").account.sipNumber;
        TestHost.prepare();
        Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("djanah://call?hash=" + alice.account.hash + "&num=" + number))).setup();
        assertTrue(TestHost.currentScreen() instanceof ScreenLogin);
        waitFor(() -> !alice.hashTemp.isEmpty() && alice.hashTemp.equals(config().getString("IVES_HASHTEMP.", "")));
        assertEquals(alice.account.sipNumber, config().getString("IDENTITY_IMPI.", ""));
        assertEquals(number, Engine.getInstance().getExtCmdService().getExtCmdOutCallNum());
    }

    @Test
    public void linkWithAnUnknownHashShowsTheFailureOnTheLoginScreen() throws Exception {
        relay = StandIn.startRelay();
        TestHost.prepare();
        Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_VIEW, Uri.parse("djanah://call?hash=0000&num=3300"))).setup();
        ScreenLogin login = (ScreenLogin) TestHost.currentScreen();
        waitFor(() -> login.getString(R.string.view_connecting_network_failed).equals(StandIn.toastText()));
        assertTrue(StandIn.shown(login, R.id.view_login_v3_b_signin_btn));
        assertEquals("", config().getString("IVES_HASHTEMP.", ""));
    }
}
