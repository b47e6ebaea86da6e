/*
 * Raises an incoming-call notification for a call announced by push, but only once the SIP stack
 * confirms the INVITE, and unregisters the stack when the call never arrives or is not picked up
 * in time. A start carrying non-empty "content" text arms a 15 s watchdog timer and a receiver for
 * invite broadcasts. An INCOMING event stops the watchdog and posts the notification, which in
 * turn arms a divert timer; CONNECTED or TERMINATED stop that divert timer. Each timer runs on its
 * own thread with a private Looper, and the flags incomingEventReceived and forceClose are shared
 * between those threads and the receiver.
 */
package fr.drasatra.pushnotification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import fr.drasatra.engine.Engine;

import java.util.concurrent.TimeUnit;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventArgs;

public class NotificationCreator extends Service {

    private static final String TAG = NotificationCreator.class.getCanonicalName();
    /**
     * Copied once when the class is initialized, so it holds
     * FCMNotifications.applicationPackageName as it was at that moment; it is used to build the
     * settings URI for the full-screen intent permission.
     */
    private static final String APPLICATION_PACKAGE_NAME = FCMNotifications.applicationPackageName;


    /**
     * Registered on the application context returned by NgnApplication, not on the service, so it
     * must be unregistered on that same context; null whenever no receiver is registered.
     */
    private BroadcastReceiver mBroadcastReceiver;
    private IntentFilter mIntentFilter = null;
    /**
     * Push text shown in the notification, which also acts as a "notification pending" marker: set
     * by onStartCommand and cleared right after posting, so a later INCOMING event does not post a
     * second notification.
     */
    String incomingCallNotificationContent = null;

    private static final int CLOSE_DELAY = 15000;

    /**
     * Watchdog that waits for the INCOMING event; it is created on its own background thread, not
     * on the thread that starts it.
     */
    CountDownTimer countDownTimerIncomingEvent;
    /**
     * Becomes true on INCOMING or TERMINATED; the watchdog reads it when it finishes to decide
     * whether to unregister.
     */
    private boolean incomingEventReceived = false;
    /**
     * Set when the watchdog finishes, so an INCOMING event that arrives later no longer posts a
     * notification.
     */
    private boolean forceClose = false;
    private PushedCall pushedCall;
    CountDownTimer countDownTimerDivertTimeout;
    /**
     * Kept so the stop methods can quit the timer thread's loop; without it the thread would keep
     * looping after cancel.
     */
    private Looper incomingEventLooper;
    private Looper divertTimeoutLooper;
    /**
     * Divert delay in milliseconds, computed by closeAfterDelay before the divert timer thread
     * reads it.
     */
    long  divertTimeout;

    private static final int NOTIFICATION_DISPLAY_DURATION = 15000; //in ms
    /**
     * Added on top of the divert delay, so the stack is unregistered a little after the divert
     * period rather than exactly at its end.
     */
    private static final int NOTIFICATION_CLOSE_OFFSET = 4000; //in ms

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

