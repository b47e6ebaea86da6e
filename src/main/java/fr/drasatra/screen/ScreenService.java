package fr.drasatra.screen;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import fr.drasatra.engine.Engine;
import fr.drasatra.engine.R;
import fr.drasatra.services.ServiceManager;
import fr.drasatra.services.ServiceProvider;

import java.util.ArrayList;
import java.util.List;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnExtCmdService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.services.impl.NgnBaseService;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.sip.NgnInviteSession;

/**
 * ScreenService implementation
 * This service is used to manage the sequence of application screens.
 */
public class ScreenService extends NgnBaseService implements IScreenService {
    private final static String TAG = ScreenService.class.getCanonicalName();

    private final String MOBILE_IVES_DEV = "dev-server.example";
    /**
     * Read once when the service is created; a later change to the module value is not seen.
     */
    private String MOBILE_IVES = ScreenServiceModule.mobappURL;
    private final String CONST_FIRST_URL = "home.php?theme=" + Engine.getAppName() + "&version=" + NgnApplication.getVersionName()
            + "&os=Android&osversion=" + Build.VERSION.RELEASE;
    private String mLastWebViewUrl = "https://" + MOBILE_IVES + "/" + CONST_FIRST_URL; // URL to get to the Mobile App (Assistant page)
    private AlertDialog exitAlertDialog;

    private final String CONST_GEOLOC_URL = "geoloc.php?theme=" + Engine.getAppName() + "&version=" + NgnApplication.getVersionName() + "&os=Android&osversion=" + Build.VERSION.RELEASE;
    private String mGeolocUrl = "https://" + MOBILE_IVES + "/" + CONST_GEOLOC_URL;

    private String mBaseUrl = "https://" + MOBILE_IVES + "/";
    private Boolean mWebViewCacheCleaned = false;
    private Boolean mWebViewDisplaySplashWV = true;
    private Boolean mWebViewDisplayHomeWV = false;
    private Boolean mWebViewDisplayErrorWV = false;
    private final int MAX_HISTORY_VIEW = 4;
    private List<String> mUrlHistory = new ArrayList<String>();
    private NgnInviteSession.InviteState mCallState = NgnInviteSession.InviteState.NONE;
    private boolean callEnded = false;

    /* Management of application screens when returning backwards */
    private class cLastScreens {
        /**
         * Mutable holder so a ring slot can be refilled without allocating.
         */
        private Class<? extends Activity> mCls;
        private String mId;

        Class<? extends Activity> GetClass() {
            return mCls;
        }

        String GetId() {
            return mId;
        }

        public void setLastScreens(Class<? extends Activity> mCls, String mId) {
            this.mCls = mCls;
            this.mId = mId;
        }

        cLastScreens(Class<? extends Activity> actCls, String screenId) {
            mCls = actCls;
            mId = screenId;
        }

    }

    /**
     * Slots hold screens for back(); mLastScreensIdx points at the newest valid one.
     */
    private final cLastScreens mLastScreens[] = new cLastScreens[MAX_HISTORY_VIEW];
    private int mLastScreensIdx = -1;              // Indice of the last valid screen

    private enum ScreenPos {
        Unknown, Free, Portrait, Lanscape
    }

    private ScreenPos mscreenPos = ScreenPos.Unknown;

    private BaseScreen mScreenPreferences = null;
    private boolean mIsScreenPreferencesActive = false;

    /* Reference to the Web loader */
    private WebView mHomeWebview = null;
    private boolean mUseWebView2sendUrl = true;

    private final INgnSipService mSipService;
    private final INgnExtCmdService mExtCmdService;
    private final INgnConfigurationService mConfigurationService;

    private ServiceManager serviceManager;

    public ScreenService() {
        super();
        mSipService = Engine.getInstance().getSipService();
        mExtCmdService = Engine.getInstance().getExtCmdService();
        mConfigurationService = Engine.getInstance().getConfigurationService();

        serviceManager = ((ServiceProvider) NgnApplication.getContext()).provideServiceManager();
        // Runs last because the field initializers always build production URLs; refresh()
        // replaces them according to the run mode.
        refresh();
    }

