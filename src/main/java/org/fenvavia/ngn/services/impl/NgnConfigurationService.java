/*
 * Reads and writes typed settings through one SharedPreferences instance and a single Editor made
 * from it, which every caller shares. A put only stages its change on that editor. The change
 * reaches the store, and becomes visible to the get methods, when a put with commit true or
 * commit() runs, which writes every staged change at once. The methods are synchronized on the
 * service, so staging and committing don't interleave. Doubles are carried by the long methods as
 * raw bits.
 */
package org.fenvavia.ngn.services.impl;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Set;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.services.INgnConfigurationService;

/**
 * Settings kept in the application's default SharedPreferences, the same store the settings
 * screen writes, so values survive a restart.
 */
public class NgnConfigurationService extends NgnBaseService implements INgnConfigurationService {
    private static final String TAG = NgnConfigurationService.class.getCanonicalName();

    private final SharedPreferences mPreferences;
    /**
     * One editor for the service's lifetime: changes staged by any caller stay pending here until
     * the next commit writes them all together.
     */
    private final SharedPreferences.Editor mEditor;

    public NgnConfigurationService() {
        super();
        // Uses the application context, so the service can only be built once NgnApplication
        // provides one.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(NgnApplication.getContext());
        mEditor = mPreferences.edit();
    }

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

    /**
     * Without commit this returns true, meaning the change is staged, not saved. With commit it
     * returns Editor.commit's result, which is false when the write failed.
     */
    private boolean done(boolean commit) {
        return !commit || mEditor.commit();
    }

    @Override
    public synchronized String getString(String entry, String defaultValue) {
        return mPreferences.getString(entry, defaultValue);
    }

    @Override
    public synchronized int getInt(String entry, int defaultValue) {
        return mPreferences.getInt(entry, defaultValue);
    }

    @Override
    public synchronized long getLong(String entry, long defaultValue) {
        return mPreferences.getLong(entry, defaultValue);
    }

    @Override
    public synchronized float getFloat(String entry, float defaultValue) {
        return mPreferences.getFloat(entry, defaultValue);
    }

    @Override
    public synchronized boolean getBoolean(String entry, boolean defaultValue) {
        return mPreferences.getBoolean(entry, defaultValue);
    }

    /**
     * Doubles are kept as the bits of a long, which SharedPreferences stores exactly.
     */
    public synchronized double getDouble(String entry, double defaultValue) {
        // The contains check makes a missing entry yield defaultValue, so the 0L default is never
        // decoded. The entry must have been written by putDouble: for 1.0 that is
        // 0x3FF0000000000000, read back as 1.0.
        return mPreferences.contains(entry)
                ? Double.longBitsToDouble(mPreferences.getLong(entry, 0L)) : defaultValue;
    }

    @Override
    public boolean putString(String entry, String value) {
        // Stages only; a get still returns the old value until something commits.
        return putString(entry, value, false);
    }

    @Override
    public synchronized boolean putString(String entry, String value, boolean commit) {
        mEditor.putString(entry, value);
        return done(commit);
    }

    @Override
    public boolean putInt(String entry, int value) {
        return putInt(entry, value, false);
    }

    @Override
    public synchronized boolean putInt(String entry, int value, boolean commit) {
        mEditor.putInt(entry, value);
        return done(commit);
    }

    @Override
    public synchronized boolean putLong(String entry, long value, boolean commit) {
        mEditor.putLong(entry, value);
        return done(commit);
    }

    @Override
    public synchronized boolean putFloat(String entry, float value, boolean commit) {
        mEditor.putFloat(entry, value);
        return done(commit);
    }

    public synchronized boolean putDouble(String entry, double value, boolean commit) {
        // Raw bits round-trip any double exactly, NaN payloads included, and getDouble reverses
        // them.
        mEditor.putLong(entry, Double.doubleToRawLongBits(value));
        return done(commit);
    }

    @Override
    public boolean putBoolean(String entry, boolean value) {
        return putBoolean(entry, value, false);
    }

    @Override
    public synchronized boolean putBoolean(String entry, boolean value, boolean commit) {
        mEditor.putBoolean(entry, value);
        return done(commit);
    }

    @Override
    public synchronized boolean putStringSet(String entry, Set<String> value, boolean commit) {
        mEditor.putStringSet(entry, value);
        return done(commit);
    }

    @Override
    public synchronized boolean remove(String entry, boolean commit) {
        // Staged like a put, so the entry is still readable until a commit.
        mEditor.remove(entry);
        return done(commit);
    }

    @Override
    public synchronized boolean commit() {
        // Writes every change staged by any caller since the last commit, synchronously, and
        // returns whether the write succeeded.
        return mEditor.commit();
    }
}
