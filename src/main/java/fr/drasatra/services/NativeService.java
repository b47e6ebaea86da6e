/*
 * Runs as a foreground service that keeps the engine alive and reacts to the SIP stack's
 * broadcasts. Each start goes through startNativeService. It handles any notification action
 * carried by the intent, then starts the Engine on a worker thread if it is not running. It
 * restarts a one-minute repeating local broadcast, replaces the receiver for invite, messaging,
 * MSRP, network and registration events, and posts a low-priority ongoing notification through
 * startForeground. The receiver drives ring, ringback and Bluetooth audio, and routes incoming
 * calls either straight to ServiceManager or, after a push announcement, holds the session for the
 * answer and hangup actions. The start path, the receiver and onDestroy share the fields mStarted,
 * pushNotificationReceived, pushNotificationAVSession and screenLocked.
 */
package fr.drasatra.services;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import fr.drasatra.engine.Engine;
import fr.drasatra.engine.R;

import java.lang.ref.WeakReference;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.NgnNativeService;
import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventTypes;
import org.fenvavia.ngn.events.NgnMessagingEventArgs;
import org.fenvavia.ngn.events.NgnMsrpEventArgs;
import org.fenvavia.ngn.events.NgnNetworkEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventTypes;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.services.INgnExtCmdService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.services.impl.NgnExtCmdService;
import org.fenvavia.ngn.services.impl.NgnNetworkService;
import org.fenvavia.ngn.services.impl.NgnSipService;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.sip.NgnSipStack;
import org.fenvavia.ngn.utils.NgnStringUtils;
import org.fenvavia.ngn.utils.NgnUriUtils;
import org.fenvavia.utils.NgnObserver;

/**
 * The native service keeps alive the application(s) using
 * the ngn-stack package and provide information about the connection state.
 */
public class NativeService extends NgnNativeService implements Observer, NgnObserver {
    /**
     * Action of the intent placed in the ongoing notification's content PendingIntent, prefixed
     * with the class's canonical name; the intent also carries "started" and "notif-type" extras.
     */
    public static final String ACTION_STATE_EVENT = NativeService.class.getCanonicalName() + ".ACTION_STATE_EVENT";
    /**
     * startNativeService matches the start intent's action against this and the next two strings,
     * and acts on them only while NativeServiceModule.extra_push_notification_active is set.
     */
    public static final String ACTION_ANSWER_INCOMING_CALL_NOTIFICATION_EVENT = "ACTION_ANSWER_INCOMING_CALL_NOTIFICATION_EVENT";
    public static final String ACTION_HANGUP_INCOMING_CALL_NOTIFICATION_EVENT = "ACTION_HANGUP_INCOMING_CALL_NOTIFICATION_EVENT";
    public static final String ACTION_INCOMING_CALL_NOTIFICATION_EVENT = "ACTION_INCOMING_CALL_NOTIFICATION_EVENT";

    private static final String TAG = NativeService.class.getCanonicalName();
    private static final String NOTIFICATION_CHANNEL_ID = "NOTIFICATION_CHANNEL";
    /**
     * Delay in milliseconds between two runs of AlarmRunnable.
     */
    static final int ALARM_TICK = 60000;
    /**
     * Milliseconds to wait after REGISTRATION_OK before checkIncomingEventReceived runs, so that
     * an INCOMING invite arriving after registration can first store pushNotificationAVSession.
     */
    static final int CHECK_INCOMING_EVENT_RECEIVED_AFTER_REGISTER = 1500;

    /**
     * Partial wake lock created in onCreate, acquired briefly for incoming file transfer or chat
     * invites, and released and nulled in onDestroy only when it is held.
     */
    private static volatile PowerManager.WakeLock mWakeLock;

    private Engine mEngine;

