package org.fenvavia.ngn.services;

import java.util.Set;

/**
 * Persistent settings of the application, by key. A put without commit is kept pending until
 * {@link #commit()} or a put with commit true.
 */
public interface INgnConfigurationService {
    String getString(String entry, String defaultValue);

    int getInt(String entry, int defaultValue);

    long getLong(String entry, long defaultValue);

    float getFloat(String entry, float defaultValue);

    boolean getBoolean(String entry, boolean defaultValue);

    boolean putString(String entry, String value);

    boolean putString(String entry, String value, boolean commit);

    boolean putInt(String entry, int value);

    boolean putInt(String entry, int value, boolean commit);

    boolean putLong(String entry, long value, boolean commit);

    boolean putFloat(String entry, float value, boolean commit);

    boolean putBoolean(String entry, boolean value);

    boolean putBoolean(String entry, boolean value, boolean commit);

    boolean putStringSet(String entry, Set<String> value, boolean commit);

    boolean remove(String entry, boolean commit);

    boolean commit();
}
