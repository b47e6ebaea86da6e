/*
 * Carries an instant-message event type as a Parcelable that holds only the type's ordinal. The
 * date and remote party are not fields here, so receivers read them from the intent using the
 * EXTRA_ keys.
 */
package org.fenvavia.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Instant-message event, broadcast on {@link #ACTION_MESSAGING_EVENT} with the sender and date as
 * extras.
 */
public class NgnMessagingEventArgs extends NgnEventArgs {
    public static final String ACTION_MESSAGING_EVENT = "org.fenvavia.ngn.events.ACTION_MESSAGING_EVENT";
    public static final String EXTRA_DATE = "date";
    public static final String EXTRA_REMOTE_PARTY = "remoteParty";

    /**
     * INCOMING is the only type, so every parceled value is ordinal 0.
     */
    public enum NgnMessagingEventTypes {
        INCOMING
    }

    private final NgnMessagingEventTypes mType;

    public NgnMessagingEventArgs(NgnMessagingEventTypes type) {
        mType = type;
    }

    public static final Parcelable.Creator<NgnMessagingEventArgs> CREATOR = new Parcelable.Creator<NgnMessagingEventArgs>() {
        public NgnMessagingEventArgs createFromParcel(Parcel in) {
            // Reads back the single ordinal written by writeToParcel; a value outside the enum
            // throws.
            return new NgnMessagingEventArgs(NgnMessagingEventTypes.values()[in.readInt()]);
        }

        public NgnMessagingEventArgs[] newArray(int size) {
            return new NgnMessagingEventArgs[size];
        }
    };

    public NgnMessagingEventTypes getEventType() {
        return mType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mType.ordinal());
    }
}