    private BroadcastReceiver mBroadcastReceiver;
    private boolean mStarted = false;
    /**
     * Set to true only when a boot or alarm start (extras "autostarted" or "alarm") succeeds in
     * starting the engine; onChanged registers on CONNECTED only while it is true.
     */
    private Boolean autoStarted = false;
    /**
     * Copied from Engine.getPhoneCallAnswered when a push-announced call ends; false means the
     * user never answered it.
     */
    private boolean answerCallFromNotification = false;
    /**
     * Set by ACTION_INCOMING_CALL_NOTIFICATION_EVENT and cleared by any TERMINATED invite; while
     * true, the next incoming audio/video call is held rather than rung.
     */
    private boolean pushNotificationReceived = false;
    /**
     * Keyguard state sampled at every start; when true, the end of a call or a push without a call
     * stops the engine and closes the app.
     */
    private boolean screenLocked = false;
    /**
     * Session of a push-announced call, kept alive with incRef from INCOMING until TERMINATED, and
     * handed to ServiceManager on answer or hung up on hangup.
     */
    private NgnAVSession pushNotificationAVSession;
    /**
     * A Handler built without a Looper binds to the constructing thread, which is the main thread
     * for a Service; it schedules AlarmRunnable.
     */
    private final Handler notLeakyHandler = new Handler();
    private final Runnable notLeakyRunnable = new AlarmRunnable(this);
    private final Handler handlerPushNotificationIncomingCall = new Handler(Looper.getMainLooper());

