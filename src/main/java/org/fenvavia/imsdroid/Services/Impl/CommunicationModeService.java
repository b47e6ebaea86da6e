/*
 * Returns the same LocalBinder on every bind. Its getService hands clients this running instance,
 * so they call its methods directly in the same process.
 */
package org.fenvavia.imsdroid.Services.Impl;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

/**
 * Local bound service of the communication-mode settings: binding gives the service object
 * through LocalBinder.
 */
public class CommunicationModeService extends Service {
    private static final String TAG = CommunicationModeService.class.getCanonicalName();

    /**
     * One binder per service instance.
     */
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public CommunicationModeService getService() {
            return CommunicationModeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return mBinder;
    }
}
