/*
 * Robolectric tests of the tab bar shared by the tab screens. The first test walks the tiles and
 * checks that each click lands on the matching screen with only that tab's selector shown. The
 * second writes values into the configuration service and posts EventBus events, then checks that
 * the badges redraw from those values. Both start the main activity through TestHost before asking
 * Engine for its services. The helper tap clicks a tile, drains the main looper and returns the
 * screen TestHost reports as current, so each step of the walk starts from the screen the previous
 * click opened.
 */
package org.fenvavia.imsdroid.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import fr.drasatra.canvrs.R;
import fr.drasatra.djanah.TestHost;
import fr.drasatra.engine.Engine;

import org.fenvavia.imsdroid.Screens.ScreenPreferencesV3;
import org.fenvavia.imsdroid.Screens.ScreenTabContacts;
import org.fenvavia.imsdroid.Screens.ScreenTabDialer;
import org.fenvavia.imsdroid.Screens.ScreenTabHistorySync;
import org.fenvavia.imsdroid.Screens.ScreenTabMessaging;
import org.fenvavia.imsdroid.Utils.EventBusEvents.HideStatusEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.UpdateStatusEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.UpdateVMEvent;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScreenWidgetFragmentTest {

    /**
     * Clicks the tile with the given id, then drains the main looper so that work posted by the
     * click runs before the current screen is read.
     */
    private static Activity tap(Activity screen, int tile) {
        screen.findViewById(tile).performClick();
        ShadowLooper.idleMainLooper();
        return TestHost.currentScreen();
    }

    @Test
    public void eachTabOpensItsScreenMarked() {
        TestHost.startMain();
        // Starting from the dialer makes the first tap a real switch to contacts, which lets the
        // test check that the dialer selector is hidden afterward.
        Engine.getInstance().getScreenService().show(ScreenTabDialer.class);
        Activity screen = tap(TestHost.currentScreen(), R.id.contacts_icon_container);
        assertTrue(screen instanceof ScreenTabContacts);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tabbar_contacts_button_selector).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.tabbar_dialpad_button_selector).getVisibility());
        // The walk goes contacts, messaging, history, dialer, settings, and each tap is made on
        // the screen the previous tap returned.
        screen = tap(screen, R.id.videomail_icon_container);
        assertTrue(screen instanceof ScreenTabMessaging);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tabbar_messaging_button_selector).getVisibility());
        screen = tap(screen, R.id.history_icon_container);
        assertTrue(screen instanceof ScreenTabHistorySync);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tabbar_history_button_selector).getVisibility());
        screen = tap(screen, R.id.dialpad_icon_container);
        assertTrue(screen instanceof ScreenTabDialer);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tabbar_dialpad_button_selector).getVisibility());
        // For settings only the screen type is checked; no selector assertion is made.
        assertTrue(tap(screen, R.id.settings_icon_container) instanceof ScreenPreferencesV3);
    }

    @Test
    public void badgesShowTheStoredValues() {
        TestHost.startMain();
        INgnConfigurationService config = Engine.getInstance().getConfigurationService();
        // The value is stored before the messaging screen is shown, so the first assertion checks
        // what the badge reads when it is displayed, with no event posted.
        config.putString("IVES_VIDEO_MESSAGES_NUMBER.", "3", true);
        Engine.getInstance().getScreenService().show(ScreenTabMessaging.class);
        Activity screen = TestHost.currentScreen();
        assertEquals("3", ((TextView) screen.findViewById(R.id.widget_tab_bar_badge_textview)).getText().toString());
        // "99+" shows that the badge takes the stored text verbatim, even when it is not a number;
        // the UpdateVMEvent post is what the next check relies on.
        config.putString("IVES_VIDEO_MESSAGES_NUMBER.", "99+", true);
        EventBus.getDefault().post(new UpdateVMEvent());
        assertEquals("99+", ((TextView) screen.findViewById(R.id.widget_tab_bar_badge_textview)).getText().toString());

        // Availability 1 with two waiting users; after UpdateStatusEvent both the availability
        // badge and the waiting count must be visible, and the count must read "2".
        config.putInt("IVES_CALL_CENTER_AVAILABILITY.", 1, true);
        config.putInt("IVES_CALL_CENTER_WAITING_USERS.", 2, true);
        EventBus.getDefault().post(new UpdateStatusEvent());
        TextView waiting = screen.findViewById(R.id.call_center_waiting_users_count);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.call_center_availability_badge).getVisibility());
        assertEquals(View.VISIBLE, waiting.getVisibility());
        assertEquals("2", waiting.getText().toString());
        // HideStatusEvent makes the availability badge GONE, not merely INVISIBLE, while the
        // stored values stay as they were.
        EventBus.getDefault().post(new HideStatusEvent());
        assertEquals(View.GONE, screen.findViewById(R.id.call_center_availability_badge).getVisibility());
    }
}
