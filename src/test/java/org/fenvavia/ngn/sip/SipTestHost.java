/*
 * Helpers shared by the SIP tests. They start a SipServer, write the identity and network keys
 * that point the app at it, register, and wait for a screen or condition. Registration needs
 * TestHost.startMain first: signIn does both, and signedIn also waits until the dialer is current.
 * waitFor is the common wait. It runs the main looper in steps of 20 ms of real time and fails
 * after 10 s.
 */
package org.fenvavia.ngn.sip;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import fr.drasatra.djanah.TestHost;
import fr.drasatra.engine.Engine;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.fenvavia.imsdroid.Screens.ScreenTabDialer;
import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.robolectric.shadows.ShadowLooper;

import stubs.sip.SipServer;

/**
 * The app signed in to the SIP stand-in (account "alice", number ALICE).
 */
public final class SipTestHost {
    /**
     * Numbers the tests use as SIP identities and as text in the server's events.
     */
    public static final String ALICE = "330100000001";
    public static final String BOB = "330100000002";

    private SipTestHost() {
    }

    public static SipServer startServer() throws Exception {
        // Started on port 0. register reads the actual port back with sip.port().
        return SipServer.start(0);
    }

    /**
     * Main started, the keys provisioning writes set for ALICE with this SIP password, registered.
     */
    public static void signIn(SipServer sip, String password) {
        TestHost.startMain();
        register(sip, password);
    }

    public static void register(SipServer sip, String password) {
        final INgnConfigurationService config = Engine.getInstance().getConfigurationService();
        // Private and public identity use the same number. The public one is a SIP URI on the
        // loopback host.
        config.putString("IDENTITY_IMPI.", ALICE);
        config.putString("IDENTITY_IMPU.", "sip:" + ALICE + "@127.0.0.1");
        config.putString("IDENTITY_DISPLAY_NAME.", "Alice Martin");
        config.putString("IDENTITY_PASSWORD.", password);
        config.putString("NETWORK_REALM.", "127.0.0.1");
        config.putString("NETWORK_PCSCF_HOST.", "127.0.0.1");
        config.putInt("NETWORK_PCSCF_PORT.", sip.port());
        config.putString("NETWORK_TRANSPORT.", "AUTO");
        // Committed before register so that the SIP service reads the new identity.
        config.commit();
        Engine.getInstance().getSipService().register(NgnApplication.getContext(), true);
    }

    /**
     * Signed in and on the dialer.
     */
    public static ScreenTabDialer signedIn(SipServer sip) {
        // Uses the password the server accepts, so that the registration ends in 200.
        signIn(sip, "alice-pass");
        waitFor(() -> TestHost.currentScreen() instanceof ScreenTabDialer);
        return (ScreenTabDialer) TestHost.currentScreen();
    }

    /**
     * Runs the main looper, its clock following real time, until the condition holds (at most 10 s).
     */
    public static void waitFor(BooleanSupplier condition) {
        // Deadline 10 s from now, checked before each sleep. A condition that is already true
        // returns with no wait.
        final long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Advances the main looper by the same 20 ms that was slept, so that delayed UI tasks
            // fall due in step with real time.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        // Once the condition holds, runs whatever is due now, so that follow-up UI work has
        // finished before the caller goes on.
        ShadowLooper.idleMainLooper();
    }

    public static <T extends Activity> T screen(Class<T> type) {
        // Waits for the type and then casts it, so the cast cannot fail once the wait returns.
        waitFor(() -> type.isInstance(TestHost.currentScreen()));
        return type.cast(TestHost.currentScreen());
    }
}
