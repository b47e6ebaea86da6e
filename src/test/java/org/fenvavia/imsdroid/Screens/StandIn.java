package org.fenvavia.imsdroid.Screens;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import fr.drasatra.canvrs.R;
import fr.drasatra.djanah.TestHost;
import fr.drasatra.engine.Engine;
import fr.drasatra.engine.EngineModule;
import fr.drasatra.screen.ScreenServiceModule;

import org.fenvavia.ngn.services.INgnConfigurationService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.relay.RelayServer;
import stubs.sip.SipServer;

/**
 * The relay stand-in, the app pointed at it through its own settings, and waits for the app's
 * background work.
 */
final class StandIn {
    static RelayServer relay;
    static SipServer sip;

    private StandIn() {
    }

    /**
     * Starts the stand-in, then Main on it (the login screen).
     */
    static RelayServer start() throws Exception {
        startRelay();
        TestHost.startMain();
        return relay;
    }

    /**
     * Starts the relay stand-in, whose provisioning gives the SIP stand-in as proxy, joined to it.
     */
    static RelayServer startRelay() throws Exception {
        sip = SipServer.start(0);
        relay = RelayServer.start(0, sip);
        EngineModule.provisioningAddressProd = relay.address() + "/provisioning/";
        ScreenServiceModule.mobappURL = relay.address();
        return relay;
    }

    static void stop() {
        relay.stop();
        sip.stop();
    }

    static INgnConfigurationService config() {
        return Engine.getInstance().getConfigurationService();
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    static boolean shown(Activity screen, int id) {
        View v = screen.findViewById(id);
        return v != null && v.isShown();
    }

    /** Text of the login screen's last custom toast. */
    static String toastText() {
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText().toString();
    }

    /** Signs in from the login screen's welcome page. */
    static void signIn(String login, String password, boolean rememberMe) {
        Activity screen = TestHost.currentScreen();
        if (screen.findViewById(R.id.view_login_v3_b_signin_btn) != null) {
            click(screen, R.id.view_login_v3_b_signin_btn);
        }
        ((TextView) screen.findViewById(R.id.view_login_v3_c_input_login)).setText(login);
        ((TextView) screen.findViewById(R.id.view_login_v3_c_input_password)).setText(password);
        if (rememberMe) {
            click(screen, R.id.remember_me_checkBox);
        }
        click(screen, R.id.view_login_v3_c_signin_btn);
    }
}
