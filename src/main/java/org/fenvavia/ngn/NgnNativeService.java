package org.fenvavia.ngn;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service that keeps the engine alive. Each start request reaches startNativeService through
 * onStart.
 */
public abstract class NgnNativeService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public abstract void startNativeService(Intent intent, int startId);

    public abstract void stopActivity();
}
