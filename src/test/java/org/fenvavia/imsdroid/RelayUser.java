package org.fenvavia.imsdroid;

import fr.drasatra.djanah.TestHost;
import fr.drasatra.engine.Engine;

import org.fenvavia.ngn.services.INgnConfigurationService;

import stubs.relay.AccountState;
import stubs.relay.RelayServer;

/**
 * A stand-in account, signed in by writing what provisioning stores into the configuration once
 * Main has started (until the sign-in is in main).
 */
public final class RelayUser {
    public final RelayServer relay;
    public final AccountState state;

    public RelayUser(String login) throws Exception {
        relay = RelayServer.start(0, 5060);
        state = relay.state(login);
        state.hashTemp = "hash-" + login;
        TestHost.startMain();
        INgnConfigurationService config = Engine.getInstance().getConfigurationService();
        config.putString("PROVISIONING_LOGIN.", login, true);
        config.putString("IVES_HASHTEMP.", state.hashTemp, true);
        config.putString("IVES_SERVICE_API.", relay.baseUrl(), true);
        config.putString("IVES_REST_API.", relay.baseUrl(), true);
    }
}