        // The system can restart a sticky service with a null intent; that case, like a missing
        // bundle, does nothing.
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Take the extra data as string.
                incomingCallNotificationContent = bundle.getString("content" , null);
                Log.d(TAG, "CONTENT: " + incomingCallNotificationContent);
                // Empty or missing content is ignored entirely: any receiver and timers from an
                // earlier push keep running.
                if (!TextUtils.isEmpty(incomingCallNotificationContent)) {
                    forceClose = false;
                    incomingEventReceived = false;
                    // A start while an earlier push is still pending replaces its receiver and timers.
                    unregisterReceiver();
                    stopIncomingEventTimer();
                    stopDivertTimeoutTimer();
                    launchIncomingEventTimer();
                    registerBroadcastReceiver();
                    checkDozeMode();
                    pushedCall = PushedCall.getInstance();
                }
            }
        }
        // Returns the framework's default restart mode for a started service.
        return super.onStartCommand(intent, flags, startId);
    }

    private void registerBroadcastReceiver() {
        mBroadcastReceiver = new NotificationCreator.NotificationServiceBroadcastReceiver();

        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);

        // On Android 13 and later an export flag is passed; not exported limits delivery to
        // broadcasts sent from within this app.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            NgnApplication.getContext().registerReceiver(mBroadcastReceiver, mIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        }else{
            NgnApplication.getContext().registerReceiver(mBroadcastReceiver, mIntentFilter);
        }

    }

    /**
     * Registered without a handler, so onReceive runs on the main thread while the timers run on
     * their own threads; it reads and writes the same flags.
     */
    public class NotificationServiceBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive intent: " + intent);
            String action = intent.getAction();
             if (NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(action)) {
                 // Intents without embedded event args are ignored.
                 NgnInviteEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
                if (args != null) {
                    Log.d(TAG, "INVITE EVENT TYPE: "+args.getEventType() );
                    switch (args.getEventType()) {
                        case INCOMING:
                            {
                                // Content is empty when no push is pending or the notification was
                                // already posted, so a repeated INCOMING is dropped.
                                if (!TextUtils.isEmpty(incomingCallNotificationContent)) {
                                    incomingEventReceived = true;
                                    stopIncomingEventTimer();
                                    // When the watchdog finished first, a late INCOMING is still
                                    // recorded but no notification is shown.
                                    if (!forceClose){
                                        sendNotificationTrampoline();
                                    }
                                }
                            }
                            break;
                        case CONNECTED:
                            // The call was picked up, so the divert timer no longer unregisters
                            // the stack.
                            stopDivertTimeoutTimer();
                            break;
                        case TERMINATED:
                             // Marking TERMINATED as received stops the still-running watchdog
                             // from unregistering when it ends, because it checks only this flag.
                             incomingEventReceived = true;
                             stopDivertTimeoutTimer();

                            break;
                        default:
                            {
                                Log.d(TAG, "ACTION_INVITE_EVENT eventType: " +args.getEventType());
                                // Any other event type drops the receiver, so later CONNECTED or
                                // TERMINATED events are not heard until the next push registers a
                                // new one.
                                unregisterReceiver();
                            }
                            break;
                    }
                }
            }
        }
    }

    private void unregisterReceiver(){
        // Unregistering a receiver that is not registered throws; the exception is logged, and the
        // field is set to null only after a successful unregister.
        try{
            if ( mBroadcastReceiver != null) {
                NgnApplication.getContext().unregisterReceiver(mBroadcastReceiver);
                mBroadcastReceiver = null;
            }
        } catch(Exception e) {
            Log.e(TAG, "Receiver not registered");
        }
    }

    /**
     * Builds the same call notification as sendNotificationTrampoline, but here Answer goes to
     * NotificationIntentService and there is no full-screen permission check.
     */
    private void sendNotification() {
        Log.d(TAG, "sendNotification called.");
        if (pushedCall != null) {
            pushedCall.setNotificationType(PushedCall.NOTIFICATION_TYPE.SCREEN_UNLOCKED);
        }
        Intent intent = new Intent(this, FCMNotifications.intentClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // FLAG_UPDATE_CURRENT makes an existing PendingIntent with request code 1 take this
        // intent's extras instead of keeping the old ones.
        int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1,  intent, flags);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "PUSH_NOTIFICATION_CHANNEL");


        Intent intentHangup = new Intent(this, NotificationIntentService.class);
        intentHangup.setAction("org.fenvavia.imsdroid.Services.Impl.FCM.action.HANGUP");
        int flagsHangup = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?  PendingIntent.FLAG_IMMUTABLE : 0;
        // Request codes 1, 2 and 3 keep the content, Answer and Hangup PendingIntents distinct
        // even though Answer and Hangup target the same component.
        PendingIntent hangupPendingIntent = PendingIntent.getService(this, 3, intentHangup, flagsHangup);
        NotificationCompat.Action miHangup = new NotificationCompat.Action.Builder(0, getResources().getString(R.string.end_call), hangupPendingIntent).build();


        Intent intentAnswer = new Intent(this, NotificationIntentService.class);
        intentAnswer.setAction("org.fenvavia.imsdroid.Services.Impl.FCM.action.ANSWER");
        int flagsAnswer = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0;
        PendingIntent answerPendingIntent = PendingIntent.getService(this, 2, intentAnswer, flagsAnswer);
        NotificationCompat.Action miAnswer = new NotificationCompat.Action.Builder(0, getResources().getString(R.string.string_answer), answerPendingIntent).build();


        notificationBuilder.setSmallIcon(FCMNotifications.notificationIcon)
                .setLargeIcon(FCMNotifications.notificationLargeIcon)
                .setContentTitle(NotificationService.CONTENT_TITLE)
                .setContentText(incomingCallNotificationContent)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSound(defaultSoundUri)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .addAction(miHangup)
                .addAction(miAnswer)
                .setFullScreenIntent(pendingIntent, true);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        // Channels exist only from Android 8.0; creating a channel with an existing id does not
        // change the importance the user may already have set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel("PUSH_NOTIFICATION_CHANNEL",
                            getResources().getString(R.string.incoming_call_notification_chanel_title),
                            NotificationManager.IMPORTANCE_HIGH);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The divert timer starts just before the notification is posted, so its delay counts from
        // the moment of display.
        closeAfterDelay();
        notificationManager.notify(FCMNotifications.notif_push_incoming_call_id, notificationBuilder.build());
        // Clearing the text marks the push as handled for the INCOMING check in the receiver.
        incomingCallNotificationContent = null;

    }

    /**
     * Variant used by the receiver: Answer opens FCMNotifications.trampolineActivity directly
     * through an activity PendingIntent instead of routing through a service.
     */
    private void sendNotificationTrampoline() {
        Log.d(TAG, "sendNotification called.");
        if (pushedCall != null) {
        pushedCall.setNotificationType(PushedCall.NOTIFICATION_TYPE.SCREEN_UNLOCKED);
         }
        Intent intent = new Intent(this, FCMNotifications.intentClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1,  intent, flags);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "PUSH_NOTIFICATION_CHANNEL");


        Intent intentHangup = new Intent(this, NotificationIntentService.class);
        intentHangup.setAction("org.fenvavia.imsdroid.Services.Impl.FCM.action.HANGUP");
        int flagsHangup = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?  PendingIntent.FLAG_IMMUTABLE : 0;
        PendingIntent hangupPendingIntent = PendingIntent.getService(this, 3, intentHangup, flagsHangup);
        NotificationCompat.Action miHangup = new NotificationCompat.Action.Builder(0, getResources().getString(R.string.end_call), hangupPendingIntent).build();


        Intent intentAnswer = new Intent(this, FCMNotifications.trampolineActivity);
        intentAnswer.setAction("org.fenvavia.imsdroid.Services.Impl.FCM.action.ANSWER");
        int flagsAnswer = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0;
        PendingIntent answerPendingIntent = PendingIntent.getActivity(this, 2, intentAnswer, flagsAnswer);
        NotificationCompat.Action miAnswer = new NotificationCompat.Action.Builder(0, getResources().getString(R.string.string_answer), answerPendingIntent).build();


        notificationBuilder.setSmallIcon(FCMNotifications.notificationIcon)
                .setLargeIcon(FCMNotifications.notificationLargeIcon)
                .setContentTitle(NotificationService.CONTENT_TITLE)
                .setContentText(incomingCallNotificationContent)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSound(defaultSoundUri)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .addAction(miHangup)
                .addAction(miAnswer)
                .setFullScreenIntent(pendingIntent, true);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String matchingPackage = APPLICATION_PACKAGE_NAME;
        Log.d(TAG, "application package name= " + matchingPackage);
        // Send the user to the full screen intent permission settings when it is not granted
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE ){
            if(!notificationManager.canUseFullScreenIntent()) {
                // Builds a URI such as "package:" followed by the application package name, which
                // selects this app's entry on the settings page.
                String packageName = "package:"+matchingPackage;
                Intent fullScreenIntentSettings = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse(packageName));
                fullScreenIntentSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(fullScreenIntentSettings);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel("PUSH_NOTIFICATION_CHANNEL",
                            getResources().getString(R.string.incoming_call_notification_chanel_title),
                            NotificationManager.IMPORTANCE_HIGH);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The same order as in sendNotification: arm the divert timer, post, then clear the
        // pending text.
        closeAfterDelay();
        notificationManager.notify(FCMNotifications.notif_push_incoming_call_id, notificationBuilder.build());
        incomingCallNotificationContent = null;

    }

    /**
     * Example: a configured value of "15" gives 15 s, which becomes 15000 ms; the divert timer
     * then runs 15000 + 4000 = 19000 ms.
     */
    private void closeAfterDelay(){
        // The configured divert duration is in seconds
        if( Engine.getInstance()!= null) {
           // The configuration holds seconds as text and defaults to "15"; the text is parsed with
           // Integer.parseInt.
           divertTimeout = Integer.parseInt(Engine.getInstance().getConfigurationService().getString("IVES_VIDEO_MAIL_DIVERT_DURATION.", "15"));
           divertTimeout = TimeUnit.SECONDS.toMillis(divertTimeout);
        }else {
          // Without an Engine the 15000 ms display duration is used; it is already in
          // milliseconds, so no conversion is needed.
          divertTimeout = NOTIFICATION_DISPLAY_DURATION;
        }

        launchDivertTimeoutTimer();
    }

    private void launchIncomingEventTimer(){

        // CountDownTimer posts its callbacks through a Handler, which needs a Looper on the
        // creating thread, so a dedicated thread prepares one and runs it until the timer ends.
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                incomingEventLooper = Looper.myLooper();
                // Runs 15000 ms, with a tick logged each second, so roughly 15 ticks before
                // onFinish.
                countDownTimerIncomingEvent = new CountDownTimer(NOTIFICATION_DISPLAY_DURATION, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        Log.d(TAG, "NotificationCreator timer onTick");

                    }

                    @Override
                    public void onFinish() {
                        Log.d(TAG, "CountDownTimer onFinish: incomingEventReceived=  " + incomingEventReceived);
                        checkDozeMode();
                        forceClose = true;
                        // If neither INCOMING nor TERMINATED arrived within the window, the stack
                        // is unregistered, but only while it is still registered.
                        if(!incomingEventReceived) {
                            try {
                                if (Engine.getInstance() != null) {
                                    if (Engine.getInstance().getSipService().isRegistered()) {
                                        Engine.getInstance().sendUnRegister(true);
                                    }
                                }
                            }catch (Exception e){
                                Log.e(TAG, "launchIncomingEventTimer onFinish exception: " +e.getMessage());
                            }
                        }
                        // Quitting ends Looper.loop(), which lets this timer thread exit.
                        Looper.myLooper().quit();
                    }
                }.start();
                Looper.loop();
            }
        });
        th.start();
    }


    private void stopIncomingEventTimer(){
        if (countDownTimerIncomingEvent != null){
            countDownTimerIncomingEvent.cancel();
            // Cancel alone would leave the timer thread blocked in loop(); quitting its Looper
            // ends the thread.
            incomingEventLooper.quit();
        }
    }

    /**
     * Returns true only on Android 6.0 and later while the device is idle; its callers only log
     * the result.
     */
    private boolean checkDozeMode(){
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean isDoze = false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
               isDoze = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && pm.isDeviceIdleMode()) ;
           }
         Log.d(TAG, "checkDozeMode: " +isDoze);

      return  isDoze;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        unregisterReceiver();
        stopIncomingEventTimer();
        stopDivertTimeoutTimer();
        super.onDestroy();
    }

    private void launchDivertTimeoutTimer(){
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                divertTimeoutLooper = Looper.myLooper();
                // Example: with the 15000 ms fallback the timer lasts 19000 ms.
                long timeout = divertTimeout + NOTIFICATION_CLOSE_OFFSET;
                countDownTimerDivertTimeout = new CountDownTimer(timeout, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        Log.d(TAG, "launchDivertTimeoutTimer onFinish. Closing application...");
                        try {
                            if (Engine.getInstance() != null) {
                                // Unlike the watchdog, this unregisters without checking
                                // registration, whenever CONNECTED or TERMINATED did not stop the
                                // timer first.
                                Engine.getInstance().sendUnRegister(true);
                            }
                        }catch (Exception e){
                            Log.e(TAG, "launchDivertTimeoutTimer onFinish exception: " +e.getMessage());
                        }
                        Looper.myLooper().quit();
                    }
                }.start();
                Looper.loop();
            }
        });
        th.start();
    }

    private void stopDivertTimeoutTimer(){
        if (countDownTimerDivertTimeout != null){
            countDownTimerDivertTimeout.cancel();
            // Also quits the Looper so the divert thread exits instead of waiting forever.
            divertTimeoutLooper.quit();
        }
    }
}