    /**
     * Engine.getInstance may return null here; startNativeService fetches it again before use.
     */
    public NativeService() {
        Log.v(TAG, ">>>>>>>>> NativeService() <<<<<<<<<<<<<");
        mEngine = Engine.getInstance();
    }

    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "NativeService onCreate()");
        // A partial wake lock keeps the CPU running with the screen off; it is only created here
        // and acquired later by the receiver.
        mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
    }

    /**
     * The legacy start callback forwards the intent to startNativeService, which holds all of the
     * start logic.
     */
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.d(TAG, "NativeService onStart()");
        startNativeService(intent, startId);
    }

    @Override
    public synchronized void startNativeService(Intent intent, int startId){
        Log.d(TAG, ">> NativeService startNativeService() started: " + mStarted);
        screenLocked = checkScreenLock();
        Log.d(TAG, "checkScreenLocked: " + screenLocked);
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case ACTION_INCOMING_CALL_NOTIFICATION_EVENT:
                    Log.d(TAG, "////////////////////////////// ACTION_INCOMING_CALL_NOTIFICATION_EVENT ");
                    // Only the flag is recorded here; the actual call arrives later as an INCOMING
                    // invite that the receiver checks against this flag.
                    if(NativeServiceModule.extra_push_notification_active){
                        pushNotificationReceived = true;
                    }
                    break;
                case ACTION_ANSWER_INCOMING_CALL_NOTIFICATION_EVENT:
                    if (NativeServiceModule.extra_push_notification_active) {
                        Log.d(TAG, "////////////////////////////// ACTION_ANSWER_INCOMING_CALL_NOTIFICATION_EVENT ");
                        // If the INVITE has not yet arrived, no session is held and the answer
                        // action does nothing.
                        if (pushNotificationAVSession != null) {
                            ServiceManager serviceManager;
                            try {
                                serviceManager = ((ServiceProvider) NgnApplication.getContext()).provideServiceManager();
                                serviceManager.receiveNotificationCall(pushNotificationAVSession);
                            } catch (Exception e) {
                                Log.e(TAG, "Exception in stopServices(): " + e.getMessage());
                            }

                        }
                    }
                    break;
                case ACTION_HANGUP_INCOMING_CALL_NOTIFICATION_EVENT:
                    if (NativeServiceModule.extra_push_notification_active) {
                        Log.d(TAG, "////////////////////////////// ACTION_HANGUP_INCOMING_CALL_NOTIFICATION_EVENT ");
                        if (pushNotificationAVSession != null) {
                            Log.d(TAG, "User wants to hangup a call which is coming from notification. avSession= " + pushNotificationAVSession.getId());
                            pushNotificationAVSession.hangUpCall();
                        }
                    }
                    break;
            }
        }
        // Retries the lookup because the constructor may have run before the engine singleton
        // existed.
        if (mEngine == null) {
            mEngine = Engine.getInstance();
        }
        if (mEngine == null) {
            Log.w(TAG, "Invalid engine can't start service");
            return;
        }

        mEngine.setApplicationID(NativeServiceModule.applicationID);

        // A repeated start with both the service and the engine running skips the timer, receiver,
        // boot registration and notification setup below.
        if (mStarted && mEngine.isStarted()) {
            return;
        }

        if (!mEngine.isStarted()) {
            // Engine start runs off the calling thread at maximum priority so the start callback
            // does not block; the title is set on the extended-command service only after start
            // returns.
            Thread thread = new Thread(new Runnable() {

                public void run() {
                    Log.d(TAG, "Starts the engine.");
                    mEngine.start();
                    mEngine.getExtCmdService().setExtCmdContent_title(Engine.getAppName());
                }
            });
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }

        // The runnable runs once right away and then reposts itself every ALARM_TICK (60000 ms,
        // one minute). onDestroy removes it, as does a start that runs this setup again.
        notLeakyHandler.removeCallbacks(notLeakyRunnable);
        notLeakyHandler.post(notLeakyRunnable);

        // Unregisters the previous receiver before creating a new one, so at most one instance
        // receives the filtered events.
        if (mBroadcastReceiver != null)
            unregisterReceiver(mBroadcastReceiver);
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.d(TAG, "NativeService broadcastReceiver action : " + action);
                if (NgnMessagingEventArgs.ACTION_MESSAGING_EVENT.equals(action)) {
                    Log.d(TAG,"Received Messaging event ");
                    NgnMessagingEventArgs args = intent.getParcelableExtra(NgnMessagingEventArgs.EXTRA_EMBEDDED);
                    if (args == null) {
                        Log.e(TAG, "Invalid event args");
                        return;
                    }
                    // For an incoming message, the sender's user name is compared with the current
                    // media session's remote party; a mismatch is only logged.
                    switch (args.getEventType()) {
                        case INCOMING:
                            intent.getStringExtra(NgnMessagingEventArgs.EXTRA_DATE);
                            String remoteParty = intent.getStringExtra(NgnMessagingEventArgs.EXTRA_REMOTE_PARTY);
                            // A null or empty remote party is replaced by
                            // NgnStringUtils.nullValue() before the user name is extracted.
                            remoteParty = NgnStringUtils.isNullOrEmpty(remoteParty) ? NgnStringUtils.nullValue()
                                    : remoteParty;
                            remoteParty = NgnUriUtils.getUserName(remoteParty);
                            Long currentSession = NgnAVSession.getCurrentAvId();
                            // -1 from getCurrentAvId means no current media session, so the
                            // comparison is skipped.
                            if (currentSession != -1) {
                                NgnAVSession avSession = NgnAVSession.getSession(currentSession);
                                String sessionRemoteParty = NgnUriUtils.getUserName(avSession.getRemotePartyUri());
                                if (sessionRemoteParty.equals(remoteParty)) {
                                    // Media session with the same remote party
                                } else
                                    Log.d(TAG, "Have media session but remote [" + sessionRemoteParty + "] != [" + remoteParty + "]");
                            }
                            break;
                        default:
                            break;
                    }
                } else if (NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(action)) {
                    NgnInviteEventArgs args = intent
                            .getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
                    if (args == null) {
                        Log.e(TAG, "Invalid event args");
                        return;
                    }
                    NgnMediaType mediaType = args.getMediaType();
                    Log.d(TAG, "ACTION_INVITE_EVENT args.EventType: " + args.getEventType().toString());

                    switch (args.getEventType()) {
                        case INCOMING:
                            if (NgnMediaType.isAudioVideoT140Type(mediaType)) {

                                Log.d(TAG, "pushNotificationReceived= " + pushNotificationReceived);
                                NgnAVSession avSession = NgnAVSession.getSession(args.getSessionId());
                                if (avSession != null) {
                                    // Push-announced call: the session is stored with incRef and
                                    // no ringtone starts; ringing is left to the notification's
                                    // answer and hangup actions.
                                    if(NativeServiceModule.extra_push_notification_active && pushNotificationReceived) {
                                        Log.d(TAG, "pushNotificationReceived avSession= " + avSession.getId());
                                        pushNotificationAVSession = avSession;
                                        pushNotificationAVSession.incRef();
                                    } else {
                                        // Ordinary incoming call: ServiceManager gets the session,
                                        // then Bluetooth audio and the ringtone start, even when
                                        // receiveCall throws.
                                        Log.d(TAG, "Call is NOT coming from notification.");
                                        ServiceManager serviceManager;
                                        try {
                                            serviceManager = ((ServiceProvider) NgnApplication.getContext()).provideServiceManager();
                                            serviceManager.receiveCall(avSession);
                                        } catch (Exception e) {
                                            Log.e(TAG, "Exception in serviceManager.receiveCall(): " + e.getMessage());
                                        }
                                        mEngine.getSoundService().startBluetoothAudio();
                                        mEngine.getSoundService().startRingTone();
                                    }
                                } else {
                                    try {
                                        Log.e(TAG,String.format("Failed to find session with id=%d", args.getSessionId()));
                                    } catch (Exception e) {
                                        Log.e(TAG,String.format("Failed to find session "));
                                        return;
                                    }
                                }
                            } else if (NgnMediaType.isFileTransfer(mediaType)) {
                                // File transfer
                                if ((mWakeLock != null) && (!mWakeLock.isHeld())) {
                                    // Acquires the lock with a 10 ms timeout, after which it
                                    // releases itself; the isHeld check avoids stacking
                                    // acquisitions.
                                    mWakeLock.acquire(10L);
                                }
                            } else if (NgnMediaType.isChat(mediaType)) {
                                // Chat session
                                if ((mWakeLock != null) && (!mWakeLock.isHeld())) {
                                    mWakeLock.acquire(10L);
                                }
                            }
                            break;

                        case INPROGRESS:
                            if (NgnMediaType.isAudioVideoT140Type(mediaType)) {
                                // Layer status : Initializing the call setup
                                mEngine.getSoundService().startBluetoothAudio();
                                mEngine.getSoundService().startRingBackTone();
                            } else if (NgnMediaType.isFileTransfer(mediaType)) {
                                // Layer status : FTHTTP Data transfer status
                            } else if (NgnMediaType.isChat(mediaType)) {
                                // Layer status : Chat Data transfer status
                            }
                            break;
                        case RINGING:
                            if (NgnMediaType.isAudioVideoT140Type(mediaType)) {
                                mEngine.getSoundService().startRingBackTone();
                                // Layer status : 180 ringing
                            } else if (NgnMediaType.isFileTransfer(mediaType)) {
                                // Layer status : FTHTTP Data transfer status
                            } else if (NgnMediaType.isChat(mediaType)) {
                                // Layer status : Chat Data transfer status
                            }
                            break;
                        case CONNECTED:
                        // Connected and early-media calls share this branch: both ringback and
                        // ringtone stop once media flows.
                        case EARLY_MEDIA:
                            if (NgnMediaType.isAudioVideoT140Type(mediaType)) {
                                mEngine.getSoundService().stopRingBackTone();
                                mEngine.getSoundService().stopRingTone();
                            } else if (NgnMediaType.isFileTransfer(mediaType)) {
                            } else if (NgnMediaType.isChat(mediaType)) {
                            }
                            break;
                        case TERMINATED:
                        case TERMWAIT:
                            // Bluetooth audio stops for any media type that ends, before the
                            // audio/video check.
                            mEngine.getSoundService().stopBluetoothAudio();

                            if (NgnMediaType.isAudioVideoT140Type(mediaType)) {
                                mEngine.getSoundService().stopRingBackTone();
                                mEngine.getSoundService().stopRingTone();
                            }
                            // TERMWAIT stops the tones, but only TERMINATED clears the push state
                            // and may close the app.
                            if(args.getEventType() == NgnInviteEventTypes.TERMINATED) {
                                // A push-announced call that ended unanswered drops its session
                                // reference and unregisters from the SIP server.
                                if(pushNotificationReceived && (Engine.getInstance() != null)){
                                    answerCallFromNotification = Engine.getInstance().getPhoneCallAnswered();
                                    Log.d(TAG, "Call TERMINATED. Call answered by user: " + answerCallFromNotification);
                                    if(!answerCallFromNotification) {
                                        Engine.getInstance().setPhoneCallAnswered(false);
                                        if(pushNotificationAVSession != null){
                                            pushNotificationAVSession.decRef();
                                        }
                                        mEngine.sendUnRegister(true);
                                    }
                                }
                                // Reset for every terminated call, so a later call is not treated
                                // as push-announced.
                                pushNotificationReceived = false;
                                pushNotificationAVSession = null;
                                // Uses the lock state sampled at the last start: a call taken over
                                // the lock screen closes the app when it ends.
                                if (screenLocked) {
                                    Log.d(TAG, "checkScreenLocked: " + screenLocked);
                                    stopEngine();
                                }

                                if(NativeServiceModule.extra_push_notification_active) {
                                    // Cancels the notification with id 19833895 once the call is
                                    // over.
                                    NotificationManagerCompat.from(NativeService.this).cancel(19833895);
                                }
                            }
                            break;

                        default:
                            break;
                    }
                } else if ("org.fenvavia.ngn.events.ACTION_REGISTRATION_CHANGED".equals(action)) {
                    NgnRegistrationEventArgs args = intent
                            .getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
                    if (args == null) {
                        return;
                    }
                    Log.d(TAG, "ACTION_REGISTRATION_EVENT args.EventType: " + args.getEventType().toString());
                    if (args.getEventType() == NgnRegistrationEventTypes.REGISTRATION_OK) {
                        // Registration success schedules the check on the main looper, 1500 ms
                        // later.
                        handlerPushNotificationIncomingCall.postDelayed(() -> checkIncomingEventReceived(), CHECK_INCOMING_EVENT_RECEIVED_AFTER_REGISTER);
                    }
                }
            }
        };

        // register broadcast receiver
        IntentFilter intentFilter = new IntentFilter();
        // MSRP and network actions are also delivered, but the receiver only logs them, because
        // they match none of its branches.
        intentFilter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);
        intentFilter.addAction(NgnMessagingEventArgs.ACTION_MESSAGING_EVENT);
        intentFilter.addAction(NgnMsrpEventArgs.ACTION_MSRP_EVENT);
        intentFilter.addAction(NgnNetworkEventArgs.ACTION_NETWORK_EVENT);
        intentFilter.addAction("org.fenvavia.ngn.events.ACTION_REGISTRATION_CHANGED");
        // From API 33 the receiver is registered as not exported, so other apps' broadcasts do not
        // reach it; older versions register without the flag.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBroadcastReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBroadcastReceiver, intentFilter);
        }


        // Started at boot or by the alarm: start the engine and register
        if (intent != null) {
            // The extras "autostarted" and "alarm" mark a start from boot or from the alarm; both
            // default to false when absent.
            Bundle b = intent.getExtras();
            if (b != null) {
                boolean autostarted = b.getBoolean("autostarted");
                boolean alarm = b.getBoolean("alarm");
                if (autostarted || alarm) {
                    Log.d(TAG, "NativeService bundle != null");

                    // Here the engine is started synchronously, and the observers and registration
                    // follow only if start returns true.
                    if (mEngine.start()) {
                        autoStarted = true;
                        if (mEngine.getNetworkService() != null)
                            ((NgnNetworkService)mEngine.getNetworkService()).registerObserver(this);

                        // Already connected: register immediately instead of waiting for
                        // onChanged.
                        if (mEngine.getNetworkService().IsConnected()) {
                            Log.d(TAG, "NetworkService isConnected");
                            mEngine.getSipService().register(null);
                        }
                        if (mEngine.getSipService() != null)
                            ((NgnSipService)mEngine.getSipService()).registerObserver(this);
                    }
                }
            }
        }

        /* Intent opened from the ongoing notification. */
        Intent i = new Intent(ACTION_STATE_EVENT);
        i.putExtra("started", true);

        /* Create the ongoing notification. */
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        builder.setSmallIcon(NativeServiceModule.notificationIcon);
        builder.setContentTitle(getApplicationContext().getString(R.string.app_name));
        builder.setOngoing(true);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setVibrate(null);

        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("notif-type", "reg");
        int intentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE is added from API 23, combined with FLAG_UPDATE_CURRENT so the extras of
        // an existing PendingIntent are replaced.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            intentFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // The request code matches the foreground notification id used below.
        builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 19833894, i, intentFlags));
        Notification notification = builder.build();

        // On API 26 and later the channel must exist before the notification is shown, so it is
        // created before startForeground.
        createNotificationChannel();

        startForeground(19833894, notification);

        Log.d(TAG, "<< NativeService started ");
        // Set last, so a start that throws before this point runs the full setup again next time.
        mStarted = true;
    }

    /**
     * Runs 1500 ms after REGISTRATION_OK. If a push announced a call but no INVITE has stored a
     * session by then, it stops the engine and the ringtone when the screen was locked at start,
     * and cancels the call notification. Example: push arrives, registration succeeds at t, no
     * INCOMING invite by t+1500 ms, so the cleanup runs.
     */
    private void checkIncomingEventReceived(){
        Log.d(TAG, "checkIncomingEventReceived");
        Log.d(TAG, "pushNotificationReceived= " + pushNotificationReceived);
        Log.d(TAG, "pushNotificationAVSession= " + pushNotificationAVSession);
        if (pushNotificationReceived && pushNotificationAVSession == null) {
            if (screenLocked) {
                stopEngine();
                mEngine.getSoundService().stopRingTone();
            }
            if (NativeServiceModule.extra_push_notification_active) {
                NotificationManagerCompat.from(this).cancel(19833895);
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "NativeService onDestroy()");
        // Unregister broadcast listener
        try {
            unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        catch (Exception e) {
            Log.v(TAG,"Receiver already unregistered.");
        }

        if (mEngine.getSipService() != null)
            ((NgnSipService)mEngine.getSipService()).deleteAllObservers();

        // Releasing an unheld wake lock throws, hence the isHeld check; the lock is nulled only
        // when it was released.
        if ((mWakeLock != null) && (mWakeLock.isHeld())) {
            mWakeLock.release();
            mWakeLock = null;
        }
        // Stops the AlarmRunnable chain; without this it would keep reposting itself every minute.
        if (notLeakyHandler != null) {
            notLeakyHandler.removeCallbacks(notLeakyRunnable);
        }
        // Clearing these flags makes the next start run the full setup again.
        mStarted = false;
        autoStarted = false;
        screenLocked = false;
        super.onDestroy();
    }

    /**
     * Synchronized on the same monitor as startNativeService, so it never observes a half-finished
     * start.
     */
    public synchronized boolean isStarted(){
        return mStarted;
    }

    /**
     * Creates the low-importance, badge-less channel used by the ongoing notification; the method
     * does nothing below API 26.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.notification_channel_name);
            String description = getString(R.string.notification_channel_description);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            channel.setShowBadge(false);
            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.d(TAG, "onTaskRemoved");
    }

    /**
     * Asks ServiceManager to exit main and falls back to sipUnregister if that throws; closeApp is
     * attempted afterwards in either case.
     */
    private void stopEngine(){
        Log.d(TAG, "stopEngine");
        // Stop services / reset state
        try {
            ServiceManager serviceManager = ((ServiceProvider) NgnApplication.getContext()).provideServiceManager();
            serviceManager.exitMain();
        } catch (Exception e) {
            Log.e(TAG, "Exception in stopServices(): " + e.getMessage());
            sipUnregister();
        }
        // close app
        try {
            ServiceManager serviceManager = ((ServiceProvider) NgnApplication.getContext()).provideServiceManager();
            serviceManager.closeApp();
        } catch (Exception e) {
            Log.e(TAG, "Exception while closing APP: " + e.getMessage());
        }
    }

    /**
     * Resets the extended-command fields, sets the status to StatusTrue, and unregisters only when
     * the SIP service reports registered; every exception is logged and swallowed.
     */
    private void sipUnregister(){
        try {
            Log.d(TAG, "sipUnregister");
            if (NgnEngine.getInstance() != null) {
                final INgnExtCmdService extCmdService = NgnEngine.getInstance().getExtCmdService();
                if ((null != extCmdService)) {
                    extCmdService.resetExtCmdFields(true);
                    extCmdService.setExtCmdStatus(NgnExtCmdService.eExtCmdStatus.StatusTrue);
                }
                final INgnSipService sipService = NgnEngine.getInstance().getSipService();
                if ((sipService != null) && sipService.isRegistered()) {
                    sipService.unRegister();
                } else {
                    Log.d(TAG, "sipUnregister: NOT Registered.");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred in sipUnregister(): " + e.getMessage());
        }
    }

    @Override
    public void onChanged(Object o) {

        Log.d(TAG, "onChanged: o= " + o);

        if (o instanceof NgnNetworkService.CONNECTION_STATE) {
            if (o.equals(NgnNetworkService.CONNECTION_STATE.CONNECTED)) {
                Log.d(TAG, "NgnNetworkService is" + " CONNECTED");
                if (mEngine.getNetworkService() != null)
                    Log.d(TAG, "mEngine.getNetworkService().IsConnected(): " + mEngine.getNetworkService().IsConnected());

                // Only boot or alarm starts register here; other starts leave registration to the
                // rest of the app.
                if (autoStarted) {
                    Log.d(TAG, "Launching REGISTER...");

                    // getHaveOnRegister true means the SIP service is ready to register directly;
                    // otherwise it is started first.
                    if(mEngine.getSipService().getHaveOnRegister()) {
                        mEngine.getSipService().register(null);
                    } else {
                        mEngine.getSipService().start();
                        mEngine.getSipService().register(null);
                    }
                }
                // The network observer is removed after the first CONNECTED, so registration is
                // triggered once per boot or alarm start.
                if (mEngine.getNetworkService() != null)
                    ((NgnNetworkService)mEngine.getNetworkService()).unregisterObserver(this);
            }
        } else if (o instanceof NgnSipStack.STACK_STATE) {
            // A stopped SIP stack stops the whole engine; failures are logged.
            if (o.equals(NgnSipStack.STACK_STATE.STOPPED)) {
                Log.d(TAG, "onChanged: STOPPED STATUS OBTAINED");
                // Stop the engine
                try {
                    Log.d(TAG,"Stopping ENGINE.");
                    if(Engine.getInstance() != null) {
                        Engine.getInstance().stop();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onChanged - Exception: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Static with a WeakReference, so a pending handler message does not keep the service instance
     * reachable.
     */
    private static class AlarmRunnable implements Runnable {
        private final WeakReference service;

        public AlarmRunnable(Service s) {
            service = new WeakReference(s);
        }

        public void run() {
            Log.d(TAG, "AlarmRunnable run");
            NativeService ser = (NativeService) service.get();
            // Sends a local broadcast with action "fr.drasatra.djanah.alarm" and extra
            // alarm_message = "register_check" to listeners in this process.
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(ser);
            Intent intent = new Intent("fr.drasatra.djanah.alarm");
            intent.putExtra("alarm_message", "register_check");
            manager.sendBroadcast(intent);
            // Reposts itself, so the chain keeps running every ALARM_TICK until removeCallbacks is
            // called in onDestroy or at the next full start.
            ser.notLeakyHandler.postDelayed(this, ALARM_TICK);
        }
    }

    /**
     * Returns true only when the keyguard reports locked; a failing lookup is logged and treated
     * as unlocked.
     */
    private boolean checkScreenLock() {
        try {
            KeyguardManager myKM = (KeyguardManager)
                    getSystemService(Context.KEYGUARD_SERVICE);
            if (myKM.isKeyguardLocked()) {
                return true;
            }
        } catch (Exception e)
        {
            Log.e(TAG, "Exception occurred in checkScreenLock(): " + e.getMessage());
        }
        return false;
    }

    @Override
    public void startActivity(Intent intent) {

    }

    @Override
    public void stopActivity() {
        return;
    }
}
