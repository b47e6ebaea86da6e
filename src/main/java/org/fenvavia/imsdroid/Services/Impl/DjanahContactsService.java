package org.fenvavia.imsdroid.Services.Impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Contact-list synchronisation, started after login (ScreenLogin:992) and stopped at exit
 * (djanah:626).
 */
public class DjanahContactsService extends Service {
    private static final String TAG = DjanahContactsService.class.getCanonicalName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // TODO(skeleton): fetch the server's contact-list version (RequestType
        // GET_CONTACT_LIST_VERSION) with PROVISIONING_LOGIN./IVES_HASHTEMP.; when it differs from
        // "IVES_DJANAH_CONTACTS_VERSION." (reset to "0" at logout, ScreenPreferencesFragmentV3:1382)
        // fetch the list (GET_CONTACT_LIST), replace the rows of DjanahContactProvider
        // (content://fr.drasatra.canvrscontacts, columns DJANAH_CONTACT_*) and store the new
        // version. Endpoint unknown. Read by ScreenTabContacts.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
