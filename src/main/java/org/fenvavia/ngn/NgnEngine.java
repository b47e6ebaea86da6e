/*
 * Creates every engine service in its constructor and starts or stops them together in one fixed
 * order: configuration, network, external commands, sound, contacts, then SIP. Nothing in this
 * class assigns sInstance; it is protected, so subclasses or the package can set it. start, stop
 * and isStarted are synchronized on the engine, so they never interleave.
 */
package org.fenvavia.ngn;

import android.app.Activity;
import android.util.Log;

import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnExtCmdService;
import org.fenvavia.ngn.services.INgnNetworkService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.services.impl.NgnBaseService;
import org.fenvavia.ngn.services.impl.NgnConfigurationService;
import org.fenvavia.ngn.services.impl.NgnContactService;
import org.fenvavia.ngn.services.impl.NgnExtCmdService;
import org.fenvavia.ngn.services.impl.NgnNetworkService;
import org.fenvavia.ngn.services.impl.NgnSipService;
import org.fenvavia.ngn.services.impl.NgnSoundService;

/**
 * The engine: one instance per process, holding the services the screens use.
 */
public class NgnEngine {
    private static final String TAG = NgnEngine.class.getCanonicalName();

    protected static NgnEngine sInstance;

    private final NgnConfigurationService mConfigurationService;
    private final NgnNetworkService mNetworkService;
    private final NgnSipService mSipService;
    private final NgnSoundService mSoundService;
    private final NgnContactService mContactService;
    private final NgnExtCmdService mExtCmdService;
    /**
     * Start and stop order: configuration is started first and SIP last.
     */
    private final NgnBaseService[] mServices;
    private Activity mMainActivity;
    private boolean mStarted;

    protected NgnEngine() {
        mConfigurationService = new NgnConfigurationService();
        mNetworkService = new NgnNetworkService();
        mSipService = new NgnSipService();
        mSoundService = new NgnSoundService();
        mContactService = new NgnContactService();
        mExtCmdService = new NgnExtCmdService();
        mServices = new NgnBaseService[]{mConfigurationService, mNetworkService, mExtCmdService, mSoundService,
                mContactService, mSipService};
    }

    /**
     * Null until the application's engine has been created.
     */
    public static NgnEngine getInstance() {
        return sInstance;
    }

    public synchronized boolean start() {
        if (!mStarted) {
            boolean success = true;
            for (NgnBaseService service : mServices) {
                // The non-short-circuit &= calls every service's start even after one fails; e.g.
                // if the network fails, sound, contacts and SIP are still started.
                success &= service.start();
            }
            // After a partial failure mStarted stays false, so the next start() calls every
            // service's start again, including those already running.
            mStarted = success;
            Log.d(TAG, "engine started: " + mStarted);
        }
        // Returns true at once when the engine is already started.
        return mStarted;
    }

    /**
     * Stops every service even when the engine was not started, and marks the engine stopped
     * whatever the services return.
     */
    public synchronized boolean stop() {
        boolean success = true;
        for (NgnBaseService service : mServices) {
            success &= service.stop();
        }
        mStarted = false;
        Log.d(TAG, "engine stopped");
        return success;
    }

    public synchronized boolean isStarted() {
        return mStarted;
    }

    public void setMainActivity(Activity mainActivity) {
        mMainActivity = mainActivity;
    }

    public Activity getMainActivity() {
        return mMainActivity;
    }

    public INgnConfigurationService getConfigurationService() {
        return mConfigurationService;
    }

    public INgnNetworkService getNetworkService() {
        return mNetworkService;
    }

    public INgnSipService getSipService() {
        return mSipService;
    }

    public INgnExtCmdService getExtCmdService() {
        return mExtCmdService;
    }

    public NgnSoundService getSoundService() {
        return mSoundService;
    }

    public NgnContactService getContactService() {
        return mContactService;
    }
}
