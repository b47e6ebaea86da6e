package fr.drasatra.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import fr.drasatra.djanah.TestHost;
import fr.drasatra.services.NativeService;

import org.fenvavia.imsdroid.Screens.NotificationTrampolineActivity;
import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventTypes;
import org.fenvavia.ngn.events.NgnRegistrationEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventTypes;
import org.fenvavia.ngn.media.NgnMediaType;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    private static final int NOTIFICATION_ID = 19833895;
    private Application app;

    @Before
    public void setUp() {
        TestHost.prepare();
        app = RuntimeEnvironment.getApplication();
    }

    private static void push(String caller) {
        RemoteMessage message = new RemoteMessage.Builder("stand-in@fcm.googleapis.com")
                .addData("calls", "[{\"caller\":\"" + caller + "\"}]").build();
        Robolectric.buildService(NotificationService.class).create().get().onMessageReceived(message);
    }

    private Notification incomingCallNotification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(NOTIFICATION_ID);
    }

    @Test
    public void pushedCallIsNotifiedWithItsCallerAndHungUp() throws Exception {
        DjanahLifecycleObserver.IS_APP_IN_FOREGROUND = false;
        push("0601020304");
        ShadowApplication shadowApp = shadowOf(app);
        Intent nativeService = shadowApp.getNextStartedService();
        assertEquals(NativeService.ACTION_INCOMING_CALL_NOTIFICATION_EVENT, nativeService.getAction());
        assertTrue(nativeService.getBooleanExtra("autostarted", false));
        Intent creator = shadowApp.getNextStartedService();
        Robolectric.buildService(NotificationCreator.class, creator).create().startCommand(0, 1);

        app.sendBroadcast(new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT).setPackage(app.getPackageName())
                .putExtra(NgnEventArgs.EXTRA_EMBEDDED, new NgnInviteEventArgs(1, NgnInviteEventTypes.INCOMING, NgnMediaType.AudioVideoT140)));
        ShadowLooper.idleMainLooper();
        Notification notification = incomingCallNotification();
        assertEquals("Incoming call from 0601020304", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, notification.actions.length);

        notification.actions[0].actionIntent.send();
        Intent hangup = shadowApp.getNextStartedService();
        Robolectric.buildService(NotificationIntentService.class, hangup).create().startCommand(0, 1);
        assertEquals(NativeService.ACTION_HANGUP_INCOMING_CALL_NOTIFICATION_EVENT, shadowApp.getNextStartedService().getAction());
        assertNull(incomingCallNotification());
    }

    @Test
    public void answerGoesToTheNativeService() throws Exception {
        DjanahLifecycleObserver.IS_APP_IN_FOREGROUND = false;
        push("0601020304");
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.getNextStartedService();
        Robolectric.buildService(NotificationCreator.class, shadowApp.getNextStartedService()).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT).setPackage(app.getPackageName())
                .putExtra(NgnEventArgs.EXTRA_EMBEDDED, new NgnInviteEventArgs(1, NgnInviteEventTypes.INCOMING, NgnMediaType.AudioVideoT140)));
        ShadowLooper.idleMainLooper();

        incomingCallNotification().actions[1].actionIntent.send();
        Intent answer = shadowApp.getNextStartedActivity();
        assertEquals(NotificationTrampolineActivity.class.getName(), answer.getComponent().getClassName());
        Robolectric.buildActivity(NotificationTrampolineActivity.class, answer).setup();
        assertEquals(NativeService.ACTION_ANSWER_INCOMING_CALL_NOTIFICATION_EVENT, shadowApp.getNextStartedService().getAction());
        assertNull(incomingCallNotification());
    }

    @Test
    public void pushInTheForegroundLeavesTheCallToTheStack() {
        DjanahLifecycleObserver.IS_APP_IN_FOREGROUND = true;
        push("0601020304");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void pushWithoutInviteLosesItsNotificationOnceRegistered() {
        DjanahLifecycleObserver.IS_APP_IN_FOREGROUND = false;
        push("0601020304");
        assertEquals("Incoming call from 0601020304", incomingCallNotification().extras.getString(Notification.EXTRA_TEXT));
        Robolectric.buildService(NativeService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        app.sendBroadcast(new Intent("org.fenvavia.ngn.events.ACTION_REGISTRATION_CHANGED").setPackage(app.getPackageName())
                .putExtra(NgnEventArgs.EXTRA_EMBEDDED, new NgnRegistrationEventArgs(0, NgnRegistrationEventTypes.REGISTRATION_OK, (short) 200, "OK")));
        ShadowLooper.idleMainLooper();
        assertNotNull(incomingCallNotification());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(incomingCallNotification());
    }
}
