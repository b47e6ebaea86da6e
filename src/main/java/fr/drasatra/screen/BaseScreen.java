package fr.drasatra.screen;

import android.app.Activity;

import fr.drasatra.engine.Engine;

/**
 * Base of the screens built on a plain Activity; AppCompatBaseScreen is its AppCompat twin.
 */
public abstract class BaseScreen extends Activity implements IBaseScreen {

    public enum SCREEN_TYPE {
        AV_T,
        DIALER_T,
        HTTPPOST_T,
        LOGIN_T,
        LOST_PASSWORD_T,
        PICTURE_T,
        SETTINGS_T,
        TAB_BOOKING_T,
        TAB_CONTACTS_T,
        TAB_CONTACTS_T_FRAGMENT,
        TAB_SEARCH_CONTACTS_T_FRAGMENT,
        TAB_HISTORY_T,
        TAB_MESSAGING,
        WEBVIEW_T
    }

    protected final IScreenService mScreenService;
    protected String mId;
    protected SCREEN_TYPE mType;

    protected BaseScreen(final SCREEN_TYPE type, final String id) {
        mType = type;
        mId = id;
        mScreenService = Engine.getInstance().getScreenService();
    }

    public Engine getEngine() {
        return Engine.getInstance();
    }

    @Override
    public SCREEN_TYPE getType() {
        return mType;
    }

    @Override
    public boolean back() {
        return mScreenService.back();
    }

    @Override
    public boolean hasMenu() {
        return false;
    }

    public boolean hasBack() {
        return false;
    }

    /**
     * Closes the screen, e.g. a settings screen when a call comes in.
     */
    public void destroyPrefs() {
        finish();
    }
}