    @Override
    public void refresh() {
        Log.d(TAG, "ScreenService refresh runMode= " + Engine.getRunMode());
        Log.d(TAG, "refresh:appName= " + Engine.getAppName());
        // Web history is cleared so no entry from the previous base address survives.
        mUrlHistory.clear();

        if (Engine.getRunMode() == Engine.eRunningMode.RUN_IN_DEV) {
            mLastWebViewUrl = "https://" + MOBILE_IVES_DEV + "/";
            mGeolocUrl = mLastWebViewUrl;
            mBaseUrl = mLastWebViewUrl;
        } else if (Engine.getRunMode() == Engine.eRunningMode.RUN_IN_PRE_PROD) {
            if (Engine.getAppName().equalsIgnoreCase("canvrs")) {
                mLastWebViewUrl = "https://staging-server.example/";
                mGeolocUrl = mLastWebViewUrl;
                mBaseUrl = mLastWebViewUrl;
            } else {
                // Pre-production, apart from the one named theme, uses the same host on port 443's
                // neighbour 444.
                mLastWebViewUrl = "https://" + MOBILE_IVES + ":444/";
                mGeolocUrl = mLastWebViewUrl;
                mBaseUrl = mLastWebViewUrl;
            }
        } else {
            mLastWebViewUrl = "https://" + MOBILE_IVES + "/";
            mGeolocUrl = mLastWebViewUrl;
            mBaseUrl = mLastWebViewUrl;
        }
        mLastWebViewUrl = mLastWebViewUrl + CONST_FIRST_URL;
        mGeolocUrl = mGeolocUrl + CONST_GEOLOC_URL;

        Log.d(TAG, "refresh: mBaseUrl= " + mBaseUrl);
    }

    @Override
    public boolean start() {
        Log.d(TAG, "starting...");

        return true;
    }

    @Override
    public boolean stop() {
        Log.d(TAG, "stopping...");

        return true;
    }

    /**
     * Method: back()
     * <p/>
     * go back to the previous screen or display the screen matching the current state if no history is found
     *
     * @return
     */
    @Override
    public boolean back() {
        // Screen history is tried first; the state-based screen is shown only when no earlier
        // screen is stored or that show fails.
        Log.d(TAG, "back...");
        boolean res = ShowLastScreens();

        if (!res)
            res = return2screen();

        return res;
    }

    /**
     * Pops the newest entry, which is the screen shown now, and shows the one before it with
     * storeInLastScreens false, so going back does not push it again. The slot is cleared before
     * show() runs, so the entry is gone even if show() returns false. An index of -1 means the
     * history is empty; the slot before 0 is the last one, and an empty slot before the index
     * means it holds only the current screen.
     */
    private boolean ShowLastScreens() {
        final int previousIdx = (mLastScreensIdx + MAX_HISTORY_VIEW - 1) % MAX_HISTORY_VIEW;
        if (mLastScreensIdx < 0 || mLastScreens[previousIdx] == null)
            return false;

        mLastScreens[mLastScreensIdx] = null;
        mLastScreensIdx = previousIdx;
        final cLastScreens save = mLastScreens[mLastScreensIdx];
        return show(save.GetClass(), save.GetId(), false);
    }

