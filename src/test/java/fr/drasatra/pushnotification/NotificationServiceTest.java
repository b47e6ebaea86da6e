/*
 * Drives a call announced by a push, with a SIP server started and Alice signed in before each
 * test. A push is built as a RemoteMessage whose calls data names Bob and is fed straight to a new
 * NotificationService; TestHost.startServices then runs the services it asked for. In the
 * background, the push posts an incoming-call notification that gains actions once the server's
 * INVITE arrives, and its actions then answer or refuse the call; in the foreground no
 * notification is posted. Server state is polled with waitFor until the expected SIP response or
 * notification state appears.
 */
package fr.drasatra.pushnotification;

import static org.fenvavia.ngn.sip.SipTestHost.ALICE;
import static org.fenvavia.ngn.sip.SipTestHost.BOB;
import static org.fenvavia.ngn.sip.SipTestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import fr.drasatra.djanah.Main;
import fr.drasatra.djanah.TestHost;

import java.time.Duration;
import java.util.Arrays;

import org.fenvavia.imsdroid.Screens.NotificationTrampolineActivity;
import org.fenvavia.imsdroid.Screens.ScreenAV;
import org.fenvavia.ngn.sip.SipTestHost;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.sip.SipServer;

/**
 * A call announced by a push, signed in on the SIP stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    private SipServer sip;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The server is started first so that signedIn can register Alice with it.
        sip = SipTestHost.startServer();
        SipTestHost.signedIn(sip);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        sip.stop();
    }

    private void push() {
        RemoteMessage message = new RemoteMessage.Builder("stand-in@fcm.googleapis.com")
                .addData("calls", "[{\"caller\":\"" + BOB + "\"}]").build();
        // A new service instance is created for each push, so a second push works with a new
        // NotificationCreator rather than the one before.
        Robolectric.buildService(NotificationService.class).create().get().onMessageReceived(message);
        TestHost.startServices();
    }

    private Notification notification() {
        // Reads the incoming-call notification by its id; null once it has been cancelled or was
        // never posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(19833895);
    }

    /** Pushed, registered again, the stand-in's INVITE held: the notification has its actions. */
    private Notification.Action[] pushedCallNotified() throws Exception {
        // The app is sent to the background first because, in the foreground, the push posts no
        // notification.
        TestHost.moveToBackground();
        push();
        assertEquals("Incoming call from " + BOB, notification().extras.getString(Notification.EXTRA_TEXT));
        waitFor(() -> sip.isRegistered(ALICE));
        sip.call(BOB, ALICE, "audio", "video", "text");
        // Before the INVITE arrives the notification has only its text; waiting until it has
        // actions confirms the INVITE was received.
        waitFor(() -> notification() != null && notification().actions != null);
        assertEquals("Incoming call from " + BOB, notification().extras.getString(Notification.EXTRA_TEXT));
        return notification().actions;
    }

    @Test
    public void answerOpensTheCallScreenInTheCall() throws Exception {
        // Action 1 answers and action 0 hangs up, as the two tests use them.
        pushedCallNotified()[1].actionIntent.send();
        Intent answer = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationTrampolineActivity.class.getName(), answer.getComponent().getClassName());
        Robolectric.buildActivity(NotificationTrampolineActivity.class, answer).setup();
        TestHost.startServices();
        // The server must see Alice answer with 200 before Main, started by the trampoline, is
        // built.
        waitFor(() -> sip.saw("CALL " + ALICE + " 200"));
        Robolectric.buildActivity(Main.class, shadowOf(app).getNextStartedActivity()).setup();
        assertTrue(TestHost.currentScreen() instanceof ScreenAV);
        assertNull(notification());
    }

    @Test
    public void hangUpRefusesTheCall() throws Exception {
        pushedCallNotified()[0].actionIntent.send();
        TestHost.startServices();
        // Either 603 or 486 from Alice counts as a refusal.
        waitFor(() -> sip.saw("CALL " + ALICE + " 603") || sip.saw("CALL " + ALICE + " 486"));
        assertNull(notification());
    }

    @Test
    public void withoutInviteTheNotificationGoesOnceRegistered() {
        TestHost.moveToBackground();
        push();
        assertEquals("Incoming call from " + BOB, notification().extras.getString(Notification.EXTRA_TEXT));
        waitFor(() -> sip.isRegistered(ALICE));
        // With no INVITE after registration, the notification is removed without any action.
        waitFor(() -> notification() == null);
    }

    /** Threads running a NotificationCreator timer. */
    private static long timerThreads() {
        // Counts live threads with a frame from any nested class of NotificationCreator, where its
        // timer code runs.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().startsWith(NotificationCreator.class.getName() + "$"))).count();
    }

    @Test
    public void aSecondPushReplacesTheFirstsReceiverAndItsTimerThreadsEnd() {
        // Baseline taken before any push, so threads from other code do not count.
        long threads = timerThreads();
        TestHost.moveToBackground();
        push();
        push();
        // After two pushes only one of these receivers may remain registered.
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver instanceof NotificationCreator.NotificationServiceBroadcastReceiver).count());
        // Sixteen seconds of looper time let the timers expire; then their threads must drop back
        // to the baseline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        waitFor(() -> timerThreads() <= threads);
    }

    @Test
    public void inTheForegroundThePushLeavesTheCallToTheStack() throws Exception {
        push();
        // In the foreground, no notification is posted for the push; the call is left to the SIP
        // stack and checked through SipTestHost.
        assertNull(notification());
        sip.call(BOB, ALICE, "audio", "video", "text");
        SipTestHost.screen(ScreenAV.class);
    }
}
