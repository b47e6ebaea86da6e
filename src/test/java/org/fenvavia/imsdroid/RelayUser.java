package org.fenvavia.imsdroid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import fr.drasatra.djanah.TestHost;
import fr.drasatra.engine.Engine;

import java.util.function.BooleanSupplier;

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

    /**
     * Runs the main looper until the condition holds; fails after 10 s.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met within 10 s", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
