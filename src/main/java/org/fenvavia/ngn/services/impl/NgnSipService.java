package org.fenvavia.ngn.services.impl;

import android.content.Context;
import android.util.Log;

import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.sip.NgnSipSession;
import org.fenvavia.utils.NgnObserver;

/**
 * TODO(skeleton): SIP registration and calls over JAIN-SIP; broadcasts registration and invite
 * events; observers receive NgnSipStack.STACK_STATE.
 */
public class NgnSipService extends NgnBaseService implements INgnSipService {
    private static final String TAG = NgnSipService.class.getCanonicalName();

    @Override
    public boolean start() {
        Log.d(TAG, "starting...");
        return true; // TODO(skeleton)
    }

    @Override
    public boolean stop() {
        Log.d(TAG, "stopping...");
        return true; // TODO(skeleton)
    }

    @Override
    public boolean isValid() {
        return false; // TODO(skeleton)
    }

    @Override
    public boolean isRegistered() {
        return false; // TODO(skeleton)
    }

    @Override
    public boolean getHaveOnRegister() {
        return false; // TODO(skeleton)
    }

    @Override
    public NgnSipSession.ConnectionState getRegistrationState() {
        return NgnSipSession.ConnectionState.NONE; // TODO(skeleton)
    }

    @Override
    public boolean register(Context context) {
        return false; // TODO(skeleton)
    }

    @Override
    public boolean register(Context context, boolean force) {
        return false; // TODO(skeleton)
    }

    @Override
    public boolean unRegister() {
        return false; // TODO(skeleton)
    }

    @Override
    public boolean stopStack() {
        return false; // TODO(skeleton)
    }

    @Override
    public void setCurrentPictureFilename(String filename) {
        // TODO(skeleton)
    }

    public void registerObserver(NgnObserver observer) {
        // TODO(skeleton)
    }

    public void deleteAllObservers() {
        // TODO(skeleton)
    }
}
