/*
 * Watches the system's default network through a NetworkCallback registered in start and removed
 * in stop. Each onAvailable or onLost runs onStateChanged on the callback's thread. That method
 * broadcasts a connected or disconnected event to this package and passes the CONNECTION_STATE to
 * every observer. When a connection follows a loss and a registration had been requested, it also
 * forces a SIP re-registration. IsConnected and getMacAdress are separate queries of the current
 * state.
 */
package org.fenvavia.ngn.services.impl;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnNetworkEventArgs;
import org.fenvavia.ngn.events.NgnNetworkEventTypes;
import org.fenvavia.ngn.services.INgnNetworkService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.utils.NgnObserver;

/**
 * Follows the default network through ConnectivityManager. Each loss or return of the network is
 * broadcast as an NgnNetworkEventArgs and handed to the observers as a CONNECTION_STATE; the SIP
 * registration is renewed when the network is back.
 */
public class NgnNetworkService extends NgnBaseService implements INgnNetworkService {
    private static final String TAG = NgnNetworkService.class.getCanonicalName();

    public enum CONNECTION_STATE {
        CONNECTED,
        DISCONNECTED
    }

    /**
     * Copy-on-write, so observers can be added or removed from other threads while onStateChanged
     * iterates; each loop runs over a snapshot.
     */
    private final List<NgnObserver> mObservers = new CopyOnWriteArrayList<>();
    private ConnectivityManager.NetworkCallback mNetworkCallback;
    /**
     * True when the last reported state was a loss. It starts false, so the onAvailable that
     * follows registering the callback on a connected device broadcasts CONNECTED without
     * registering again.
     */
    private volatile boolean mLost;

    @Override
    public synchronized boolean start() {
        Log.d(TAG, "starting...");
        // A second start keeps the existing callback, so one network change is not reported twice;
        // stop clears it so a later start registers anew.
        if (mNetworkCallback == null) {
            mNetworkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    onStateChanged(CONNECTION_STATE.CONNECTED);
                }

                @Override
                public void onLost(Network network) {
                    onStateChanged(CONNECTION_STATE.DISCONNECTED);
                }
            };
            getConnectivityManager().registerDefaultNetworkCallback(mNetworkCallback);
        }
        return true;
    }

    @Override
    public synchronized boolean stop() {
        Log.d(TAG, "stopping...");
        if (mNetworkCallback != null) {
            getConnectivityManager().unregisterNetworkCallback(mNetworkCallback);
            mNetworkCallback = null;
        }
        return true;
    }

    private static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) NgnApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void onStateChanged(CONNECTION_STATE state) {
        Log.d(TAG, "network " + state);
        final Intent intent = new Intent(NgnNetworkEventArgs.ACTION_NETWORK_EVENT);
        intent.putExtra(NgnEventArgs.EXTRA_EMBEDDED, new NgnNetworkEventArgs(state == CONNECTION_STATE.CONNECTED
                ? NgnNetworkEventTypes.NETWORK_CONNECTED : NgnNetworkEventTypes.NETWORK_DISCONNECTED));
        // Limits delivery to this application's own receivers.
        intent.setPackage(NgnApplication.getContext().getPackageName());
        NgnApplication.getContext().sendBroadcast(intent);
        for (NgnObserver observer : mObservers) {
            observer.onChanged(state);
        }
        // Back after a loss: a registration that was asked for is made again, as a new one.
        final INgnSipService sipService = NgnEngine.getInstance().getSipService();
        // For example, when Wi-Fi drops, onLost sets mLost. On the next onAvailable mLost is still
        // true, so register runs with force true, which skips its registered-or-connecting check.
        if (state == CONNECTION_STATE.CONNECTED && mLost && sipService.getHaveOnRegister()) {
            sipService.register(NgnApplication.getContext(), true);
        }
        // Updated after the check above, so that check reads the previous state.
        mLost = state == CONNECTION_STATE.DISCONNECTED;
    }

    public void registerObserver(NgnObserver observer) {
        mObservers.add(observer);
    }

    public void unregisterObserver(NgnObserver observer) {
        mObservers.remove(observer);
    }

    @Override
    public boolean IsConnected() {
        final NetworkInfo networkInfo = getConnectivityManager().getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    public String getMacAdress() {
        final WifiManager wifiManager = (WifiManager) NgnApplication.getContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
        // Returns an empty string when there is no Wi-Fi manager, no connection info or no
        // address.
        return wifiInfo == null || wifiInfo.getMacAddress() == null ? "" : wifiInfo.getMacAddress();
    }
}
