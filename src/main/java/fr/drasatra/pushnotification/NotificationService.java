package fr.drasatra.pushnotification;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * TODO(skeleton): receives the incoming-call push: fills PushedCall, starts NativeService with
 * ACTION_INCOMING_CALL_NOTIFICATION_EVENT and NotificationCreator with the "content" text.
 */
public class NotificationService extends FirebaseMessagingService {
    public static String CONTENT_TITLE = "";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // TODO(skeleton)
    }
}
