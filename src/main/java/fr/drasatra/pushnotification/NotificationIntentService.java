package fr.drasatra.pushnotification;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * TODO(skeleton): handles the incoming-call notification's HANGUP action
 * ("org.fenvavia.imsdroid.Services.Impl.FCM.action.HANGUP"): NativeService hangs up the held call.
 */
public class NotificationIntentService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
