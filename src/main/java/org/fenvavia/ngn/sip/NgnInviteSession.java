package org.fenvavia.ngn.sip;

import org.fenvavia.ngn.media.NgnMediaType;

/**
 * An INVITE dialog (call).
 * TODO(skeleton): state machine fed by the SIP stack.
 */
public abstract class NgnInviteSession extends NgnSipSession {
    public enum InviteState {
        NONE,
        INCOMING,
        INPROGRESS,
        REMOTE_RINGING,
        EARLY_MEDIA,
        INCALL,
        TERMINATING,
        TERMINATED
    }

    public InviteState getState() {
        return InviteState.NONE; // TODO(skeleton)
    }

    public NgnMediaType getMediaType() {
        return NgnMediaType.None; // TODO(skeleton)
    }

    public String getRemotePartyUri() {
        return null; // TODO(skeleton)
    }

    public String getRemotePartyDisplayName() {
        return null; // TODO(skeleton)
    }

    public boolean isActive() {
        return false; // TODO(skeleton)
    }

    public boolean isLocalHeld() {
        return false; // TODO(skeleton)
    }

    public boolean isRemoteHeld() {
        return false; // TODO(skeleton)
    }

    public boolean hangUpCall() {
        return false; // TODO(skeleton)
    }
}
