package org.fenvavia.imsdroid.CallHistory.service;

import android.text.TextUtils;
import android.util.Log;

import fr.drasatra.engine.Engine;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.fenvavia.imsdroid.CallHistory.repository.CallHistoryRepository;
import org.fenvavia.imsdroid.Utils.RetrofitClient;
import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.services.INgnConfigurationService;

/**
 * App-wide poller of the call history: each run asks the repository to refresh the local table
 * from the server, with the login and hash read from the configuration at that moment. Nothing is
 * sent while either is empty (before login, after logout).
 */
public class CallHistoryThreadPool {
    private static final String TAG = CallHistoryThreadPool.class.getCanonicalName();

    /**
     * Period of the background polling, in seconds.
     */
    public static final int HISTORY_REQUEST_SCHEDULE_SLOW = 30;

    private static final String CALL_TYPE = "calls";

    private static CallHistoryThreadPool instance;

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> periodicTask;
    /**
     * Kept for the life of the pool: its insert tasks only hold it weakly.
     */
    private CallHistoryRepository repository;
    /**
     * Time (seconds since the epoch) of the last full refresh sent; launchOnceTimestamp asks for
     * the entries since then.
     */
    private volatile long lastRefreshTime = 0;

    private CallHistoryThreadPool() {
    }

    public static synchronized CallHistoryThreadPool getInstance() {
        if (instance == null) {
            instance = new CallHistoryThreadPool();
        }
        return instance;
    }

    /**
     * Refreshes now, then every p_periodInSeconds. A schedule already running is replaced, so
     * only one is ever active.
     */
    public synchronized void launchPeriodically(int p_periodInSeconds) {
        stop();
        Log.d(TAG, "launchPeriodically: every " + p_periodInSeconds + " s");
        periodicTask = executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                refresh(null);
            }
        }, 0, p_periodInSeconds, TimeUnit.SECONDS);
    }

    /**
     * One request for the entries since the last full refresh.
     */
    public void launchOnceTimestamp() {
        final String datetime = Long.toString(lastRefreshTime);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                refresh(datetime);
            }
        });
    }

    public synchronized void stop() {
        if (periodicTask != null) {
            periodicTask.cancel(false);
            periodicTask = null;
        }
    }

    /**
     * A failure is only logged: an exception thrown out of a periodic task would end the
     * schedule.
     */
    private void refresh(String p_datetime) {
        try {
            INgnConfigurationService configurationService = Engine.getInstance().getConfigurationService();
            String login = configurationService.getString("PROVISIONING_LOGIN.", "");
            String hashTemp = configurationService.getString("IVES_HASHTEMP.", "");
            if (TextUtils.isEmpty(login) || TextUtils.isEmpty(hashTemp)) {
                return;
            }
            // No server address yet: nothing to ask. The repository is built only once one is
            // known, as it keeps no service when built without it.
            if (RetrofitClient.getRetrofitInstance() == null) {
                return;
            }
            if (repository == null) {
                repository = new CallHistoryRepository(NgnApplication.getContext());
            }
            if (p_datetime == null) {
                lastRefreshTime = System.currentTimeMillis() / 1000L;
                repository.refreshCallHistory(login, CALL_TYPE, hashTemp);
            } else {
                repository.refreshCallHistoryTimestamp(login, CALL_TYPE, hashTemp, p_datetime);
            }
        } catch (Exception e) {
            Log.e(TAG, "refresh failed: " + e.getMessage());
        }
    }
}
