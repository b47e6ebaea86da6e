/*
 * Declares what the screen service does for the screens and activities: stepping back, showing or
 * destroying a screen by class and id, bringing the application forward, and locking or unlocking
 * the screen. It also stores web view state such as the last URL and the display flags.
 * Engine.getScreenService creates the ScreenService behind it on the first call and returns that
 * same object afterwards.
 */
package fr.drasatra.screen;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import org.fenvavia.ngn.media.NgnMediaType;

/**
 * Navigation between the application's screens, hosted in the main activity, and the web
 * application's addresses.
 */
public interface IScreenService {
    void refresh();
    /**
     * BaseScreen.back returns this result, and Main's back key passes it on to Android, where true
     * means the key was handled.
     */
    boolean back();
    /**
     * Main calls it when a started intent carries no external command, to show the screen for the
     * current state.
     */
    boolean return2screen();
    String getWebViewHome();
    String getGeolocUrl();
    String getBaseUrl();
    void setWebViewLastUrl(String url);
    void clearUrlHistory();
    boolean getWebViewLastUrlCanGoBack();
    String getWebViewLastUrl(boolean getLast);
    boolean sendUrl2service(String url);
    void setWebViewCacheCleaned(boolean bCacheCleaned);
    boolean isWebViewCacheCleaned();
    void setWebViewDisplayHomeWV(boolean bWebViewDisplayHomeWV);
    boolean isWebViewDisplayHomeWV();
    void setWebViewDisplaySplashWV(boolean bSplashWebViewDisplay);
    boolean isWebViewDisplaySplashWV();
    boolean isTablet(Context context);
    boolean lockScreen(Activity activity);
    boolean unlockScreen(Activity activity);
    boolean bringToFront(int action, String[]... args);
    boolean bringToFront(int action, String sessionId, boolean callFromNotificationScreenUnlocked);
    boolean bringToFront(String[]... args);
    boolean show(Class<? extends Activity> screen, String id);
    boolean show(Class<? extends Activity> screen, String id, boolean storeInLastScreens, Bundle bundle);
    boolean show(Class<? extends Activity> screen);
    void runOnUiThread(Runnable task);
    boolean destroy(String id);
    /**
     * Main treats a null result as no hosted screen and lets the activity handle the back key
     * itself.
     */
    IBaseScreen getCurrentScreen();
    IBaseScreen getScreen(String id);
    void setScreenPrefReference(BaseScreen config);
    void removeScreenPrefReference();
    void DestroyConfig();
    boolean appIsExit();
    void msgBoxExit(Context context);
    void setWebViewDisplayErrorWV(boolean bWebViewDisplayErrorWV);
    boolean isWebViewDisplayErrorWV();
    boolean callRequest(String callId, NgnMediaType eventType);
    void setWebViewLoader(WebView webView);
    void hideKeyboard(Context context, View currentView);
    void setCallEnded(boolean ended);
    boolean isCallEnded();
}
