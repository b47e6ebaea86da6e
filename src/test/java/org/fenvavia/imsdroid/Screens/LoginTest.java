/*
 * Robolectric tests of the login screen against the relay and SIP server that StandIn starts
 * before each test and stops after it. The cases are opening the form, empty and wrong
 * credentials, a good sign-in and what it stores, remember-me across a restart, a geolocation
 * refusal, the privacy link and the lost-password screen. The click, shown, signIn and config
 * helpers come from StandIn, and await polls until its condition holds. lostPassword drives the
 * form to the lost-password screen and returns the result text, which the last two tests compare
 * with string resources.
 */
package org.fenvavia.imsdroid.Screens;

import static fr.drasatra.djanah.TestHost.await;
import static org.fenvavia.imsdroid.Screens.StandIn.click;
import static org.fenvavia.imsdroid.Screens.StandIn.config;
import static org.fenvavia.imsdroid.Screens.StandIn.shown;
import static org.fenvavia.imsdroid.Screens.StandIn.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import fr.drasatra.canvrs.R;
import fr.drasatra.djanah.TestHost;
import fr.drasatra.engine.Engine;

import org.fenvavia.ngn.services.impl.NgnLocationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import stubs.relay.AccountState;
import stubs.relay.RelayServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private RelayServer relay;

    @Before
    public void setUp() throws Exception {
        // Each test starts on the screen StandIn.start leaves current, which the tests expect to
        // be ScreenLogin.
        relay = StandIn.start();
    }

    @After
    public void tearDown() {
        StandIn.stop();
    }

    @Test
    public void signInOpensTheForm() {
        Activity login = TestHost.currentScreen();
        assertTrue(login instanceof ScreenLogin);
        // The input fields are checked only after the sign-in button is clicked.
        click(login, R.id.view_login_v3_b_signin_btn);
        assertTrue(shown(login, R.id.view_login_v3_c_input_login));
        assertTrue(shown(login, R.id.view_login_v3_c_input_password));
    }

    @Test
    public void emptyFieldsShowErrorsAndSendNothing() {
        // The last argument is false here and in the other sign-ins, and true only in the
        // remember-me test.
        signIn("", "", false);
        Activity login = TestHost.currentScreen();
        assertTrue(shown(login, R.id.login_textInputLayout_text_error));
        assertTrue(shown(login, R.id.password_textInputLayout_text_error));
        assertTrue(shown(login, R.id.view_login_v3_c_signin_btn));
        // alice's hashTemp on the relay stays empty, so no sign-in reached it.
        assertEquals("", relay.state("alice").hashTemp);
    }

    @Test
    public void wrongPasswordShowsTheFailureAndTheFormAgain() throws Exception {
        // Sent whole: the server must not read "alice-pass" out of it.
        signIn("alice", "alice-pass&x=1", false);
        Activity login = TestHost.currentScreen();
        // The progress bar is checked right after signIn, before any await, while the request is
        // still pending.
        assertTrue(shown(login, R.id.progressBar_connecting));
        // The form's sign-in button reappearing marks the end of the failed attempt; the failure
        // toast and an empty stored hashTemp are checked after it.
        await(() -> shown(login, R.id.view_login_v3_c_signin_btn));
        assertEquals(login.getString(R.string.view_connecting_network_failed), StandIn.toastText());
        assertEquals("", config().getString("IVES_HASHTEMP.", ""));
    }

    @Test
    public void rightCredentialsConnectAndEndOnTheDialer() throws Exception {
        signIn("alice", "alice-pass", false);
        assertTrue(shown(TestHost.currentScreen(), R.id.progressBar_connecting));
        AccountState alice = relay.state("alice");
        // Once the dialer shows, alice's number must be registered and the login, hashTemp, both
        // API base URLs (the relay's), email and run mode must be stored.
        await(() -> TestHost.currentScreen() instanceof ScreenTabDialer);
        assertTrue(StandIn.sip.isRegistered(alice.account.sipNumber));
        assertEquals("alice", config().getString("PROVISIONING_LOGIN.", ""));
        assertEquals(alice.hashTemp, config().getString("IVES_HASHTEMP.", ""));
        assertEquals(relay.baseUrl(), config().getString("IVES_SERVICE_API.", ""));
        assertEquals(relay.baseUrl(), config().getString("IVES_REST_API.", ""));
        assertEquals(alice.account.getEmail(), config().getString("IVES_EMAIL.", ""));
        assertEquals("RUN_IN_PROD", config().getString("IVES_RUN_MODE.", ""));
    }

    @Test
    public void rememberMeFillsTheFormAndSignsInAtTheNextStart() throws Exception {
        signIn("alice", "alice-pass", true);
        await(() -> TestHost.currentScreen() instanceof ScreenTabDialer);
        // Successful registrations are counted before the restart, so the await after it needs a
        // new one and not the one from the first sign-in.
        long registered = registrations();
        TestHost.restart();
        await(() -> TestHost.currentScreen() instanceof ScreenTabDialer && registrations() > registered);
        // The dialer is current by then, so the login screen is fetched from the screen service by
        // canonical name and its fields are read by reflection; both must still hold the
        // remembered values.
        Object login = Engine.getInstance().getScreenService().getScreen(ScreenLogin.class.getCanonicalName());
        assertEquals("alice", ((TextView) ReflectionHelpers.getField(login, "editTextLogin")).getText().toString());
        assertEquals("alice-pass", ((TextView) ReflectionHelpers.getField(login, "editTextPassword")).getText().toString());
    }

    private static long registrations() {
        // Counts events that start with "REGISTER " and end with " 200"; an unregister, logged
        // with expires=0 and 200, matches as well.
        return StandIn.sip.events().stream().filter(e -> e.startsWith("REGISTER ") && e.endsWith(" 200")).count();
    }

    @Test
    public void anAddressTheGeolocationRefusesCannotSignIn() {
        Activity login = TestHost.currentScreen();
        // An ipauth of 0 is the refusal this test relies on; setPackage limits the broadcast to
        // the app, and draining the looper delivers it before the click.
        login.sendBroadcast(new Intent(NgnLocationService.ACTION_IPGEOLOC_RESULT).setPackage(login.getPackageName()).putExtra("ipauth", 0));
        ShadowLooper.idleMainLooper();
        click(login, R.id.view_login_v3_b_signin_btn);
        assertEquals(login.getString(R.string.ip_not_allowed_to_connect), StandIn.toastText());
    }

    @Test
    public void privacyLinkStartsABrowser() {
        click(TestHost.currentScreen(), R.id.view_login_v3_home_privacy_policy);
        // The first started activity must be a view intent whose data is the privacy_policy_url
        // resource.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(TestHost.currentScreen().getString(R.string.privacy_policy_url), browser.getDataString());
    }

    /**
     * Opens the form, follows the lost-password link, enters the login and sends it, then polls
     * until the result view has text; the returned text is whatever the screen wrote, success or
     * error.
     */
    private String lostPassword(String login) throws Exception {
        Activity form = TestHost.currentScreen();
        click(form, R.id.view_login_v3_b_signin_btn);
        click(form, R.id.view_login_v3_signin_lostpassword_text);
        Activity lost = TestHost.currentScreen();
        assertTrue(lost instanceof ScreenLostPassword);
        ((TextView) lost.findViewById(R.id.screen_lost_password_login)).setText(login);
        click(lost, R.id.screen_lost_password_send_btn);
        TextView result = lost.findViewById(R.id.screen_lost_password_result);
        await(() -> result.getText().length() > 0);
        return result.getText().toString();
    }

    @Test
    public void lostPasswordSendsTheLoginToThePortal() throws Exception {
        assertEquals(TestHost.currentScreen().getString(R.string.lost_password_sent), lostPassword("alice"));
        // passwordResetMails counts the reset mails the relay recorded for alice: exactly one for
        // one request.
        assertEquals(1, relay.state("alice").passwordResetMails);
    }

    @Test
    public void lostPasswordOfAnUnknownLoginIsRefused() throws Exception {
        // "nobody" has no account on the relay, so the error message is expected.
        assertEquals(TestHost.currentScreen().getString(R.string.lost_password_error), lostPassword("nobody"));
    }
}
