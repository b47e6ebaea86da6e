package org.fenvavia.ngn.events;

import android.os.Parcelable;

/**
 * Base of the events the engine broadcasts. The event object travels in the intent under
 * {@link #EXTRA_EMBEDDED}.
 */
public abstract class NgnEventArgs implements Parcelable {
    public static final String EXTRA_EMBEDDED = "org.fenvavia.ngn.events.EXTRA_EMBEDDED";

    @Override
    public int describeContents() {
        return 0;
    }
}
