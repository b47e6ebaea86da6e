/*
 * Carries a connectivity change as a Parcelable holding only the enum's ordinal, so
 * NETWORK_CONNECTED is written as 0 and NETWORK_DISCONNECTED as 1.
 */
package org.fenvavia.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Network connectivity change, broadcast on {@link #ACTION_NETWORK_EVENT}.
 */
public class NgnNetworkEventArgs extends NgnEventArgs {
    public static final String ACTION_NETWORK_EVENT = "org.fenvavia.ngn.events.ACTION_NETWORK_EVENT";

    private final NgnNetworkEventTypes mType;

    public NgnNetworkEventArgs(NgnNetworkEventTypes type) {
        mType = type;
    }

    public static final Parcelable.Creator<NgnNetworkEventArgs> CREATOR = new Parcelable.Creator<NgnNetworkEventArgs>() {
        public NgnNetworkEventArgs createFromParcel(Parcel in) {
            // Must stay in step with writeToParcel: one int, read back as an ordinal.
            return new NgnNetworkEventArgs(NgnNetworkEventTypes.values()[in.readInt()]);
        }

        public NgnNetworkEventArgs[] newArray(int size) {
            return new NgnNetworkEventArgs[size];
        }
    };

    public NgnNetworkEventTypes getEventType() {
        return mType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mType.ordinal());
    }
}