    /**
     * Method: return2screen()
     * <p/>
     * Shows the screen matching the current state (call, dialer or login)
     *
     * @return
     */
    @Override
    public boolean return2screen() {
        Log.d(TAG, String.format("return2screen have on register[%s] is registered[%s] exit marker[%s] Hash[%s] login[%s]",
                mSipService.getHaveOnRegister() ? "true" : "false", mSipService.isRegistered() ? "true" : "false",
                appIsExit() ? "true" : "false", mExtCmdService.getExtCmdOutCallHash(), mExtCmdService.getExtCmdLogin()));

        Log.d(TAG, "BEFORE !appIsExit(): " + appIsExit());

        if (!appIsExit()) {
            Log.d(TAG, "AFTER !appIsExit()");

            // An active audio/video session always wins over registration state, and the session
            // id becomes the screen id.
            long avSessionId = NgnAVSession.getCurrentAvId();
            NgnAVSession avSession = NgnAVSession.getSession(avSessionId);
            if (avSession != null) {
                // So there is a call
                mSipService.setCurrentPictureFilename("");
                Log.d(TAG, "return2screen have a call ");
                return show(ScreenServiceModule.classScreenAV, Long.toString(avSessionId));
            } else {
                // isRegistered() is read again after unRegister(), so whether the dialer or the
                // login screen follows depends on the registration state at that moment.
                if (!mExtCmdService.getExtCmdOutCallHash().equals("") && mSipService.isRegistered()) {
                    mSipService.unRegister();
                }
                if (mSipService.isRegistered()) {
                    Log.d(TAG, "SHOW ScreenTabDialer");
                    Log.d(TAG, "return2screen: callEnded= " + callEnded);
                    return show(ScreenServiceModule.classDialer);
                } else {
                    Log.d(TAG, "SHOW CLASS LOGIN");
                    return show(ScreenServiceModule.classLogin);
                }
            }

        } else {
            Log.d(TAG, "return2screen false");

            return false;
        }
    }

    /**
     * Method: getWebViewHome()
     * <p/>
     * Get the URL for the Assistant page
     *
     * @return URL of the Assistant
     */
    @Override
    public String getWebViewHome() {
        return mLastWebViewUrl;
    }

    /**
     * Method: getGeolocUrl()
     * <p/>
     * Get the Geolocation URL
     *
     * @return URL for the Geolocation
     */
    @Override
    public String getGeolocUrl() {
        return mGeolocUrl;
    }

    /**
     * Method: getBaseUrl()
     * <p/>
     * Get the base URL of the application
     *
     * @return the base URL
     */
    @Override
    public String getBaseUrl() {
        return mBaseUrl;
    }

    /**
     * Method: setWebViewLastUrl()
     * <p/>
     * Store the url in the history, unless it is already the last entry
     *
     * @param url the url to be saved in the history
     */
    @Override
    synchronized public void setWebViewLastUrl(String url) {
        // *** Set only the id of the page and not hte parameters
        if (url != null) {
            Uri uri = Uri.parse(url);

            String myUrl = uri.getScheme() + "://" + uri.getAuthority() + uri.getPath();
            if (mUrlHistory.size() == 0 || !mUrlHistory.get(mUrlHistory.size() - 1).equals(myUrl)) {
                Log.d(TAG, "[web history] setWebViewLastUrl [" + myUrl + "] idx[" + mUrlHistory.size() + "]");
                mUrlHistory.add(myUrl);
            } else {
                Log.d(TAG, "[web history] setWebViewLastUrl [" + myUrl + "] aldready in cache.");
            }
        }
    }

    /**
     * Method: clearUrlHistory()
     * <p/>
     * Reset the history of web visited, keeping only the last entry
     */
    @Override
    synchronized public void clearUrlHistory() {
        // Keeps only the newest entry. An empty history stays empty.
        if (mUrlHistory.size() != 0) {
            String cacheURL = mUrlHistory.get(mUrlHistory.size() - 1);

            mUrlHistory.clear();
            mUrlHistory.add(cacheURL);
            Log.d(TAG, "[web history] clearUrlHistory [" + cacheURL + "] idx[" + mUrlHistory.size() + "]");
        }
    }

    /**
     * Method: getWebViewLastUrlCanGoBack()
     * <p/>
     * Get the access info of the webview
     *
     * @return true if the Webview can go back in his history or false if not
     */
    @Override
    synchronized public boolean getWebViewLastUrlCanGoBack() {
        // Needs at least three entries to report true: two entries are not enough.
        Log.d(TAG, "[web history] getWebViewLastUrlCanGoBack [" + (mUrlHistory.size() > 2) + "]");
        return (mUrlHistory.size() > 2);
    }

