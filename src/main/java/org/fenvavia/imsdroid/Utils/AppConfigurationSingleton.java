package org.fenvavia.imsdroid.Utils;

import android.util.Log;

/**
 * Application features that depend on the build flavour.
 */
public class AppConfigurationSingleton {
    private static final String TAG = AppConfigurationSingleton.class.getCanonicalName();
    private static AppConfigurationSingleton sInstance;

    /**
     * The audio-text call view with an audio bubble is not part of this flavour: AudioT140 calls
     * use the plain audio-text view.
     */
    private final boolean mAudioBubbleAllowed = false;

    private AppConfigurationSingleton() {
    }

    public static synchronized AppConfigurationSingleton getInstance() {
        if (sInstance == null) {
            sInstance = new AppConfigurationSingleton();
        }
        return sInstance;
    }

    public boolean isAudioBubbleAllowed() {
        return mAudioBubbleAllowed;
    }

    /**
     * Would refresh the call-centre opening hours shown with the detailed call-centre information;
     * this flavour has none (BuildConfig.EXTRA_CALLCENTER_DETAILED_INFO is false), so it only logs.
     */
    public void getCallCenterOpeningHours() {
        Log.d(TAG, "getCallCenterOpeningHours: no detailed call-centre information in this flavour");
    }
}
