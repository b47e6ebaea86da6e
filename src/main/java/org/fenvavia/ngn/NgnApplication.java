/*
 * Stores the running Application in a static field during onCreate, so engine code can reach a
 * Context, the version name and the audio manager through static calls. It also registers itself
 * with the process lifecycle, and subclasses implement the five hooks. The static getters read
 * sInstance, so they work only after onCreate: before that, getContext returns null and the others
 * throw.
 */
package org.fenvavia.ngn;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.ProcessLifecycleOwner;

/**
 * Application of the engine. Its process lifecycle hooks run on the process's ON_CREATE,
 * ON_START, ON_RESUME, ON_PAUSE and ON_STOP.
 */
public abstract class NgnApplication extends Application implements LifecycleObserver {
    private static final String TAG = NgnApplication.class.getCanonicalName();

    private static NgnApplication sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // Done after sInstance is set, so code run from lifecycle events can already use the
        // static getters.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    public static Context getContext() {
        return sInstance;
    }

    public static String getVersionName() {
        try {
            return sInstance.getPackageManager().getPackageInfo(sInstance.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getVersionName: " + e.getMessage());
            // Callers get an empty string, not null, when the package cannot be found.
            return "";
        }
    }

    public static boolean isArchos() {
        // Matches any manufacturer name containing "archos" in any letter case.
        return Build.MANUFACTURER.toLowerCase().contains("archos");
    }

    public static AudioManager getAudioManager() {
        return (AudioManager) sInstance.getSystemService(Context.AUDIO_SERVICE);
    }

    public abstract void created();

    public abstract void started();

    public abstract void resumed();

    public abstract void paused();

    public abstract void stopped();
}