    /**
     * Method: getWebViewLastUrl()
     * <p/>
     * Get the last url visited by the main webview
     *
     * @param getLast if true get the previous url and remove the last one from the history table
     * @return the last URL
     */
    @Override
    synchronized public String getWebViewLastUrl(boolean getLast) {
        String lastUrl;

        Log.d(TAG, "[web history] getWebViewLastUrl keyback[" + getLast + "] Idx[" + mUrlHistory.size() + "]");
        // getLast with fewer than two entries is only logged; a single entry is returned and kept.
        if (getLast && mUrlHistory.size() < 2) {
            Log.e(TAG, "[web history] getWebViewLastUrl keyback[" + getLast + "] but size of history " + "[" + mUrlHistory.size() + "]");
        }

        // An empty history yields the home page URL built in refresh().
        if (mUrlHistory.size() == 0) {
            Log.d(TAG, "[web history] getWebViewLastUrl keyback[" + getLast + "] Idx[" + mUrlHistory.size() + "] url(default)[" + mLastWebViewUrl + "]");
            return mLastWebViewUrl;
        } else {
            if (getLast && mUrlHistory.size() > 1) {
                // Returns the second-newest URL and drops the newest, so it becomes the new last
                // entry: [A,B,C] returns B and leaves [A,B].
                lastUrl = new String(mUrlHistory.get(mUrlHistory.size() - 2));
                mUrlHistory.remove(mUrlHistory.size() - 1);
            } else {
                lastUrl = new String(mUrlHistory.get(mUrlHistory.size() - 1));
            }

            Log.d(TAG, "[web history] getWebViewLastUrl keyback[" + getLast + "] Idx[" + mUrlHistory.size() + "] url[" + lastUrl + "]");
            return lastUrl;
        }
    }

    @Override
    public boolean sendUrl2service(String url) {
        // Not handled here
        return false;
    }

    /**
     * Method: setWebViewCacheCleaned()
     * <p/>
     * Ignored: the state of the cache is not stored here
     *
     * @param bCacheCleaned cache state (clear =  true)
     */
    @Override
    public void setWebViewCacheCleaned(boolean bCacheCleaned) {
    }

    /**
     * Method: isWebViewCacheCleaned()
     * <p/>
     * Get the state of the webview cache
     *
     * @return cache state (clear = true)
     */
    @Override
    public boolean isWebViewCacheCleaned() {
        return mWebViewCacheCleaned;
    }

    /**
     * Method: setWebViewDisplayHome()
     * <p/>
     * Ignored: the display state of the Webview is not stored here
     *
     * @param bWebViewDisplayHomeWV (display = true, hide = false)
     */
    @Override
    public void setWebViewDisplayHomeWV(boolean bWebViewDisplayHomeWV) {
    }

    /**
     * Method: isWebViewDisplayHomeWV()
     * <p/>
     * Get the display status of the webView
     *
     * @return true if it is displayed or false if not
     */
    @Override
    public boolean isWebViewDisplayHomeWV() {
        return mWebViewDisplayHomeWV;
    }

    /**
     * Method: setWebViewDisplaySplashWV()
     * <p/>
     * Ignored: the display state of the Splash is not stored here
     *
     * @param bSplashWebViewDisplay (display = true), hide = false
     */
    @Override
    public void setWebViewDisplaySplashWV(boolean bSplashWebViewDisplay) {
    }

    /**
     * Method: isWebViewDisplaySplashWV()
     * <p/>
     * Display the splash or not
     *
     * @return true if it is displayed or not
     */
    @Override
    public boolean isWebViewDisplaySplashWV() {
        return mWebViewDisplaySplashWV;
    }

    /***********************************************************************************************
     * Management of ACTIVITY
     **********************************************************************************************/

