package fr.drasatra.pushnotification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.drasatra.services.NativeService;

import java.util.Map;

/**
 * Receives the pushes. Each data value is the JSON of the NotificationModel member of the same
 * name, e.g. "calls" = [{"caller":"0601020304"}]. A call announced while the application is in the
 * background is notified at once (the caller, no actions yet) and starts the native service, which
 * registers and holds the call's INVITE, and NotificationCreator, which then replaces the
 * notification with the incoming-call one; without an INVITE the native service removes it. In
 * the foreground the INVITE rings as usual.
 */
public class NotificationService extends FirebaseMessagingService {
    private static final String TAG = NotificationService.class.getCanonicalName();
    public static String CONTENT_TITLE = "";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "onMessageReceived: " + remoteMessage.getData());
        NotificationModel notification;
        try {
            JsonObject json = new JsonObject();
            for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                json.add(entry.getKey(), new JsonParser().parse(entry.getValue()));
            }
            notification = new Gson().fromJson(json, NotificationModel.class);
        } catch (RuntimeException e) {
            Log.e(TAG, "onMessageReceived: unreadable push: " + e.getMessage());
            return;
        }
        if (notification.getCalls() == null || notification.getCalls().isEmpty()) {
            return;
        }
        if (DjanahLifecycleObserver.IS_APP_IN_FOREGROUND) {
            Log.d(TAG, "onMessageReceived: application in the foreground, the call rings when its INVITE arrives");
            return;
        }
        String caller = notification.getCalls().get(0).getCaller();
        PushedCall pushedCall = PushedCall.getInstance();
        pushedCall.setCallerNum(caller);
        pushedCall.setCurrentCallState(PushedCall.CALL_STATE.NOTIFYING);
        CONTENT_TITLE = FCMNotifications.title;
        String content = FCMNotifications.desc + " " + caller;

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("PUSH_NOTIFICATION_CHANNEL",
                    getString(R.string.incoming_call_notification_chanel_title), NotificationManager.IMPORTANCE_HIGH));
        }
        manager.notify(FCMNotifications.notif_push_incoming_call_id, new NotificationCompat.Builder(this, "PUSH_NOTIFICATION_CHANNEL")
                .setSmallIcon(FCMNotifications.notificationIcon)
                .setLargeIcon(FCMNotifications.notificationLargeIcon)
                .setContentTitle(CONTENT_TITLE)
                .setContentText(content)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .build());

        startService(new Intent(this, NativeService.class)
                .setAction(NativeService.ACTION_INCOMING_CALL_NOTIFICATION_EVENT)
                .putExtra("autostarted", true));
        startService(new Intent(this, NotificationCreator.class).putExtra("content", content));
    }
}
