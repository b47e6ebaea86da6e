/*
 * Android application object that sets up the app's notification, screen, native-service and
 * engine modules when the process starts, then follows the process lifecycle. On ON_START it
 * registers on the default EventBus and fetches the configuration service; after that, posted
 * events switch four one-shot polling timers on and off (video mail, call-center status,
 * competence and prepaid balance). Only the prepaid timer re-arms itself after each response.
 * ON_RESUME refreshes the push token and user profile. ON_STOP shuts the engine down and drops the
 * subscriptions and timers, unless a call is in a live state or the navigate flag is set. It also
 * supplies the ServiceManager callbacks used to stop services, exit, close the app and hand
 * incoming calls to the call screen.
 */
package fr.drasatra.djanah;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.firebase.messaging.FirebaseMessaging;

import fr.drasatra.engine.Engine;
import fr.drasatra.engine.EngineModule;
import fr.drasatra.pushnotification.DjanahLifecycleObserver;
import fr.drasatra.pushnotification.FCMNotifications;
import fr.drasatra.pushnotification.PushedCall;
import fr.drasatra.screen.ScreenServiceModule;
import fr.drasatra.services.NativeServiceModule;
import fr.drasatra.services.ServiceManager;
import fr.drasatra.services.ServiceProvider;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

import org.fenvavia.imsdroid.CallHistory.service.CallHistoryThreadPool;
import org.fenvavia.imsdroid.Prepaid.Model.BalanceModel;
import org.fenvavia.imsdroid.Prepaid.Model.BalanceResponse;
import org.fenvavia.imsdroid.Prepaid.Retrofit.PrepaidService;
import org.fenvavia.imsdroid.SatisfactionSurvey.RetrofitModel.Response;
import org.fenvavia.imsdroid.SatisfactionSurvey.RetrofitModel.UserInfoResponse;
import org.fenvavia.imsdroid.SatisfactionSurvey.RetrofitService.UserInfoService;
import org.fenvavia.imsdroid.Screens.NotificationTrampolineActivity;
import org.fenvavia.imsdroid.Screens.ScreenAV;
import org.fenvavia.imsdroid.Screens.ScreenLogin;
import org.fenvavia.imsdroid.Screens.ScreenTabBooking;
import org.fenvavia.imsdroid.Screens.ScreenTabContacts;
import org.fenvavia.imsdroid.Screens.ScreenTabDialer;
import org.fenvavia.imsdroid.Screens.ScreenTabHistorySync;
import org.fenvavia.imsdroid.Screens.ScreenTabMessaging;
import org.fenvavia.imsdroid.Services.Impl.CallCenterService;
import org.fenvavia.imsdroid.Services.Impl.DjanahContactsService;
import org.fenvavia.imsdroid.Services.Impl.GetDeviceListService;
import org.fenvavia.imsdroid.Utils.EventBusEvents.CompetenceEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.PrepaidEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.SetSkillEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.StatusEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.StoreCommunicationEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.VideoMailEvent;
import org.fenvavia.imsdroid.Utils.ObservablesHelper;
import org.fenvavia.imsdroid.Utils.RetrofitClientRxJava;
import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnExtCmdService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.services.impl.NgnExtCmdService;
import org.fenvavia.ngn.services.impl.NgnLocationService;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.sip.NgnInviteSession;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class djanah extends NgnApplication implements LifecycleObserver, ServiceProvider {
    private static final String TAG = djanah.class.getCanonicalName();
    /**
     * Polling delays in seconds. Of these constants, only PREPAID_REQUEST_INTERVAL is used in this
     * class, to re-arm the prepaid timer after each reply or error.
     */
    public static final int VIDEOMAIL_REQUEST_INTERVAL = 30;
    public static final int STATUS_REQUEST_INTERVAL = 5;
    public static final int COMPETENCE_REQUEST_INTERVAL = 90;
    public static final int PREPAID_REQUEST_INTERVAL = 30;
    /**
     * Set true on ON_START and ON_RESUME and false on ON_PAUSE and ON_STOP, always together with
     * DjanahLifecycleObserver.IS_APP_IN_FOREGROUND, so both flags read the same.
     */
    public static boolean IS_APP_IN_FOREGROUND = false;

    /**
     * When true, ON_STOP keeps the engine, subscriptions and timers alive even with no call in
     * progress; set from outside through setNavigateIntent.
     */
    private static boolean navigateIntent;

    /**
     * Assigned in started(), so any code reading it before the first ON_START sees null.
     * resumed(), the prepaid request and stopped() all depend on that order.
     */
    private INgnConfigurationService mConfigurationService;

    /**
     * Each flag holds the active value of the last event of its kind; the matching set*Observer
     * method arms a timer only while its flag is true.
     */
    private boolean videoMailEventReceived = false;
    private boolean statusEventReceived = false;
    private boolean competenceEventReceived = false;
    private boolean prepaidEventReceived = false;

    /**
     * Carries out the video-mail, status and competence polling work and stores the communication
     * mode; it receives its own configuration service reference in started().
     */
    private ObservablesHelper observablesHelper = new ObservablesHelper();

    /**
     * Each field holds the pending one-shot timer for one poll kind. It is disposed before being
     * replaced, so at most one timer per kind is waiting.
     */
    Disposable videomail_disposable;
    Disposable status_disposable;
    Disposable competence_disposable;
    Disposable prepaid_disposable;

    EventBus eventBus;

    public djanah() {
        super();
        Log.d(TAG, "djanah()");
        eventBus = EventBus.builder().addIndex(new MyEventBusIndex()).build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Configures the push-notification module: the activity opened from a notification, the
        // call screen, notification text and icons, contact sort order, national-number formatting
        // and the trampoline activity. init() is called after every setter.
        new FCMNotifications.FCMNotificationsBuilder()
                .setIntentClass(Main.class)
                .setScreenAVClass(ScreenAV.class)
                .setNotificationID(19833895)
                .setContext(getContext())
                .setTitle(getContext().getString(R.string.app_name))
                .setDesc(getContext().getString(R.string.string_call_incoming_from))
                .setNotificationIcon(R.drawable.ic_stat)
                .setNotificationLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                .setContactListSortMethod("firstname")
                .setFormatToNationalNumber(false)
                .setTrampolineActivity(NotificationTrampolineActivity.class)
                .setApplicationPackageName("fr.drasatra.canvrs")
                .init();

        // Maps each screen role (call, dialer, login, main and the tabs) to its activity class.
        // The exit dialog strings are resolved from resources at this point.
        new ScreenServiceModule.Builder()
                .setClassScreenAV(ScreenAV.class)
                .setClassDialer(ScreenTabDialer.class)
                .setClassLogin(ScreenLogin.class)
                .setClassMain(Main.class)
                .setClassContacts(ScreenTabContacts.class)
                .setClassHistory(ScreenTabHistorySync.class)
                .setClassVideoMail(ScreenTabMessaging.class)
                .setClassBooking(ScreenTabBooking.class)
                .setACTION_NONE(0)
                .setRememberLastTab(false)
                .setMainLayoutID(R.id.main_linearLayout_principal)
                .setExitAlertDialogThemeID(R.style.AlertDialogTheme)
                .setExitAlertDialogText(getResources().getString(R.string.are_you_sure_you_want_to_exit))
                .setExitAlertDialogYes(getResources().getString(R.string.yes))
                .setExitAlertDialogNo(getResources().getString(R.string.no))
                .setMobAppURL("mobapp.service.example")
                .init();


        new NativeServiceModule.Builder()
                .setExtra_push_notification_active(true)
                .setApplicationID("fr.drasatra.canvrs")
                .setScreenAVClass(ScreenAV.class)
                .setNotificationIcon(R.drawable.ic_stat)
                .init();

        // Sets up the engine module: the default run mode is PROD, and three provisioning
        // addresses are given, one each for production, pre-production and development.
        new EngineModule.Builder()
                .setApplicationID("fr.drasatra.canvrs")
                .setContactSortingMethod("firstname")
                .setDefaultRunMode("PROD")
                .setProvisioningAddressProd("ws.service.example/provisioning/")
                .setProvisioningAddressPreProd("ws2.service.example:444/provisioning/")
                .setProvisioningAddressDev("account-api.dev.vendor.example/provisioning/")
                .init();
    }

    @Override
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void created() {
        Log.d(TAG, "ON_CREATE");
    }

    @Override
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void started() {
        Log.d(TAG, "ON_START");

        IS_APP_IN_FOREGROUND = true;
        DjanahLifecycleObserver.IS_APP_IN_FOREGROUND = true;

        // ON_START can fire many times per process, and EventBus throws if the same subscriber
        // registers twice, so registration is guarded.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        mConfigurationService = Engine.getInstance().getConfigurationService();

        // The helper keeps its own reference, because its polling callbacks read configuration
        // without going through this class.
        observablesHelper.mConfigurationService = Engine.getInstance().getConfigurationService();
    }

    /**
     * Post Handling
     *
     * @param event VideoMail event
     */
    @Subscribe
    public void handleVideoMail(VideoMailEvent event) {
        // The flag must be set before setVideoMailObserver runs, since that method does nothing
        // unless the flag is true. For example, VideoMailEvent(true, 30) first sets the flag, then
        // arms a 30-second timer.
        videoMailEventReceived = event.active;
        if (event.active) {
            setVideoMailObserver(event.request_interval);
        } else {
            if (videomail_disposable != null)
                videomail_disposable.dispose();
        }
    }

    /**
     * Post Handling
     *
     * @param event Status event
     */
    @Subscribe
    public void handleStatus(StatusEvent event) {
        statusEventReceived = event.active;
        if (event.active) {
            setStatusObserver(event.request_interval);
        } else {
            if (status_disposable != null)
                status_disposable.dispose();
        }
    }

    /**
     * Post Handling
     *
     * @param event Competence call center event
     */
    @Subscribe
    public void handleCompetence(CompetenceEvent event) {
        competenceEventReceived = event.active;
        if (event.active) {
            setCompetenceObserver(event.request_interval);
        } else {
            if (competence_disposable != null)
                competence_disposable.dispose();
        }
    }

    /**
     * SetSkillEvent is delivered to this subscriber but changes nothing here.
     */
    @Subscribe
    public void handSetSkill(SetSkillEvent event) {

    }

    @Subscribe
    public void handleStoreCompetence(StoreCommunicationEvent event) {
        Log.d(TAG, "handleStoreCompetence: ");
        // Only forwards the event's communication value to the helper, which writes it to the
        // database.
        observablesHelper.storeCommunicationModeIntoDB(event.Communication);
    }

    /**
     * Post Handling
     *
     * @param event Prepaid Balance event
     */
    @Subscribe
    public void handlePrepaidEvent(PrepaidEvent event) {
        Log.d(TAG, "handlePrepaidEvent event: " + event.active);
        prepaidEventReceived = event.active;
        if (event.active) {
            setPrepaidObserver(event.request_interval);
        } else {
            if (prepaid_disposable != null)
                prepaid_disposable.dispose();
        }
    }

    @Override
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void resumed() {
        Log.d(TAG, "ON_RESUME");
        IS_APP_IN_FOREGROUND = true;
        DjanahLifecycleObserver.IS_APP_IN_FOREGROUND = true;

        // Requested on every resume, so a changed token is stored the next time the app comes
        // forward; the user's profile likewise (once signed in).
        getFCMToken();
        // Uses mConfigurationService, which started() set; ON_START always comes before ON_RESUME,
        // so the reference is in place here.
        getUserInfo();
    }

    @Override
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void paused() {
        Log.d(TAG, "ON_PAUSE");
        IS_APP_IN_FOREGROUND = false;
        DjanahLifecycleObserver.IS_APP_IN_FOREGROUND = false;
    }

    @Override
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void stopped() {
        // Starts as true. The call-state check below can clear it, and the shutdown runs only if
        // it is still true and navigateIntent is false.
        boolean exit = true;
        Log.d(TAG, "ON_STOP");
        IS_APP_IN_FOREGROUND = false;
        DjanahLifecycleObserver.IS_APP_IN_FOREGROUND = false;

        try {
            // Prefers an active session that is held neither locally nor remotely. Failing that,
            // any active session is used, so a held call still counts.
            NgnAVSession activeSession = NgnAVSession.getSession(t -> t != null && t.isActive() && !t.isLocalHeld() && !t.isRemoteHeld());
            if (activeSession == null) {
                activeSession = NgnAVSession.getSession(t -> t != null && t.isActive());
            }
            NgnInviteSession.InviteState callState = activeSession != null ? activeSession.getState() : null;

            if (callState != null) {
                Log.d(TAG, "NgnInviteSession state= " + callState.toString());
                // Any of these five states means a call is ringing, being set up or connected, so
                // the process must stay up. Every other state, or no session at all, lets the
                // shutdown go ahead.
                switch (callState) {
                    case INCALL:
                    case INCOMING:
                    case REMOTE_RINGING:
                    case INPROGRESS:
                    case EARLY_MEDIA:
                        exit = false;
                        break;
                }
            }

            Log.d(TAG, "navigateIntent= " + navigateIntent);
            if (exit && !navigateIntent) {
                Log.d(TAG, "Stopping Engine...");
                // Clears the pushed-call state before the engine goes down.
                PushedCall.getInstance().setCurrentCallState(PushedCall.CALL_STATE.NONE);
                stopEngine();

                //Since engine not running, stop any running observers
                EventBus bus = EventBus.getDefault();
                // Posted while this object is still registered. EventBus delivers these on the
                // posting thread by default, so the handlers above set their flags to false and
                // dispose their timers before unregister runs.
                bus.post(new VideoMailEvent(false));
                bus.post(new StatusEvent(false));
                bus.post(new CompetenceEvent(false));

                // A prepaid stop event is posted only when prepaid balance is enabled in
                // configuration.
                Boolean prepaidActive = mConfigurationService.getBoolean("IVES_PREPAID_BALANCE_STATUS.", false);
                Log.d(TAG, "stopped: prepaidActive= " + prepaidActive);
                if (prepaidActive) bus.post(new PrepaidEvent(false));

                // The keyguard state is only logged; nothing below depends on it.
                KeyguardManager keyguard = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                if (keyguard.isKeyguardLocked()) {
                    Log.d(TAG, "Keyguard is Locked");
                }

            } else {
                // A call is ongoing or navigation is in progress: keep everything running
                return;
            }
        } catch (Exception exception) {
            // After an exception, control falls through to the unregister and disposal below, so
            // the timers still stop.
            Log.e(TAG, "Exception: " + exception.getMessage());
        }

        // Reached after a shutdown or an exception. The early return above skips it, so
        // subscriptions and timers keep running during a live call or navigation.
        EventBus.getDefault().unregister(this);

        // Repeats the disposal the posted events already did; in RxJava, disposing an already
        // disposed Disposable has no effect.
        try {
            if (videomail_disposable != null)
                videomail_disposable.dispose();

            if (competence_disposable != null)
                competence_disposable.dispose();

            if (status_disposable != null)
                status_disposable.dispose();

            if (prepaid_disposable != null)
                prepaid_disposable.dispose();
        } catch (Exception ex) {
            Log.e(TAG, "stopped: Exception while removing observables: " + ex.getMessage());
        }
    }

    private void setVideoMailObserver(int timeInSeconds) {
        if (videoMailEventReceived) {

            if (videomail_disposable != null)
                videomail_disposable.dispose();

            // Observable.timer emits one value after the delay and completes, so each arm gives
            // exactly one helper call; the callback runs on RxJava's computation scheduler.
            videomail_disposable = Observable.timer(timeInSeconds, TimeUnit.SECONDS)
                    .subscribe(observablesHelper::updateVideoMailCountDisposable, this::onDisposableError);
        }
    }

    private void setStatusObserver(int timeInSeconds) {
        if (statusEventReceived) {
            if (status_disposable != null)
                status_disposable.dispose();

            // observeOn moves the status callback onto an io thread rather than the timer's
            // computation thread.
            status_disposable = Observable.timer(timeInSeconds, TimeUnit.SECONDS)
                    .observeOn(Schedulers.io())
                    .subscribe(observablesHelper::updateCallCenterStatusDisposable, this::onDisposableError);
        }
    }

    private void setCompetenceObserver(int timeInSeconds) {
        if (competenceEventReceived) {

            if (competence_disposable != null)
                competence_disposable.dispose();

            competence_disposable = Observable.timer(timeInSeconds, TimeUnit.SECONDS)
                    .subscribe(observablesHelper::handleGetCompetenceDisposable, this::onDisposableError);
        }
    }

    private void setPrepaidObserver(int timeInSeconds) {
        Log.d(TAG, "setPrepaidObserver: ");
        if (prepaidEventReceived) {
            Log.d(TAG, "setPrepaidObserver: prepaidEventReceived.");
            if (prepaid_disposable != null)
                prepaid_disposable.dispose();

            // Unlike the other three timers, this one is re-armed in this class:
            // handlePrepaidResults and handlePrepaidErrors each schedule the next tick.
            prepaid_disposable = Observable.timer(timeInSeconds, TimeUnit.SECONDS)
                    .subscribe(this::updateBalanceDisposable, this::onDisposableError);

        }
    }

    /**
     * Prepaid
     */
    private void updateBalanceDisposable(Long tick) {
        Log.d(TAG, "updateBalanceDisposable: ");
        try {
            // The stored temporary hash is the credential for the balance request. If it is empty,
            // no request is made, so neither result handler runs and prepaid polling stops there.
            String hashTemp = mConfigurationService.getString("IVES_HASHTEMP.", "");

            if (!TextUtils.isEmpty(hashTemp))
                RetrofitClientRxJava.getRetrofitInstance()
                        .create(PrepaidService.class)
                        .getBalanceDisposable(hashTemp)
                        .map(BalanceModel::getBalanceResponse)
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::handlePrepaidResults, this::handlePrepaidErrors);

        } catch (Exception e) {
            Log.d(TAG, "updateBalanceDisposable Exception: " + e.getMessage());
        }
    }

    private void handlePrepaidErrors(Throwable throwable) {
        Log.e(TAG, "handlePrepaidErrors: " + throwable.getMessage());
        // A failed request schedules another attempt after 30 seconds, provided the prepaid flag
        // is still true.
        setPrepaidObserver(PREPAID_REQUEST_INTERVAL);
    }

    private void handlePrepaidResults(BalanceResponse balanceResponse) {
        Log.d(TAG, "handlePrepaidResults: " + balanceResponse.toString());
        if (balanceResponse != null) {
            BigDecimal credit = balanceResponse.getCredit();
            String unit = balanceResponse.getUnitSymbol();
            String strValue = "";
            //if credit is in seconds then convert to MM:SS
            switch (unit) {
                case "seconde":
                case "seconds":
                case "second":
                case "secondes":
                    try {

                        // longValue drops any fractional part, so a credit of 90.7 becomes 90,
                        // which formats as "01mn 30s".
                        long inSec = credit.longValue();

                        // Minutes are the whole minutes; seconds are what is left over. For
                        // example, 125 gives 2 and 125 − 120 = 5, so "02mn 05s". Minutes are not
                        // capped, so 3725 gives "62mn 05s".
                        strValue = String.format("%02dmn %02ds",
                                TimeUnit.SECONDS.toMinutes(inSec),
                                TimeUnit.SECONDS.toSeconds(inSec) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(inSec))
                        );
                    } catch (Exception ex) {
                        // If conversion fails, strValue stays empty and an empty balance is still
                        // stored below.
                        Log.e(TAG, "onResponse: error converting BigDecimal to long: " + ex.getMessage());
                    }
                    break;
                default:
                    strValue = credit.toString();
                    break;
            }
            // The formatted balance is persisted so that other code can read it from
            // configuration.
            mConfigurationService.putString("IVES_PREPAID_BALANCE.", strValue, true);
            EventBus.getDefault().post(new PrepaidEvent(false));
            // Re-arms prepaid polling. The timer fires only once, so posting false then true
            // disposes the finished timer and schedules the next one in 30 seconds. A failed
            // request re-arms it in handlePrepaidErrors; an empty hash never reaches this line, so
            // polling stops until another PrepaidEvent(true) arrives.
            EventBus.getDefault().post(new PrepaidEvent(true, PREPAID_REQUEST_INTERVAL));
        }
    }

    /**
     * Get User info
     */
    private void getUserInfo() {
        Log.d(TAG, "getUserInfo: ");
        try {
            String hashTemp = mConfigurationService.getString("IVES_HASHTEMP.", "");
            String userName = mConfigurationService.getString("PROVISIONING_LOGIN.", "");

            // The request needs both the temporary hash and the provisioning login, so nothing is
            // sent before sign-in.
            if (!TextUtils.isEmpty(hashTemp) && !TextUtils.isEmpty(userName)) {
                RetrofitClientRxJava.getRetrofitInstance()
                        .create(UserInfoService.class)
                        .getUserInfo(userName, hashTemp)
                        .map(Response::getResponse)
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::handleUserInfoResults, this::handleUserInfoErrors);
            }
        } catch (Exception e) {
            Log.d(TAG, "updateBalanceDisposable Exception: " + e.getMessage());
        }
    }

    private void handleUserInfoErrors(Throwable throwable) {
        Log.e(TAG, "handlePrepaidErrors: " + throwable.getMessage());
    }

    /**
     * The profile name is only logged; nothing is stored.
     */
    private void handleUserInfoResults(UserInfoResponse userInfoResponse) {
        if (userInfoResponse != null) {
            String profil = userInfoResponse.getProfilName();
            Log.d(TAG, "handleUserInfoResults: PROFIL = " + profil);
        }
    }

    /**
     * Shared error handler for the timers. It only logs, so after a timer error that poll stays
     * off until a new active event arrives.
     */
    private void onDisposableError(Throwable throwable) {
        Log.e(TAG, "onDisposableError: " + throwable.getMessage());
    }

    /**
     * Calls _exit and then closeApp on the main activity. If that activity is missing or is not a
     * Main, the failure is caught and logged, and the rest of stopped() still runs.
     */
    private void stopEngine() {
        Log.d(TAG, "stopEngine");

        try {
            if (Engine.getInstance() != null) {
                ((Main) Engine.getInstance().getMainActivity())._exit();
                ((Main) Engine.getInstance().getMainActivity()).closeApp();
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred in stopEngine: " + e.getMessage());
        }
    }

    /**
     * Called only from exitMain's error path. It stops the Ngn engine directly (clearing
     * external-command fields, unregistering SIP, then stopping), and then also runs
     * stopAllServices on Engine.
     */
    private void forceStopEngine() {
        try {
            Log.d(TAG, "forceStopEngine");

            if (NgnEngine.getInstance() != null) {
                INgnExtCmdService extCmdServ = NgnEngine.getInstance().getExtCmdService();
                if (extCmdServ != null) {
                    extCmdServ.resetExtCmdFields(true);
                    extCmdServ.setExtCmdStatus(NgnExtCmdService.eExtCmdStatus.StatusTrue);
                }

                INgnSipService sipService = NgnEngine.getInstance().getSipService();
                if (sipService != null)
                    sipService.unRegister();

                NgnEngine.getInstance().stop();
            }
            stopAllServices();
        } catch (Exception ex) {
            Log.e(TAG, "Exception occurred in forceStopEngine(): " + ex.getMessage());
        }
    }

    private void stopAllServices() {
        try {
            Log.d(TAG, "stopAllServices()");
            // Clears the external-command fields and sets the status to true before unregistering,
            // the same order as in forceStopEngine.
            if (Engine.getInstance().getExtCmdService() != null) {
                Engine.getInstance().getExtCmdService().resetExtCmdFields(true);
                Engine.getInstance().getExtCmdService().setExtCmdStatus(NgnExtCmdService.eExtCmdStatus.StatusTrue);
            }

            if (Engine.getInstance().getSipService() != null)
                Engine.getInstance().getSipService().unRegister();

            Engine.getInstance().stopServices();
            // stop() reports failure by returning false; that is logged and not retried.
            if (!Engine.getInstance().stop()) {
                Log.e(TAG, "Failed to stop engine");
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception occurred in stopAllServices(): " + ex.getMessage());
        }
    }

    private void stopUserServices() {
        try {
            Log.d(TAG, "stopRunning");
            Context ctx = getContext();
            // Each service is stopped in turn inside one try block, so an exception skips the
            // stops after it, including the call-history thread pool.
            ctx.stopService(new Intent(ctx, CallCenterService.class));
            ctx.stopService(new Intent(ctx, DjanahContactsService.class));
            ctx.stopService(new Intent(ctx, GetDeviceListService.class));
            ctx.stopService(new Intent(ctx, NgnLocationService.class));

            CallHistoryThreadPool.getInstance().stop();
        } catch (Exception ex) {
            Log.e(TAG, "Exception occurred: " + ex.getMessage());
        }
    }

    @Override
    public ServiceManager provideServiceManager() {
        // Each call returns a new anonymous manager whose methods delegate to this application or
        // to ScreenAV.
        return new ServiceManager() {
            @Override
            public void stopRunning() {
                stopUserServices();
            }

            @Override
            public void exitMain() {
                try {
                    if (Engine.getInstance() != null) {
                        ((Main) Engine.getInstance().getMainActivity())._exit();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception occurred in exitMain: " + e.getMessage());
                    // If exiting the main activity fails, the engine and services are torn down
                    // directly instead.
                    forceStopEngine();
                }
            }

            @Override
            public void closeApp() {
                try {
                    if (Engine.getInstance() != null) {
                        ((Main) Engine.getInstance().getMainActivity()).closeApp();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception while closing APP: " + e.getMessage());
                }
            }

            @Override
            public void receiveNotificationCall(NgnAVSession avSession) {
                ScreenAV.receiveNotificationCall(avSession);
            }

            @Override
            public void receiveCall(NgnAVSession avSession) {
                ScreenAV.receiveCall(avSession);
            }

            @Override
            public boolean appIsExit() {
                // Stays false when the main activity is missing or is not a Main, so callers then
                // treat the app as not exited.
                boolean appIsExit = false;
                try {
                    appIsExit = ((Main) Engine.getInstance().getMainActivity()).appIsExit();
                } catch (Exception exception) {
                    Log.e(TAG, "appIsExit: Exception= " + exception.getMessage());
                }

                return appIsExit;
            }

            @Override
            public boolean volumeChanged(boolean down) {
                // Always reports the volume change as not handled.
                return false;
            }
        };
    }

    private void getFCMToken() {
        Log.d(TAG, "GET FCM TOKEN");
        // The token arrives asynchronously. Task listeners added without an executor run on the
        // main thread, and the result is applied only if it succeeded.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                String token = task.getResult();
                if (Engine.getInstance() != null) {
                    INgnConfigurationService service = Engine.getInstance().getConfigurationService();
                    // An empty token, or no configuration service, leaves the stored token
                    // unchanged.
                    if (service != null && !TextUtils.isEmpty(token)) {
                        Log.d(TAG, "FCM Token received");
                        service.putString("IVES_FCM_TOKEN", token, true);
                    }
                }
            } else {
                Log.w(TAG, "FCM Token getInstanceId failed", task.getException());
            }
        });
    }

    /**
     * Static, so it can be set from any screen without a reference to the application; ON_STOP
     * reads the value when it runs.
     */
    public static void setNavigateIntent(boolean intent) {
        Log.d(TAG, "setNavigateIntent: " + intent);
        navigateIntent = intent;
    }
}