    /******************************************************************************
     * isTablet
     * Return true if the screen of the device is for tablet
     *******************************************************************************/
    @Override
    public boolean isTablet(Context context) {
        final boolean tabletSize = context.getResources().getBoolean(R.bool.isTablet);

        Log.d(TAG, "onCreate: tabletSize= " + tabletSize);

        return tabletSize;
    }

    /******************************************************************************
     * lockScreen
     * Blocked the application on one side according to the type of machine
     *******************************************************************************/
    @Override
    public boolean lockScreen(Activity activity) {

        // Force screen orientation
        if (mscreenPos == ScreenPos.Unknown) {
            if (!isTablet(activity)) {
                mscreenPos = ScreenPos.Portrait;
            } else {
                if (NgnApplication.isArchos()) {
                    mscreenPos = ScreenPos.Lanscape;
                } else {
                    mscreenPos = ScreenPos.Lanscape;
                }
            }
        }


        switch (mscreenPos) {
            case Portrait:
                Log.d(TAG, "Lock screen on Portrait");
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Lanscape:
                Log.d(TAG, "Lock screen on Landscape");
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            default:
                return false;


        }
        return true;


    }

    @Override
    public boolean unlockScreen(Activity activity) {
        if (mscreenPos == ScreenPos.Unknown) {
            if (!isTablet(activity)) {
                Log.d(TAG, "Unlock screen on portrait");
                mscreenPos = ScreenPos.Portrait;
            } else {
                mscreenPos = ScreenPos.Lanscape;
            }
        }

        // After the block above mscreenPos is Portrait or Lanscape, so the default branch is not
        // reached through this code. Unlocking lets phones follow the sensor while tablets stay in
        // landscape.
        switch (mscreenPos) {
            case Portrait:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            case Lanscape:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            default:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                return false;

        }
        return true;
    }

    /**
     * Method: bringToFront()
     * <p/>
     *
     * @param action
     * @param args   key/value pairs added as extras of the intent
     * @return true if successfully
     */

