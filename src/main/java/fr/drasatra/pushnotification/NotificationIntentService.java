/*
 * Handles one started intent and then stops itself.
 */
package fr.drasatra.pushnotification;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import fr.drasatra.engine.Engine;
import fr.drasatra.services.NativeService;

/**
 * Hang-up action of the incoming-call notification: the native service hangs up the held call, the
 * notification goes and NotificationCreator stops waiting.
 */
public class NotificationIntentService extends Service {
    private static final String TAG = NotificationIntentService.class.getCanonicalName();
    private static final String ACTION_HANGUP = "org.fenvavia.imsdroid.Services.Impl.FCM.action.HANGUP";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand: " + intent);
        // A null intent or any other action does nothing here, but the service still stops below.
        if (intent != null && ACTION_HANGUP.equals(intent.getAction())) {
            PushedCall.getInstance().setUserAction(PushedCall.USER_ACTION.HANGUP);
            startService(new Intent(this, NativeService.class)
                    .setAction(NativeService.ACTION_HANGUP_INCOMING_CALL_NOTIFICATION_EVENT));
            Engine.getInstance().closeNotification();
            stopService(new Intent(this, NotificationCreator.class));
        }
        // Stops only if startId is the latest start request, so a hang-up started in the meantime
        // is not cut short.
        stopSelf(startId);
        // The service is not recreated after being killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns no binder, so the service is only started, not bound.
        return null;
    }
}
