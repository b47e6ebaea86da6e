/*
 * Carries a call event (session id, event type and media type) inside an intent as a Parcelable.
 * writeToParcel and CREATOR must handle the same fields in the same order: the id as a long, then
 * each enum as its ordinal.
 */
package org.fenvavia.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

import org.fenvavia.ngn.media.NgnMediaType;

/**
 * Call (INVITE session) state change, broadcast on {@link #ACTION_INVITE_EVENT}.
 */
public class NgnInviteEventArgs extends NgnEventArgs {
    public static final String ACTION_INVITE_EVENT = "org.fenvavia.ngn.events.ACTION_INVITE_EVENT";

    private final long mSessionId;
    private final NgnInviteEventTypes mType;
    private final NgnMediaType mMediaType;

    public NgnInviteEventArgs(long sessionId, NgnInviteEventTypes type, NgnMediaType mediaType) {
        mSessionId = sessionId;
        mType = type;
        mMediaType = mediaType;
    }

    public static final Parcelable.Creator<NgnInviteEventArgs> CREATOR = new Parcelable.Creator<NgnInviteEventArgs>() {
        public NgnInviteEventArgs createFromParcel(Parcel in) {
            // Enums are rebuilt from their ordinals, e.g. 4 gives CONNECTED, so reordering either
            // enum changes what a parceled value means; an out-of-range ordinal throws
            // ArrayIndexOutOfBoundsException.
            return new NgnInviteEventArgs(in.readLong(), NgnInviteEventTypes.values()[in.readInt()],
                    NgnMediaType.values()[in.readInt()]);
        }

        public NgnInviteEventArgs[] newArray(int size) {
            return new NgnInviteEventArgs[size];
        }
    };

    public long getSessionId() {
        return mSessionId;
    }

    public NgnInviteEventTypes getEventType() {
        return mType;
    }

    public NgnMediaType getMediaType() {
        return mMediaType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mSessionId);
        dest.writeInt(mType.ordinal());
        dest.writeInt(mMediaType.ordinal());
    }
}
