package org.fenvavia.ngn.sip;

/**
 * A SIP dialog of the engine (registration or call), reference counted.
 * TODO(skeleton): id allocation, reference counting, connection state.
 */
public abstract class NgnSipSession {
    public enum ConnectionState {
        NONE,
        CONNECTING,
        CONNECTED,
        TERMINATING,
        TERMINATED
    }

    public long getId() {
        return 0; // TODO(skeleton)
    }

    public void incRef() {
        // TODO(skeleton): NativeService:260 holds a pushed incoming session until answered
    }

    public void decRef() {
        // TODO(skeleton): NativeService:345 releases it; the session is gone at zero
    }
}