    @Override
    public boolean bringToFront(int action, String[]... args) {
        Log.d(TAG, "bringToFront");
        try {
            // NEW_TASK is needed because the intent is started from the application context, not
            // an activity; CLEAR_TOP brings back the existing main activity.
            Intent intent = new Intent(NgnApplication.getContext(), ScreenServiceModule.classMain);

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("action", action);
            for (String[] oneArg : args) {
                // Each extra must be a key/value pair; arrays of any other length are skipped
                // without error.
                if (oneArg.length == 2) {
                    intent.putExtra(oneArg[0], oneArg[1]);
                }
            }
            NgnApplication.getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public boolean bringToFront(int action, String sessionId, boolean callFromNotificationScreenUnlocked) {
        try {
            // Unlike the varargs overload, no CLEAR_TOP flag is set here.
            Intent intent = new Intent(NgnApplication.getContext(), ScreenServiceModule.classMain);

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("action", action);
            intent.putExtra("session-id", sessionId);
            intent.putExtra("callFromNotificationScreenUnlocked", callFromNotificationScreenUnlocked);
            NgnApplication.getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public boolean bringToFront(String[]... args) {
        return bringToFront(ScreenServiceModule.ACTION_NONE, args);
    }

    /**
     * Method: show()
     * <p/>
     * Used to start an activity
     *
     * @param id     The id of the activity
     * @param screen name of the activity
     * @return true if the activity has been launched false if not
     */
    @Override
    public boolean show(Class<? extends Activity> screen, String id) {
        return show(screen, id, true);
    }

    @Override
    public boolean show(Class<? extends Activity> screen, String id, final boolean storeInLastScreens, Bundle bundle) {
        Window window = null;
        if (Engine.getInstance() == null) {
            return false;

        }

        ActivityGroup mainActivity = (ActivityGroup) Engine.getInstance().getMainActivity();

        // A null id falls back to the class's canonical name, so LocalActivityManager keeps one
        // instance per screen class. Callers pass their own id to host several, as return2screen
        // does per call session.
        if (id == null) {
            id = screen.getCanonicalName();
        }

        Log.d(TAG, "Show [" + id + "] main Activity[" + mainActivity + "]");

        // Store in the local the last screen activated
        if (ScreenServiceModule.rememberLastTab && (id.equalsIgnoreCase(ScreenServiceModule.classDialer.getCanonicalName()) || id.equalsIgnoreCase(ScreenServiceModule.classContacts.getCanonicalName()) || id.equalsIgnoreCase(ScreenServiceModule.classHistory.getCanonicalName()) || id.equalsIgnoreCase(ScreenServiceModule.classVideoMail.getCanonicalName()) || id.equalsIgnoreCase(ScreenServiceModule.classBooking.getCanonicalName()))) {
            mConfigurationService.putString("IVES_LAST_SCREEN_DISPLAYED.", id, true);
        }


        Intent intent = new Intent(NgnApplication.getContext(), screen);
        // Flags are set only when extras are passed. Plain calls start the intent with no flags.
        if (bundle != null) {
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }

        intent.putExtra("id", id);

        {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    Object o = extras.get(key);
                    Log.d(TAG, String.format("%s %s (%s)", key, o.toString(), o.getClass().getName()));
                }
            }
        }

        // Returns null when the activity could not be started; that case is reported as false.
        window = mainActivity.getLocalActivityManager().startActivity(id, intent);

        if (window != null) {
            View view = window.getDecorView();

            // The previous screen's view is removed before the new decor view is added, so the
            // main layout holds exactly one screen at a time, filling its parent.
            LinearLayout mainLayout = (LinearLayout) mainActivity.findViewById(ScreenServiceModule.mainLayoutID);

            mainLayout.removeAllViews();
            mainLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            Log.d(TAG, "show mainWindow  [" + window + "] ");


            // Ring of MAX_HISTORY_VIEW (4) slots. The index wraps to 0 after 3, so a fifth screen
            // overwrites the first: pushes land in slots 0,1,2,3,0. Existing holders are reused
            // rather than reallocated. Only reached when a window was obtained, so a failed show
            // never enters the history.
            if (storeInLastScreens) {
                mLastScreensIdx++;
                if (mLastScreensIdx == MAX_HISTORY_VIEW)
                    mLastScreensIdx = 0;

                cLastScreens save = mLastScreens[mLastScreensIdx];
                if (save == null) {
                    mLastScreens[mLastScreensIdx] = new cLastScreens(screen, id);
                } else {
                    save.setLastScreens(screen, id);
                }
            }
            return true;


        } else {
            Log.d(TAG, "show  [" + id + "] failed , null windows  !");
            return false;
        }

    }

    public boolean show(Class<? extends Activity> screen, String id, final boolean storeInLastScreens) {
        return show(screen, id, storeInLastScreens, null);
    }


    @Override
    public boolean show(Class<? extends Activity> screen) {
        return show(screen, null);
    }


    @Override
    public void runOnUiThread(Runnable task) {
        // With no main activity the task is dropped, only logged.
        if (Engine.getInstance().getMainActivity() != null) {
            Engine.getInstance().getMainActivity().runOnUiThread(task);
        } else {
            Log.e(this.getClass().getCanonicalName(), "No Main activity");
        }

    }

    @Override
    public boolean destroy(String id) {
        LocalActivityManager am;
        Log.d(TAG, "destroy " + id);

        am = ((ActivityGroup) Engine.getInstance().getMainActivity()).getLocalActivityManager();
        if (am != null) {
            // The second argument finishes the screen, not just removes its window.
            am.destroyActivity(id, true);

            return true;
        } else
            return false;
    }

    @Override
    synchronized public IBaseScreen getCurrentScreen() {

        // Returns null while the app is exiting or not fully set up. The cast assumes every hosted
        // screen implements IBaseScreen.
        if (appIsExit()) {
            return null;
        }
        ActivityGroup mainActivity = (ActivityGroup) Engine.getInstance().getMainActivity();
        LocalActivityManager am = mainActivity.getLocalActivityManager();

        return (IBaseScreen) am.getCurrentActivity();
    }

    @Override
    public IBaseScreen getScreen(String id) {
        ActivityGroup mainActivity = (ActivityGroup) Engine.getInstance().getMainActivity();
        LocalActivityManager am = mainActivity.getLocalActivityManager();
        return (IBaseScreen) am.getActivity(id);
    }

    @Override
    public void setScreenPrefReference(BaseScreen config) {
        Log.v(TAG, "Setting preference screen reference.");

        mScreenPreferences = config;
        mIsScreenPreferencesActive = true;
    }

    @Override
    public void removeScreenPrefReference() {
        Log.v(TAG, "Removing preference screen reference.");

        mScreenPreferences = null;
        mIsScreenPreferencesActive = false;
    }

    @Override
    public void DestroyConfig() {
        Log.v(TAG, "Incoming call : is preferences screen active : " + mIsScreenPreferencesActive);
        // Only acts while a preferences screen has registered itself through
        // setScreenPrefReference().
        if (mIsScreenPreferencesActive) {
            Log.v(TAG, "Asking to destroy prefs needed.");
            mScreenPreferences.destroyPrefs();
        }
    }

    @Override
    public boolean appIsExit() {

        // Treated as exiting whenever the engine, the main activity or the service manager is
        // missing.
        if ((Engine.getInstance()) == null || (Engine.getInstance().getMainActivity() == null) || (serviceManager == null)) {
            return true;
        } else {
            boolean exit = serviceManager.appIsExit();
            Log.d(TAG, "appIsExit:: " + exit);
            return exit;
        }

    }

    @Override
    synchronized public void msgBoxExit(Context context) {

        // No exit dialog is shown while the app is already exiting.
        boolean isExit = appIsExit();

        Log.d(TAG, "msgBoxExit:" + isExit);
        if (isExit)
            return;

        showAlertDialogExit(context);
    }

    @Override
    public void setWebViewDisplayErrorWV(boolean bWebViewDisplayErrorWV) {
        mWebViewDisplayErrorWV = bWebViewDisplayErrorWV;
    }

    @Override
    public boolean isWebViewDisplayErrorWV() {
        return mWebViewDisplayErrorWV;
    }

    /**
     * Stores the callee and media type for later handling and always returns false.
     */
    @Override
    public boolean callRequest(String callId, NgnMediaType eventType) {
        // Set the ID of the contact which is called
        mExtCmdService.setExtCmdCallRequest(callId);
        mExtCmdService.setExtCmdCallMediaType(eventType);

        return false;
    }

    @Override
    public void setWebViewLoader(WebView webView) {
        mHomeWebview = webView;
    }

    @Override
    public void hideKeyboard(Context context, View currentView) {
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
    }

    @Override
    public void setCallEnded(boolean ended) {
        this.callEnded = ended;
    }

    @Override
    public boolean isCallEnded() {
        return this.callEnded;
    }

    public void showAlertDialogExit(Context context) {
        Log.d(TAG, "showAlertDialogExit");

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, ScreenServiceModule.exitAlertDialogThemeID);
        dialogBuilder.setMessage(ScreenServiceModule.exitAlertDialogText);
        dialogBuilder.setPositiveButton(ScreenServiceModule.exitAlertDialogYes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (serviceManager != null) {
                    serviceManager.exitMain();
                }
            }
        });
        dialogBuilder.setNegativeButton(ScreenServiceModule.exitAlertDialogNo, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // exitAlertDialog is assigned before show(), so it is set by the time this button
                // can be pressed. Each call builds a new dialog and replaces the field.
                if (exitAlertDialog.isShowing() == true) {
                    exitAlertDialog.cancel();
                }
            }
        });

        exitAlertDialog = dialogBuilder.create();
        exitAlertDialog.show();
    }


}
