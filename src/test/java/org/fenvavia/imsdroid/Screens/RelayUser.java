package org.fenvavia.imsdroid.Screens;

import fr.drasatra.djanah.TestHost;

import stubs.relay.AccountState;
import stubs.relay.RelayServer;
import stubs.sip.SipServer;

/**
 * A new user signed in on the stand-ins through the login screen (password "<login>-pass"), on the
 * dialer.
 */
public final class RelayUser {
    public final RelayServer relay;
    public final SipServer sip;
    public final AccountState state;

    public RelayUser(String login) throws Exception {
        relay = StandIn.start();
        sip = StandIn.sip;
        state = relay.state(login);
        StandIn.signIn(login, login + "-pass", false);
        TestHost.await(() -> TestHost.currentScreen() instanceof ScreenTabDialer);
    }

    public void stop() {
        StandIn.stop();
    }
}
