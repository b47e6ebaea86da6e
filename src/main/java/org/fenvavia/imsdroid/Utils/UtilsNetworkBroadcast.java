package org.fenvavia.imsdroid.Utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import fr.drasatra.canvrs.R;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.events.NgnNetworkEventArgs;

/**
 * Receives the stack's network and registration broadcasts while started and hands each one to
 * handleNetworkEvent, on the UI thread. Subclasses override handleNetworkEvent.
 * The static NotifState methods keep the registration state shown by the ongoing notification of
 * the native service.
 */
public class UtilsNetworkBroadcast {
    private static final String TAG = UtilsNetworkBroadcast.class.getCanonicalName();
    public static final String ACTION_REGISTRATION_CHANGED = "org.fenvavia.ngn.events.ACTION_REGISTRATION_CHANGED";
    /**
     * Id of the native service's ongoing notification.
     */
    private static final int ONGOING_NOTIFICATION_ID = 19833894;

    private static volatile boolean sRegistered = false;

    private Context mContext;
    private boolean mStarted = false;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleNetworkEvent(intent);
        }
    };

    public UtilsNetworkBroadcast() {
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Registers the receiver once; later calls while started do nothing.
     */
    public void start() {
        if (mStarted) {
            return;
        }
        if (mContext == null) {
            Log.e(TAG, "start: no context set");
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(NgnNetworkEventArgs.ACTION_NETWORK_EVENT);
        filter.addAction(ACTION_REGISTRATION_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mReceiver, filter);
        }
        mStarted = true;
    }

    public void stop() {
        if (!mStarted) {
            return;
        }
        try {
            mContext.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "stop: receiver was not registered");
        }
        mStarted = false;
    }

    /**
     * Called for each network or registration broadcast received while started.
     */
    public void handleNetworkEvent(Intent intent) {
        Log.d(TAG, "handleNetworkEvent " + intent.getAction());
    }

    public void broadcastNotifStateOK() {
        NotifStateOK();
    }

    public void broadcastNotifStateKO() {
        NotifStateKO();
    }

    public static void NotifStateOK() {
        if (!sRegistered) {
            sRegistered = true;
            refreshNotifStateIcon();
        }
    }

    public static void NotifStateKO() {
        if (sRegistered) {
            sRegistered = false;
            refreshNotifStateIcon();
        }
    }

    /**
     * Writes the registration state into the ongoing notification, when that notification is
     * shown; otherwise nothing is posted.
     */
    public static void refreshNotifStateIcon() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }
        try {
            Context context = NgnApplication.getContext();
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            for (StatusBarNotification active : manager.getActiveNotifications()) {
                if (active.getId() == ONGOING_NOTIFICATION_ID) {
                    Notification.Builder builder = Notification.Builder.recoverBuilder(context, active.getNotification());
                    builder.setContentText(context.getString(sRegistered ? R.string.sip_register : R.string.communication_service_unavailable));
                    manager.notify(ONGOING_NOTIFICATION_ID, builder.build());
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "refreshNotifStateIcon failed: " + e.getMessage());
        }
    }
}
