package org.fenvavia.imsdroid.Utils;

import android.util.Log;

import fr.drasatra.djanah.BuildConfig;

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
     * Refreshes the call-centre opening hours shown with the detailed call-centre information.
     * Flavours without that information (EXTRA_CALLCENTER_DETAILED_INFO false) need none.
     */
    public void getCallCenterOpeningHours() {
        if (!BuildConfig.EXTRA_CALLCENTER_DETAILED_INFO) {
            return;
        }
        // TODO(skeleton): with detailed call-centre info on, request the opening hours from the
        // portal (RequestIdentifier.RequestType.GET_CALL_CENTER_OPENING_HOURS, page unknown), store
        // the text under "IVES_DJANAH_CALL_CENTER_SCHEDULE." (read by ScreenWidgets:420) and post
        // a CallCenterScheduleEvent. Caller: ObservablesHelper:200 after each call-centre status.
        Log.d(TAG, "getCallCenterOpeningHours: not available");
    }
}
