package org.fenvavia.ngn.sip;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A SIP dialog of the engine, reference counted: the stack holds one reference until the dialog
 * ends, and whoever keeps the session beyond that (e.g. a pushed call held by NativeService) holds
 * another. The session is released when the last one is dropped.
 */
public abstract class NgnSipSession {
    public enum ConnectionState {
        NONE,
        CONNECTING,
        CONNECTED,
        TERMINATING,
        TERMINATED
    }

    private static final AtomicLong sNextId = new AtomicLong(1);

    private final long mId = sNextId.getAndIncrement();
    private final AtomicInteger mRefCount = new AtomicInteger(1);

    public long getId() {
        return mId;
    }

    public void incRef() {
        mRefCount.incrementAndGet();
    }

    public void decRef() {
        if (mRefCount.decrementAndGet() == 0) {
            onReleased();
        }
    }

    protected abstract void onReleased();
}
