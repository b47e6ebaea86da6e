package org.fenvavia.ngn.services.impl;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import org.fenvavia.ngn.NgnApplication;

/**
 * The device's contacts with a phone number, read once READ_CONTACTS is granted.
 */
public class NgnContactService extends NgnBaseService {
    private static final String TAG = NgnContactService.class.getCanonicalName();

    private boolean mReady = false;

    @Override
    public boolean start() {
        Log.d(TAG, "starting...");
        return true;
    }

    @Override
    public boolean stop() {
        Log.d(TAG, "stopping...");
        return true;
    }

    public synchronized boolean isReady() {
        return mReady;
    }

    /**
     * Reads the contacts with a phone number; the service is ready once they could be read.
     */
    public synchronized boolean load() {
        try (Cursor cursor = NgnApplication.getContext().getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, null)) {
            mReady = true;
            Log.d(TAG, "loaded " + (cursor == null ? 0 : cursor.getCount()) + " contacts");
        } catch (Exception e) {
            Log.e(TAG, "load failed: " + e.getMessage());
        }
        return mReady;
    }
}
