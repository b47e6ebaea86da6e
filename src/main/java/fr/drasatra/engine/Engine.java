package fr.drasatra.engine;

import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import fr.drasatra.pushnotification.FCMNotifications;
import fr.drasatra.screen.IScreenService;
import fr.drasatra.screen.ScreenService;
import fr.drasatra.services.ServiceProvider;

import java.util.Locale;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.NgnEngine;

/**
 * The application's engine: the ngn engine with the screen service and the application settings
 * of {@link EngineModule}.
 */
public class Engine extends NgnEngine {
    private static final String TAG = Engine.class.getCanonicalName();

    public enum eRunningMode {
        RUN_IN_PROD,
        RUN_IN_PRE_PROD,
        RUN_IN_DEV
    }

    private IScreenService mScreenService;
    private String mApplicationID;
    private boolean mPhoneCallAnswered;

    /**
     * Created on first use, so it exists before any screen or service reads it.
     */
    public static synchronized Engine getInstance() {
        if (sInstance == null) {
            sInstance = new Engine();
        }
        return (Engine) sInstance;
    }

    /**
     * Created after the engine itself, because ScreenService reads the engine's services.
     */
    public synchronized IScreenService getScreenService() {
        if (mScreenService == null) {
            mScreenService = new ScreenService();
        }
        return mScreenService;
    }

    public void setApplicationID(String applicationID) {
        mApplicationID = applicationID;
    }

    /**
     * Last part of the application id, e.g. "canvrs" for "fr.drasatra.canvrs".
     */
    public static String getAppName() {
        final String id = EngineModule.applicationID;
        return id.substring(id.lastIndexOf('.') + 1);
    }

    public static eRunningMode getRunMode() {
        return eRunningMode.valueOf("RUN_IN_" + EngineModule.defaultRunMode);
    }

    public static int getLayoutDirection() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault());
    }

    /**
     * Provisioning base URL of the run mode, ending with "/".
     */
    public static String getProvisioningDomain() {
        switch (getRunMode()) {
            case RUN_IN_DEV:
                return "https://" + EngineModule.provisioningAddressDev;
            case RUN_IN_PRE_PROD:
                return "https://" + EngineModule.provisioningAddressPreProd;
            default:
                return "https://" + EngineModule.provisioningAddressProd;
        }
    }

    public void setPhoneCallAnswered(boolean answered) {
        mPhoneCallAnswered = answered;
    }

    public boolean getPhoneCallAnswered() {
        return mPhoneCallAnswered;
    }

    /**
     * Ends the registration; with stopStack the SIP stack is stopped too.
     */
    public void sendUnRegister(boolean stopStack) {
        Log.d(TAG, "sendUnRegister stopStack=" + stopStack);
        getSipService().unRegister();
        if (stopStack) {
            getSipService().stopStack();
        }
    }

    /**
     * Stops the application's own services (contacts, call centre, history...).
     */
    public void stopServices() {
        ((ServiceProvider) NgnApplication.getContext()).provideServiceManager().stopRunning();
    }

    public void closeNotification() {
        NotificationManagerCompat.from(NgnApplication.getContext()).cancel(FCMNotifications.notif_push_incoming_call_id);
    }
}
