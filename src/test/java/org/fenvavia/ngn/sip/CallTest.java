/*
 * Robolectric tests that drive outgoing and incoming calls through the app's screens against a
 * SipServer, which is started before each test and stopped after it. Each test signs in through
 * SipTestHost and then acts by clicking views, choosing menu items or making the server call or
 * hang up. It checks the server's event strings together with app state: the current screen, the
 * current NgnAVSession, the AudioManager and the sound service's ring tone. Every wait goes
 * through waitFor, which keeps the main looper running so that posted UI work happens.
 */
package org.fenvavia.ngn.sip;

import static org.fenvavia.ngn.sip.SipTestHost.ALICE;
import static org.fenvavia.ngn.sip.SipTestHost.BOB;
import static org.fenvavia.ngn.sip.SipTestHost.screen;
import static org.fenvavia.ngn.sip.SipTestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.AudioManager;
import android.media.Ringtone;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import fr.drasatra.canvrs.R;
import fr.drasatra.engine.Engine;

import org.fenvavia.imsdroid.Screens.ScreenAV;
import org.fenvavia.imsdroid.Screens.ScreenTabDialer;
import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.services.impl.NgnConfigurationService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubs.sip.SipServer;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * A fresh server for each test, so event lists and registrations do not carry over.
     */
    private SipServer sip;

    @Before
    public void setUp() throws Exception {
        sip = SipTestHost.startServer();
    }

    @After
    public void tearDown() {
        sip.stop();
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // The condition is already true, so the loop is skipped and only the final idleMainLooper
        // runs, draining whatever the click posted.
        waitFor(() -> true);
    }

    /**
     * Dials "123" on the dialer's keypad, sees the calling view name it and waits until the
     * stand-in has answered.
     */
    private ScreenAV dialAndConnect() {
        ScreenTabDialer dialer = SipTestHost.signedIn(sip);
        click(dialer, R.id.keypad_btn_1);
        click(dialer, R.id.keypad_btn_2);
        click(dialer, R.id.keypad_btn_3);
        // The answer is delayed so that the calling view can be checked before the call connects.
        sip.setAnswerDelay(1000);
        click(dialer, R.id.body_call_btn);
        ScreenAV av = screen(ScreenAV.class);
        // The view exists only while the calling layout is up, hence the null check before reading
        // its text.
        waitFor(() -> av.findViewById(R.id.view_call_trying_textView_remote) != null
                && ((TextView) av.findViewById(R.id.view_call_trying_textView_remote)).getText().toString().equals("123"));
        // The chrono view appears only in the connected layout, so its presence confirms that the
        // screen switched after the answer.
        waitFor(() -> sip.saw("ANSWERED") && av.findViewById(R.id.widget_videocall_footer_chrono_text) != null);
        return av;
    }

    @Test
    public void dialingCallsAndTheTimerRunsOnceAnswered() {
        ScreenAV av = dialAndConnect();
        // By default a call from the dialer offers audio, video and text. The event list is the
        // failure message.
        assertTrue(sip.events().toString(), sip.saw("INVITE 123 audio video text"));
        TextView timer = av.findViewById(R.id.widget_videocall_footer_chrono_text);
        // The timer counts from the answer in mm:ss. waitFor follows real time, so "00:01" shows
        // up after about one second.
        waitFor(() -> timer.getText().toString().equals("00:01"));
    }

    @Test
    public void hangingUpSendsByeAndReturnsToTheDialer() {
        ScreenAV av = dialAndConnect();
        click(av, R.id.widget_videocall_footer_button_hang_up);
        waitFor(() -> sip.saw("BYE"));
        screen(ScreenTabDialer.class);
        // -1 means that no session is current any more.
        assertEquals(-1, NgnAVSession.getCurrentAvId());
    }

    @Test
    public void byeFromTheRemotePartyEndsTheCall() throws Exception {
        dialAndConnect();
        sip.hangUp();
        screen(ScreenTabDialer.class);
        assertEquals(-1, NgnAVSession.getCurrentAvId());
    }

    @Test
    public void incallControlsChangeTheSession() {
        ScreenAV av = dialAndConnect();
        NgnAVSession session = NgnAVSession.getSession(NgnAVSession.getCurrentAvId());
        AudioManager audio = NgnApplication.getAudioManager();
        // Without VCO, calls start with the microphone and the sound off.
        assertTrue(session.isMicrophoneMute() && audio.isMicrophoneMute());
        click(av, R.id.mic_muter);
        assertFalse(session.isMicrophoneMute() || audio.isMicrophoneMute());
        click(av, R.id.hands_muter);
        assertTrue(session.isAudioHPActivated());
        // The loudspeaker toggle also unmutes the voice call stream.
        assertFalse(audio.isStreamMute(AudioManager.STREAM_VOICE_CALL));
        click(av, R.id.cam_muter);
        assertFalse(session.isSendingVideo());
        // The in-call keypad has to be shown before its keys can be clicked.
        click(av, R.id.keypad_switcher);
        click(av, R.id.keypad_btn_5);
        click(av, R.id.keypad_btn_sharp);
        // Keys are sent as DTMF in the order pressed, "5" then "#".
        waitFor(() -> sip.dtmf().equals("5#"));
    }

    /** The options menu as Android builds it each time it opens. */
    private static RoboMenu menu(ScreenAV av) {
        // A new menu on each call, because items change with state (Hold becomes Resume).
        // onPrepareOptionsMenu must return true or Android would not show the menu.
        RoboMenu menu = new RoboMenu(av);
        assertTrue(av.onPrepareOptionsMenu(menu));
        return menu;
    }

    private static String titles(RoboMenu menu) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            // A comma goes only before the second and later titles, e.g. five items give
            // "Hold,Speaker,Stop video,Photo,Hang up".
            titles.append(titles.length() > 0 ? "," : "").append(menu.getItem(i).getTitle());
        }
        return titles.toString();
    }

    @Test
    public void theMenuHoldsResumesAndHangsUp() {
        ScreenAV av = dialAndConnect();
        NgnAVSession session = NgnAVSession.getSession(NgnAVSession.getCurrentAvId());
        RoboMenu menu = menu(av);
        assertEquals("Hold,Speaker,Stop video,Photo,Hang up", titles(menu));
        // Item 0 is Hold, by the order asserted above.
        av.onOptionsItemSelected(menu.getItem(0));
        waitFor(() -> session.isLocalHeld() && sip.saw("HOLD"));
        menu = menu(av);
        assertEquals("Resume", menu.getItem(0).getTitle().toString());
        av.onOptionsItemSelected(menu.getItem(0));
        waitFor(() -> !session.isLocalHeld() && sip.saw("RESUME"));
        // Index 4 is "Hang up" in that same order.
        av.onOptionsItemSelected(menu(av).getItem(4));
        waitFor(() -> sip.saw("BYE"));
        screen(ScreenTabDialer.class);
    }

    @Test
    public void anEmergencyCallCarriesTheStoredLocationAnotherCallNone() throws Exception {
        ScreenTabDialer dialer = SipTestHost.signedIn(sip);
        NgnConfigurationService config = (NgnConfigurationService) Engine.getInstance().getConfigurationService();
        // The dialed number is compared against this emergency number.
        config.putString("IVES_EMERGENCY_NUM.", "114", true);
        config.putDouble("IVES_LOCATION_LATITUDE.", 48.85, true);
        config.putDouble("IVES_LOCATION_LONGITUDE.", 2.35, true);
        config.putDouble("IVES_LOCATION_ACCURACY.", 20, true);
        ((EditText) dialer.findViewById(R.id.dialer_input)).setText("114");
        click(dialer, R.id.body_call_btn);
        waitFor(() -> sip.saw("ANSWERED"));
        // The stored location goes into the INVITE as latitude;longitude;accuracy. The accuracy
        // was written as a double, so 20 shows as "20.0".
        assertTrue(sip.events().toString(), sip.saw("INVITE 114 audio video text location=48.85;2.35;20.0"));
        sip.hangUp();
        screen(ScreenTabDialer.class);
        ((EditText) dialer.findViewById(R.id.dialer_input)).setText("123");
        click(dialer, R.id.body_call_btn);
        // Waits for any INVITE to 123 first, so that the exact-match assertion then reports the
        // whole event list if the form differs.
        waitFor(() -> sip.events().stream().anyMatch(e -> e.startsWith("INVITE 123")));
        assertTrue(sip.events().toString(), sip.saw("INVITE 123 audio video text"));
    }

    private static Object ringTone() {
        // Reads the sound service's private ring tone field: non-null while ringing, null once the
        // ring has stopped.
        return ReflectionHelpers.getField(Engine.getInstance().getSoundService(), "mRingTone");
    }

    @Test
    public void anIncomingCallRingsAndIsAnswered() throws Exception {
        // The device's ring tone, its ringer up.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Settings.System.DEFAULT_RINGTONE_URI), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Ring volume above zero, so that the ringer is not silent.
        RuntimeEnvironment.getApplication().getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        SipTestHost.signedIn(sip);
        // An offer of audio and text only is expected to give an AudioT140 session once accepted.
        sip.call(BOB, ALICE, "audio", "text");
        ScreenAV av = screen(ScreenAV.class);
        waitFor(() -> av.findViewById(R.id.view_call_trying_button_accept) != null);
        assertTrue(((Ringtone) ringTone()).isPlaying());
        click(av, R.id.view_call_trying_button_accept);
        // The server records ALICE's 200 reply. The realtime text input shows that the text layout
        // is up.
        waitFor(() -> sip.saw("CALL " + ALICE + " 200") && av.findViewById(R.id.chat_local_realtime_text) != null);
        assertNull(ringTone());
        assertEquals(NgnMediaType.AudioT140, NgnAVSession.getSession(NgnAVSession.getCurrentAvId()).getMediaType());
    }

    @Test
    public void anIncomingCallCanBeRefused() throws Exception {
        SipTestHost.signedIn(sip);
        sip.call(BOB, ALICE, "audio", "video", "text");
        ScreenAV av = screen(ScreenAV.class);
        waitFor(() -> av.findViewById(R.id.view_call_trying_button_hangup) != null);
        click(av, R.id.view_call_trying_button_hangup);
        // Refusing answers 603.
        waitFor(() -> sip.saw("CALL " + ALICE + " 603"));
        screen(ScreenTabDialer.class);
        assertNull(ringTone());
    }

    @Test
    public void callingWithoutRegistrationIsRefusedAsTheDialerSays() {
        ScreenTabDialer dialer = SipTestHost.signedIn(sip);
        Engine.getInstance().getSipService().unRegister();
        // An expires=0 REGISTER accepted with 200 is the unregistration.
        waitFor(() -> sip.saw("REGISTER " + ALICE + " expires=0 200"));
        ((EditText) dialer.findViewById(R.id.dialer_input)).setText("123");
        click(dialer, R.id.body_call_btn);
        // Without registration, the call button shows the no-network toast and no INVITE is sent.
        assertEquals(dialer.getString(R.string.no_wifi_network_and_3g_not_found_), ShadowToast.getTextOfLatestToast());
        assertFalse(sip.events().toString().contains("INVITE"));
        assertEquals(-1, NgnAVSession.getCurrentAvId());
    }
}
