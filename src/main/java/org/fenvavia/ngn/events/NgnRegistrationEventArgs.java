/*
 * Carries a registration event (session id, type, SIP status code and reason phrase) as a
 * Parcelable. writeToParcel writes the id, the type ordinal, the code widened to int and the
 * phrase, and the Parcel constructor reads them back in that order.
 */
package org.fenvavia.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Registration state change, broadcast on "org.fenvavia.ngn.events.ACTION_REGISTRATION_CHANGED"
 * with the SIP status code and phrase that caused it.
 */
public class NgnRegistrationEventArgs extends NgnEventArgs {
    private final long mSessionId;
    private final NgnRegistrationEventTypes mType;
    private final short mSipCode;
    private final String mPhrase;

    public NgnRegistrationEventArgs(long sessionId, NgnRegistrationEventTypes type, short sipCode, String phrase) {
        mSessionId = sessionId;
        mType = type;
        mSipCode = sipCode;
        mPhrase = phrase;
    }

    protected NgnRegistrationEventArgs(Parcel in) {
        // The code travels as an int and is narrowed back to short; e.g. 403 round-trips
        // unchanged, since SIP status codes fit in a short.
        this(in.readLong(), NgnRegistrationEventTypes.values()[in.readInt()], (short) in.readInt(), in.readString());
    }

    public static final Parcelable.Creator<NgnRegistrationEventArgs> CREATOR = new Parcelable.Creator<NgnRegistrationEventArgs>() {
        public NgnRegistrationEventArgs createFromParcel(Parcel in) {
            return new NgnRegistrationEventArgs(in);
        }

        public NgnRegistrationEventArgs[] newArray(int size) {
            return new NgnRegistrationEventArgs[size];
        }
    };

    public NgnRegistrationEventTypes getEventType() {
        return mType;
    }

    public short getSipCode() {
        return mSipCode;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mSessionId);
        dest.writeInt(mType.ordinal());
        dest.writeInt(mSipCode);
        // The phrase may be null: Parcel.writeString accepts null, and readString gives null back.
        dest.writeString(mPhrase);
    }
}
