/*
 * Robolectric tests that sign in a RelayUser, change what its state or relay reports, and wait
 * until the app's periodic polls carry the change into tab bar badges or into stored configuration
 * strings. Before each test, RxJava's computation scheduler is swapped for one TestScheduler, so
 * poll timers move only when pollUntil advances that clock. After each test the RxJava plugins are
 * reset and the user is stopped. signIn has to run first in every test, because it sets the user
 * and config fields that the other helpers and tearDown use.
 */
package org.fenvavia.imsdroid.Utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import fr.drasatra.canvrs.R;
import fr.drasatra.djanah.TestHost;
import fr.drasatra.engine.Engine;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.fenvavia.imsdroid.Screens.RelayUser;
import org.fenvavia.imsdroid.Screens.ScreenTabHistorySync;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The polls djanah times and ObservablesHelper runs, against the stand-in. Their timers run on a
 * test clock.
 */
@RunWith(RobolectricTestRunner.class)
public class PollsTest {
    /**
     * Virtual clock shared by every poll timer: nothing scheduled on it fires until advanceTimeBy
     * is called.
     */
    private final TestScheduler clock = new TestScheduler();
    private RelayUser user;
    private INgnConfigurationService config;

    @Before
    public void testClock() {
        // Installed in @Before so that polls started later by signIn take this clock and not a
        // real thread pool.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
    }

    @After
    public void tearDown() {
        // Removes the scheduler handler so later tests get the real computation scheduler back.
        RxJavaPlugins.reset();
        user.stop();
    }

    private void signIn(String login) throws Exception {
        // Built before the configuration service is fetched; the tests then read the stored poll
        // results through config.
        user = new RelayUser(login);
        config = Engine.getInstance().getConfigurationService();
    }

    /**
     * Lets the poll's timers run, as often as needed, until the condition holds.
     */
    private void pollUntil(int seconds, BooleanSupplier condition) throws Exception {
        // Each attempt made by TestHost.await first moves virtual time by the given seconds. A
        // poll whose period is at most that many seconds therefore fires at least once per
        // attempt, e.g. pollUntil(30, ...) covers a 30 s poll on every check.
        TestHost.await(() -> {
            clock.advanceTimeBy(seconds, TimeUnit.SECONDS);
            return condition.getAsBoolean();
        });
    }

    /**
     * A view of the tab bar, shown here on the history tab.
     */
    private View tabBar(int id) {
        // Shows the history tab before looking up the view, since the badges are found on
        // whichever screen is current.
        Engine.getInstance().getScreenService().show(ScreenTabHistorySync.class);
        // Runs the posted start-up of the screen so that its layout is inflated before
        // findViewById.
        shadowOf(Looper.getMainLooper()).idle();
        return TestHost.currentScreen().findViewById(id);
    }

    @Test
    public void videoMailBadgeShowsAndFollowsTheStandInCount() throws Exception {
        signIn("alice");
        user.state.newVideoMails = 3;
        TextView badge = (TextView) tabBar(R.id.widget_tab_bar_badge_textview);
        pollUntil(2, () -> badge.getText().toString().equals("3"));
        // 120 is above two digits: the badge is expected to cap the text at "99+" and not show
        // "120".
        user.state.newVideoMails = 120;
        pollUntil(30, () -> badge.getText().toString().equals("99+"));
    }

    @Test
    public void callCentreBadgeFollowsTheStandInQueues() throws Exception {
        signIn("alice");
        View badge = tabBar(R.id.call_center_availability_badge);
        TextView waiting = TestHost.currentScreen().findViewById(R.id.call_center_waiting_users_count);
        // the service the sign-in started
        TestHost.startServices();
        // the queue that the stand-in's accounts file opens
        pollUntil(2, () -> colour(badge) == R.drawable.shape_call_center_availability_green);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // With no one waiting, the waiting count is hidden.
        assertEquals(View.GONE, waiting.getVisibility());
        user.relay.setQueue("signs", "lsf", 0, 3);
        user.relay.setQueue("text", "tty", 0, 1);
        // Queues of 3 and 1 are expected to add up to the "4" that is shown, with the badge
        // turning orange.
        pollUntil(5, () -> colour(badge) == R.drawable.shape_call_center_availability_orange);
        assertEquals("4", waiting.getText().toString());
        assertEquals(View.VISIBLE, waiting.getVisibility());
        user.relay.closeGroup("signs");
        user.relay.closeGroup("text");
        // Closing both groups makes the badge red.
        pollUntil(5, () -> colour(badge) == R.drawable.shape_call_center_availability_red);
        user.relay.fail("callcenter", 500);
        // When the call centre endpoint answers 500, the badge is hidden instead of keeping its
        // last colour.
        pollUntil(5, () -> badge.getVisibility() == View.GONE);
    }

    private static int colour(View badge) {
        // Returns the resource id the background drawable was inflated from, or 0 when there is no
        // background, so each check simply fails until a background is set.
        return badge.getBackground() == null ? 0 : shadowOf(badge.getBackground()).getCreatedFromResId();
    }

    @Test
    public void competencePollStoresTheUserModeAndTheAvailableList() throws Exception {
        // the dialer the sign-in ends on asks for it
        signIn("alice");
        // Both values are stored as strings, and the mode list is stored as JSON text. The ""
        // default keeps the condition false until the poll has written them.
        pollUntil(2, () -> config.getString("IVES_DJANAH_COMMUNICATION_MODE_LIST.", "").equals("[\"ASL\",\"LSQ\"]")
                && config.getString("IVES_DJANAH_COMMUNICATION_MODE.", "").equals("LSQ"));
    }

    @Test
    public void prepaidCreditInSecondsIsStoredAsMinutesAndSecondsOtherUnitsAsTheNumber() throws Exception {
        signIn("bob");
        // The second login's balance is in seconds and is expected as minutes plus two-digit
        // seconds.
        pollUntil(2, () -> config.getString("IVES_PREPAID_BALANCE.", "").equals("10mn 00s"));
        user.state.credit = new BigDecimal("12.50");
        user.state.creditUnit = "EUR";
        // BigDecimal("12.50") keeps its scale, so a non-seconds unit stores the number as "12.50"
        // with no unit and no reformatting.
        pollUntil(30, () -> config.getString("IVES_PREPAID_BALANCE.", "").equals("12.50"));
    }

    @Test
    public void userInfoReturnsTheStandInProfile() throws Exception {
        signIn("alice");
        // the app comes to the foreground again, signed in
        TestHost.main.pause();
        // Runs one second of the main looper while the app is paused, before it is resumed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestHost.main.resume();
        // The user info request is seen only through its log line, which carries the profile
        // returned.
        TestHost.await(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("handleUserInfoResults: PROFIL = Particulier")));
    }
}
