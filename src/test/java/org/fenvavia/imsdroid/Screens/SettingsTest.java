/*
 * Robolectric tests of the settings activity against the relay and SIP stubs that StandIn starts,
 * with alice signed in and the dialer shown before each test. openSettings shows
 * ScreenPreferencesV3, catches the activity it starts, builds that activity by hand from the same
 * intent, and waits until the preferences reflect alice's relay state. Tests then change
 * preferences and check alice's AccountState, the configuration service, toasts and the screens
 * that follow. When the activity ends, settingsClosed passes its result back to the screen that
 * started it. StandIn is stopped after each test.
 */
package org.fenvavia.imsdroid.Screens;

import static fr.drasatra.djanah.TestHost.await;
import static org.fenvavia.imsdroid.Screens.StandIn.config;
import static org.fenvavia.imsdroid.Screens.StandIn.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.content.pm.PackageManager;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.widget.TextView;

import fr.drasatra.canvrs.R;
import fr.drasatra.djanah.TestHost;
import fr.drasatra.engine.Engine;

import org.fenvavia.imsdroid.CallHistory.repository.CallHistoryRepository;
import org.fenvavia.imsdroid.Screens.ScreenPreferencesFragmentV3.SettingsFragment;
import org.fenvavia.imsdroid.Services.Impl.CommunicationModeService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.relay.AccountState;
import stubs.relay.RelayServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Returned by StandIn.start(); tests use it to inject failures and to read other accounts such
     * as bob.
     */
    private RelayServer relay;
    /**
     * alice's state on the relay. Tests compare it with the UI and read it after changes.
     */
    private AccountState alice;
    /**
     * Kept so settingsClosed can hand the result back against the intent that started the
     * activity.
     */
    private Intent settingsIntent;
    private ActivityController<ScreenPreferencesFragmentV3> controller;
    private ScreenPreferencesFragmentV3 settings;
    private SettingsFragment fragment;

    @Before
    public void setUp() throws Exception {
        // Starts the relay and SIP stubs, then the app's main screen (the login screen).
        relay = StandIn.start();
        alice = relay.state("alice");
        signIn("alice", "alice-pass", false);
        // Sign-in is asynchronous; tests start only once the dialer is current.
        await(() -> TestHost.currentScreen() instanceof ScreenTabDialer);
    }

    @After
    public void tearDown() {
        // Stops both stubs so the next test starts from fresh ones.
        StandIn.stop();
    }

    /** Opens the settings as the tab bar does, once the stand-in's values are shown. */
    private void openSettings() throws Exception {
        // Binding creates the service, as the system would.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), CommunicationModeService.class),
                Robolectric.setupService(CommunicationModeService.class).onBind(null));
        // The tab screen does not show the settings itself; it starts ScreenPreferencesFragmentV3.
        Engine.getInstance().getScreenService().show(ScreenPreferencesV3.class);
        // Runs the work that starts the activity, so the next line finds its intent.
        ShadowLooper.idleMainLooper();
        // Takes, and removes, the intent recorded for the started activity.
        settingsIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // setup() runs create, start and resume, as the system would.
        controller = Robolectric.buildActivity(ScreenPreferencesFragmentV3.class, settingsIntent).setup();
        settings = controller.get();
        // The settings use the platform preference framework, so the fragment is found through the
        // platform FragmentManager in the content view.
        fragment = (SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // Waits for the email, the video mail switch and the stored divert timeout to match
        // alice's relay state, so that values still loading cannot overwrite what a test sets
        // next.
        await(() -> alice.account.getEmail().equals(pref("settings_email_address").getSummary())
                && ((SwitchPreference) pref("settings_video_messaging_activation")).isChecked() == alice.videoMailEnabled
                && String.valueOf(alice.divertTimeout).equals(config().getString("settings_video_messaging_duration", "")));
    }

    private Preference pref(String key) {
        return fragment.findPreference(key);
    }

    /** The settings activity ends: its result reaches the settings tab as the system would. */
    private void settingsClosed() {
        // The test must already have finished the settings, through a preference or finish().
        assertTrue(settings.isFinishing());
        controller.pause().stop().destroy();
        // The result goes to the current screen with the code the settings set, as the system
        // would deliver it on return.
        shadowOf(TestHost.currentScreen()).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), null);
        ShadowLooper.idleMainLooper();
    }

    private void click(String key) {
        // For an EditTextPreference this opens its dialog. The looper is idled so any posted work
        // has run.
        pref(key).performClick(fragment.getPreferenceScreen());
        ShadowLooper.idleMainLooper();
    }

    /** Types a value in the dialog of a text entry and confirms it. */
    private void enter(String key, String value) {
        click(key);
        EditTextPreference entry = (EditTextPreference) pref(key);
        // The dialog must be open, which click() ensures, before its edit text takes the value.
        entry.getEditText().setText(value);
        ((AlertDialog) entry.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void showsTheAccountInformation() throws Exception {
        openSettings();
        // The account number shows as the title, not the summary.
        assertEquals(alice.account.sipNumber, pref("setting_account_number").getTitle());
        assertEquals("SIP stack 1.3.0-91", pref("setting_account_stack_version").getTitle());
    }

    @Test
    public void textSizeColourAndHiddenNumberAreKeptAfterARestartAndApplyToTheNextCall() throws Exception {
        openSettings();
        ((CheckBoxPreference) pref("text_size_xlarge")).setChecked(true);
        ((CheckBoxPreference) pref("text_colorset_3")).setChecked(true);
        ((CheckBoxPreference) pref("IVES_HIDE_NUMBER_EVERYTIME.")).setChecked(true);
        // Read before the activity is destroyed; "#" plus hex digits, parsed below.
        String[] colours = settings.getResources().getStringArray(R.array.text_colorset_3);
        controller.pause().stop().destroy();
        // The restart checks that the choices were stored, not just held by the live activity.
        TestHost.restart();
        await(() -> TestHost.currentScreen() instanceof ScreenTabDialer);
        openSettings();
        assertTrue(((CheckBoxPreference) pref("text_size_xlarge")).isChecked());
        assertFalse(((CheckBoxPreference) pref("text_size_small")).isChecked());
        assertTrue(((CheckBoxPreference) pref("text_colorset_3")).isChecked());
        // The stored font size is the first value of the xlarge array, as a float.
        assertEquals(settings.getResources().getIntArray(R.array.text_size_xlarge)[0], config().getFloat("IVES_TCHAT_FONT_SIZE.", 0), 0);
        // The leading "#" is dropped and the rest parsed as hex, so "#AABBCC" would give 0xAABBCC;
        // the first entry is the text colour and the second the background.
        assertEquals(Long.parseLong(colours[0].substring(1), 16), config().getLong("IVES_TCHAT_FONT_COLOR.", 0));
        assertEquals(Long.parseLong(colours[1].substring(1), 16), config().getLong("IVES_TCHAT_FONT_BACK_COLOR.", 0));
        assertTrue(config().getBoolean("IVES_HIDE_NUMBER_EVERYTIME.", false));
        ((CheckBoxPreference) pref("IVES_HIDE_NUMBER_ONCE.")).setChecked(true);
        // The default true here makes the assertion fail if the key is missing, not just if it is
        // true.
        assertFalse(config().getBoolean("IVES_HIDE_NUMBER_EVERYTIME.", true));
        // Where they are read: the next call hides the number, its text has the chosen size.
        settings.finish();
        settingsClosed();
        await(() -> TestHost.currentScreen() instanceof ScreenTabDialer);
        Activity dialer = TestHost.currentScreen();
        ((TextView) dialer.findViewById(R.id.dialer_input)).setText("123");
        dialer.findViewById(R.id.body_call_btn).performClick();
        // The INVITE for 123 must end with " privacy" since hiding was chosen, and the call screen
        // must be shown.
        await(() -> StandIn.sip.events().stream().anyMatch(e -> e.startsWith("INVITE 123 ") && e.endsWith(" privacy"))
                && TestHost.currentScreen() instanceof ScreenAV);
        Activity call = TestHost.currentScreen();
        await(() -> call.findViewById(R.id.chat_local_realtime_text) != null);
        // The call's local text is expected at 1.25 times the stored xlarge size.
        assertEquals(1.25f * settings.getResources().getIntArray(R.array.text_size_xlarge)[0],
                ((TextView) call.findViewById(R.id.chat_local_realtime_text)).getTextSize(), 0.01f);
        // The one-time hide is cleared once used by the call.
        assertFalse(config().getBoolean("IVES_HIDE_NUMBER_ONCE.", true));
    }

    @Test
    public void communicationModeAndVcoAreStoredOnTheStandIn() throws Exception {
        openSettings();
        // The mode loads asynchronously, and LSQ is alice's starting value.
        await(() -> "LSQ".equals(((ListPreference) pref("settings_communication_mode")).getValue()));
        ((ListPreference) pref("settings_communication_mode")).setValue("ASL");
        // The new mode must reach alice's competence on the relay.
        await(() -> "ASL".equals(alice.competence));
        ((SwitchPreference) pref("settings_vco_activation")).setChecked(true);
        // Enabling VCO combines with the mode as ASL_VCO. The switch is enabled again once the
        // change has gone through.
        await(() -> "ASL_VCO".equals(alice.competence) && pref("settings_vco_activation").isEnabled());
        assertEquals("ASL_VCO", config().getString("IVES_DJANAH_COMMUNICATION_MODE.", ""));
    }

    @Test
    public void flashNotificationIsKept() throws Exception {
        // Set before openSettings so the device reports a camera flash while the settings are
        // built.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        openSettings();
        ((SwitchPreference) pref("settings_flashing_activation")).setChecked(true);
        assertTrue(config().getBoolean("IVES_FLASHING.", false));
    }

    @Test
    public void videoMailSettingsReachTheStandIn() throws Exception {
        openSettings();
        ((SwitchPreference) pref("settings_video_messaging_notification")).setChecked(true);
        // Each change must reach the relay state, which is polled until it does.
        await(() -> alice.videoMailNotification);
        ((org.fenvavia.imsdroid.Utils.SeekBarPreference) pref("settings_video_messaging_duration")).setValue("45");
        await(() -> alice.divertTimeout == 45);
    }

    @Test
    public void refusedVideoMailChangeShowsItsMessageAndIsUndone() throws Exception {
        openSettings();
        // Requests to the video mail settings answer with status 500 from here on.
        relay.fail("videomail/settings", 500);
        ((SwitchPreference) pref("settings_video_messaging_activation")).setChecked(false);
        // The refusal shows this toast, and the switch goes back to checked while the relay keeps
        // mail enabled.
        await(() -> settings.getString(R.string.settings_set_messaging_request_error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(((SwitchPreference) pref("settings_video_messaging_activation")).isChecked());
        assertTrue(alice.videoMailEnabled);
    }

    @Test
    public void emailChangeReachesTheStandIn() throws Exception {
        openSettings();
        // Goes through the dialog; a success toast and alice's new email on the relay are
        // expected.
        enter("settings_email_address", "alice.martin@example.org");
        await(() -> settings.getString(R.string.settings_toast_email_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("alice.martin@example.org", alice.account.getEmail());
    }

    @Test
    public void emailOfAnotherAccountIsRefused() throws Exception {
        openSettings();
        // bob's email is already taken, so the change must be refused.
        enter("settings_email_address", relay.state("bob").account.getEmail());
        await(() -> settings.getString(R.string.settings_toast_email_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("alice@example.org", alice.account.getEmail());
        // The refusal is also shown as an error on the dialog's edit text.
        assertEquals(settings.getString(R.string.Email_already_exists),
                ((EditTextPreference) pref("settings_email_address")).getEditText().getError().toString());
    }

    @Test
    public void passwordChangeIsKeptOnlyOnceTheStandInAcceptsIt() throws Exception {
        openSettings();
        // An empty password is refused, and the stored password stays alice-pass.
        enter("settings_account_password", "");
        await(() -> settings.getString(R.string.settings_toast_password_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("alice-pass", config().getString("IDENTITY_PASSWORD.", ""));
        // Accepted only after the relay takes it; then both the relay and the configuration hold
        // the new password.
        enter("settings_account_password", "alice new&1");
        await(() -> settings.getString(R.string.settings_toast_password_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("alice new&1", alice.account.getPassword());
        assertEquals("alice new&1", config().getString("IDENTITY_PASSWORD.", ""));
    }

    @Test
    public void destroyPrefsFromTheDialerClosesTheSettings() throws Exception {
        // Captured before openSettings, while the dialer is still the current screen.
        AppCompatBaseScreen dialer = (AppCompatBaseScreen) TestHost.currentScreen();
        openSettings();
        dialer.destroyPrefs();
        // The dialer's destroyPrefs finishes the ScreenPreferencesV3 host.
        assertTrue(TestHost.currentScreen() instanceof ScreenPreferencesV3 && TestHost.currentScreen().isFinishing());
    }

    @Test
    public void personalInformationOpensThePortalPage() throws Exception {
        openSettings();
        click("change_personal_info_preference");
        // The entry opens the web view screen, not the page itself.
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ScreenTabWebviewDisplay.class.getName(), web.getComponent().getClassName());
        // Only the page part is passed; the web view screen builds the full portal address from
        // it.
        assertEquals("&page=client/webview_compte.php", web.getStringExtra(ScreenTabWebviewDisplay.BUNDLE_EXRA_URL));
    }

    @Test
    public void disconnectEndsOnTheLoginScreen() throws Exception {
        // A push token stored both locally and on the relay, so sign-out can be seen removing it.
        config().putString("IVES_FCM_TOKEN", "push-token-1", true);
        alice.pushTokens.add("push-token-1");
        alice.addCall("incomingCalls", relay.state("bob").account.sipNumber, System.currentTimeMillis() / 1000);
        // An array so the lambda can write to it; -1 means the observer has not yet delivered a
        // list.
        int[] rows = {-1};
        // Observes the repository's history for alice; it must see the one call before
        // disconnecting and none afterwards.
        new CallHistoryRepository(RuntimeEnvironment.getApplication()).getCallHistory("alice", "calls", alice.hashTemp).observeForever(list -> rows[0] = list.size());
        await(() -> rows[0] == 1);
        openSettings();
        click("disconnect_preference");
        // Disconnect asks for confirmation first.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        settingsClosed();
        // The login screen must follow, with the stored login cleared and remember-me off.
        assertTrue(TestHost.currentScreen() instanceof ScreenLogin);
        assertEquals("", config().getString("PROVISIONING_LOGIN.", ""));
        assertFalse(config().getBoolean("IDENTITY_REMEMBER_ME.", true));
        // These effects arrive asynchronously: the local history is emptied, the push token
        // removed on the relay and alice unregistered from SIP.
        await(() -> rows[0] == 0 && alice.pushTokens.isEmpty() && !StandIn.sip.isRegistered(alice.account.sipNumber));
    }

    @Test
    public void deleteAccountRemovesItOnTheStandInAndSignsOut() throws Exception {
        openSettings();
        click("delete_account");
        // The delete screen is started from the settings activity, so its intent is recorded on
        // it.
        Intent deleteIntent = shadowOf(settings).getNextStartedActivity();
        // Built by hand, as the settings activity was.
        Activity delete = Robolectric.buildActivity(ScreenDeleteAccount.class, deleteIntent).setup().get();
        delete.findViewById(R.id.screen_delete_account_confirm_btn).performClick();
        await(delete::isFinishing);
        // Confirming removes alice's account from the relay.
        assertEquals(null, relay.state("alice"));
        // The delete screen's result goes to the settings, which then finish and return to the
        // login screen.
        shadowOf(settings).receiveResult(deleteIntent, shadowOf(delete).getResultCode(), null);
        ShadowLooper.idleMainLooper();
        settingsClosed();
        assertTrue(TestHost.currentScreen() instanceof ScreenLogin);
    }
}
