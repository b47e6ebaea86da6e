package org.fenvavia.imsdroid.Services.Impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import org.fenvavia.imsdroid.Utils.EventBusEvents.StatusEvent;
import org.greenrobot.eventbus.EventBus;

/**
 * Keeps the call-centre status polled while it runs: starting it starts the periodic status
 * requests, stopping it stops them.
 */
public class CallCenterService extends Service {
    private static final String TAG = CallCenterService.class.getCanonicalName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        EventBus.getDefault().post(new StatusEvent(true));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        EventBus.getDefault().post(new StatusEvent(false));
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
