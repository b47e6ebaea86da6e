package org.fenvavia.ngn.services.impl;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.fenvavia.ngn.NgnApplication;

/**
 * The device's contacts with a phone number, read once READ_CONTACTS is granted.
 */
public class NgnContactService extends NgnBaseService {
    private static final String TAG = NgnContactService.class.getCanonicalName();

    private final List<String[]> mContacts = new ArrayList<>();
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
     * Reads each contact's display name and phone number, sorted by name.
     */
    public synchronized boolean load() {
        mContacts.clear();
        try (Cursor cursor = NgnApplication.getContext().getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC")) {
            while (cursor != null && cursor.moveToNext()) {
                mContacts.add(new String[]{cursor.getString(0), cursor.getString(1)});
            }
            mReady = true;
        } catch (Exception e) {
            Log.e(TAG, "load failed: " + e.getMessage());
        }
        Log.d(TAG, "loaded " + mContacts.size() + " contacts");
        return mReady;
    }

    /**
     * Name and number of each contact.
     */
    public synchronized List<String[]> getContacts() {
        return new ArrayList<>(mContacts);
    }
}
