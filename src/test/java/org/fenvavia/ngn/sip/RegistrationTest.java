/*
 * Robolectric tests of SIP registration over the app's life: sign-in, a refused password, loss and
 * return of the network, and exit. Each test gets its own SipServer from SipTestHost. It checks
 * the REGISTER events the server logged, which carry the number, the expires value and the
 * response code, together with the screen, the dialer banner and the SIP service's registered
 * flag.
 */
package org.fenvavia.ngn.sip;

import static org.fenvavia.ngn.sip.SipTestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.widget.TextView;

import fr.drasatra.canvrs.R;
import fr.drasatra.djanah.TestHost;
import fr.drasatra.engine.Engine;

import fr.drasatra.services.ServiceProvider;

import org.fenvavia.imsdroid.Screens.ScreenLogin;
import org.fenvavia.imsdroid.Screens.ScreenTabDialer;
import org.fenvavia.ngn.NgnApplication;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubs.sip.SipServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private SipServer sip;

    @Before
    public void setUp() throws Exception {
        sip = SipTestHost.startServer();
    }

    @After
    public void tearDown() {
        sip.stop();
    }

    @Test
    public void signingInRegistersAndOpensTheDialer() {
        ScreenTabDialer dialer = SipTestHost.signedIn(sip);
        // The first REGISTER is challenged with 401 and the retry with credentials gets 200, both
        // asking for 3600 s.
        assertTrue(sip.events().toString(), sip.saw("REGISTER " + SipTestHost.ALICE + " expires=3600 401"));
        assertTrue(sip.saw("REGISTER " + SipTestHost.ALICE + " expires=3600 200"));
        TextView banner = dialer.findViewById(R.id.dialer_textview_status);
        assertEquals(dialer.getString(R.string.sip_register), banner.getText().toString());
    }

    @Test
    public void aRefusedSipPasswordEndsOnTheLoginFormWithItsMessage() {
        // Main is started without the helper's signedIn, so the login screen stays current and its
        // button can be clicked.
        TestHost.startMain();
        Activity login = TestHost.currentScreen();
        login.findViewById(R.id.view_login_v3_b_signin_btn).performClick();
        // Writes a wrong password, so the registrar answers 403.
        SipTestHost.register(sip, "not-her-password");
        waitFor(() -> sip.saw("REGISTER " + SipTestHost.ALICE + " expires=3600 403"));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        // The toast uses a custom view, so its text is read from the toast_message view and not
        // from the plain toast text.
        TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message);
        assertEquals(login.getString(R.string.view_connection_ident_error_incorrect_password), message.getText().toString());
        assertTrue(TestHost.currentScreen() instanceof ScreenLogin);
        // After the failure the login form's sign-in button is visible again.
        assertTrue(login.findViewById(R.id.view_login_v3_c_signin_btn).isShown());
        assertFalse(Engine.getInstance().getSipService().isRegistered());
    }

    @Test
    public void networkBackRegistersAgainAndTheDialerTurnsGreen() {
        ScreenTabDialer dialer = SipTestHost.signedIn(sip);
        TextView banner = dialer.findViewById(R.id.dialer_textview_status);
        ConnectivityManager manager = dialer.getSystemService(ConnectivityManager.class);
        Network network = manager.getActiveNetwork();
        NetworkInfo connected = manager.getActiveNetworkInfo();
        // Marks the active network as disconnected Wi-Fi before the callbacks run, so that any app
        // code querying connectivity sees it down.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // Every registered network callback is told about the loss, since the app may have
        // several.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onLost(network);
        }
        waitFor(() -> !dialer.findViewById(R.id.body_call_btn).isEnabled());
        // With no network, the banner shows the service as unavailable and the call button is
        // disabled.
        assertEquals(dialer.getString(R.string.communication_service_unavailable), banner.getText().toString());
        // Events before this index come from the first sign-in. Only later ones count as
        // registering again.
        int registers = sip.events().size();
        // Restores the NetworkInfo saved before the loss, and then signals that the network is
        // available.
        shadowOf(manager).setActiveNetworkInfo(connected);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onAvailable(network);
        }
        waitFor(() -> dialer.findViewById(R.id.body_call_btn).isEnabled());
        assertEquals(dialer.getString(R.string.sip_register), banner.getText().toString());
        // Searching only the new events ensures that this 200 comes from the re-registration and
        // not from the sign-in.
        assertTrue(sip.events().subList(registers, sip.events().size()).contains("REGISTER " + SipTestHost.ALICE + " expires=3600 200"));
    }

    @Test
    public void exitingUnregisters() {
        SipTestHost.signedIn(sip);
        ((ServiceProvider) NgnApplication.getContext()).provideServiceManager().exitMain();
        waitFor(() -> sip.saw("REGISTER " + SipTestHost.ALICE + " expires=0 200"));
        // Both sides must agree: the server has dropped ALICE and the app no longer reports being
        // registered.
        assertFalse(sip.isRegistered(SipTestHost.ALICE));
        assertFalse(Engine.getInstance().getSipService().isRegistered());
    }
}
