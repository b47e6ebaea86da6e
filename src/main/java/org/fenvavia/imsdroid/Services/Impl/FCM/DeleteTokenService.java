package org.fenvavia.imsdroid.Services.Impl.FCM;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Started at logout: deletes this installation's Firebase messaging token, so pushes for the
 * account stop, then stops itself. A new token is fetched on the next resume of the app.
 */
public class DeleteTokenService extends Service {
    private static final String TAG = DeleteTokenService.class.getCanonicalName();

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        Log.d(TAG, "onStartCommand: deleting FCM token");
        try {
            FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    Log.d(TAG, "FCM token deleted");
                } else {
                    Log.w(TAG, "FCM token deletion failed", task.getException());
                }
                stopSelf(startId);
            });
        } catch (Exception e) {
            Log.e(TAG, "FCM token deletion failed: " + e.getMessage());
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
