package org.fenvavia.imsdroid.Services.Impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Device-list request service; stopped at exit (djanah.stopUserServices). Nothing in the project
 * starts it or reads a device list, so a start only ends it.
 */
public class GetDeviceListService extends Service {
    private static final String TAG = GetDeviceListService.class.getCanonicalName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
