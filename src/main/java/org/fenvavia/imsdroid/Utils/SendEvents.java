/*
 * Formats an event as one line that starts with the package name, writes it to the debug log and
 * adds it to the Crashlytics log, which accompanies crash reports.
 */
package org.fenvavia.imsdroid.Utils;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Records application events (type, state and a value) in the analytics log.
 */
public class SendEvents {
    private static final String TAG = SendEvents.class.getCanonicalName();

    public enum EventType {
        EVENT_TYPE_STATUS
    }

    public enum EventState {
        CALL_STATE_FAILED
    }

    private final String mPackageName;

    public SendEvents(Context p_context) {
        mPackageName = p_context.getPackageName();
    }

    public void Send(EventType p_type, EventState p_state, long p_value) {
        // E.g. a failed call with value 3 gives the package name followed by "event
        // type[EVENT_TYPE_STATUS] state[CALL_STATE_FAILED] value[3]".
        String event = String.format("%s event type[%s] state[%s] value[%d]", mPackageName, p_type, p_state, p_value);
        Log.d(TAG, event);
        FirebaseCrashlytics.getInstance().log(event);
    }
}
