/*
 * Tests real-time text during a call. Each test signs in, sets the media type, chat font size and
 * remote colour, and calls "123". It then types "hello" with one correction and checks the
 * characters and edits the server received, followed by the server's answer as the last line of
 * the chat history. The video call case also checks the closed chat's blinking button. The text
 * call case checks the configured size and colour on the answer.
 */
package org.fenvavia.ngn.sip;

import static org.fenvavia.ngn.sip.SipTestHost.screen;
import static org.fenvavia.ngn.sip.SipTestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.AnimationDrawable;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fr.drasatra.canvrs.R;
import fr.drasatra.engine.Engine;

import org.fenvavia.imsdroid.Screens.ScreenAV;
import org.fenvavia.imsdroid.Screens.ScreenTabDialer;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.sip.SipServer;

/**
 * Real-time text: what is typed reaches the stand-in as typed, its answer shows in the call screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TextTest {
    private SipServer sip;

    @Before
    public void setUp() throws Exception {
        sip = SipTestHost.startServer();
    }

    @After
    public void tearDown() {
        sip.stop();
    }

    /**
     * Signed in, calls "123" with the media the settings ask for and waits for the answer.
     */
    private ScreenAV call(String mediaType) {
        ScreenTabDialer dialer = SipTestHost.signedIn(sip);
        INgnConfigurationService config = Engine.getInstance().getConfigurationService();
        // Settings are written before dialing, so the call and its chat take them up.
        config.putString("IVES_DJANAH_OVERRIDE_MEDIA_TYPE.", mediaType, true);
        config.putFloat("IVES_TCHAT_FONT_SIZE.", 20f, true);
        config.putLong("IVES_SECOND_TCHAT_FONT_COLOR.", 0xff0000ccL, true);
        ((EditText) dialer.findViewById(R.id.dialer_input)).setText("123");
        dialer.findViewById(R.id.body_call_btn).performClick();
        ScreenAV av = screen(ScreenAV.class);
        // The call is usable once it is answered and the realtime text input exists.
        waitFor(() -> sip.saw("ANSWERED") && av.findViewById(R.id.chat_local_realtime_text) != null);
        return av;
    }

    /**
     * Types "help", erases the "p", types "lo" and presses Enter.
     */
    private static void typeHello(ScreenAV av) {
        EditText input = av.findViewById(R.id.chat_local_realtime_text);
        for (String c : new String[]{"h", "e", "l", "p"}) {
            input.append(c);
        }
        // Removes the fourth character, the "p", leaving "hel". Appending "l" and "o" gives
        // "hello", and Enter adds "\n".
        input.getText().delete(3, 4);
        input.append("l");
        input.append("o");
        // Enter is sent as a key down and a key up, like a physical key press.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    private static TextView lastLine(ScreenAV av) {
        ListView history = av.findViewById(R.id.screen_chat_listView);
        // Index of the newest history item, i.e. the answer that arrived last.
        int last = history.getAdapter().getCount() - 1;
        // Builds the item's view from the adapter with no recycled view, then reads its remote
        // text field.
        return (TextView) history.getAdapter().getView(last, null, history).findViewById(R.id.screen_chat_item_textView_remote);
    }

    @Test
    public void videoCallTextGoesAsTypedAndTheAnswerBlinksTheClosedChat() {
        ScreenAV av = call("AudioVideoT140");
        typeHello(av);
        waitFor(() -> sip.text().equals("hello\n"));
        // The erased "p" is still sent, followed by a backspace, so the server sees the edits and
        // not only the final text.
        assertTrue(sip.events().containsAll(java.util.List.of("T140 p", "T140 <BS>", "T140 <LF>")));
        waitFor(() -> lastLine(av).getText().toString().equals("Got: hello"));
        AnimationDrawable blink = (AnimationDrawable) av.findViewById(R.id.incall_video_chatslider_rounded_btn).getBackground();
        // A running animation on the chat slider button marks an unread answer while the chat is
        // closed.
        assertTrue(blink.isRunning());
    }

    @Test
    public void textCallShowsTheAnswerWithTheConfiguredSizeAndColour() {
        ScreenAV av = call("T140");
        typeHello(av);
        waitFor(() -> sip.text().equals("hello\n"));
        waitFor(() -> lastLine(av).getText().toString().equals("Got: hello"));
        TextView line = lastLine(av);
        // getTextSize is in pixels. Dividing by scaledDensity brings it back to sp, to compare
        // with the 20 written.
        assertEquals(20f, line.getTextSize() / av.getResources().getDisplayMetrics().scaledDensity, 0.01);
        // The int literal has the same 32 bits as the long colour written in call().
        assertEquals(0xff0000cc, line.getCurrentTextColor());
    }
}
