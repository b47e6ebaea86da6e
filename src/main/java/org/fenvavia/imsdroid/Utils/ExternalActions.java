package org.fenvavia.imsdroid.Utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import fr.drasatra.engine.Engine;
import fr.drasatra.screen.IBaseScreen;
import fr.drasatra.screen.IScreenService;
import fr.drasatra.screen.ScreenServiceModule;

import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.services.INgnExtCmdService;

/**
 * Runs an external command given as a djanah:// link, e.g.
 * djanah://connect?hash=H&num=N&outUrl=U&errorUrl=E. The query parameters hash, num, conf,
 * mediaType (an NgnMediaType name), login, pwd, outUrl, errorUrl and screen are stored in the
 * external-command service, then the login screen is shown: it provisions with the hash or the
 * login and places the call, and reports the result through the out or error URL.
 */
public class ExternalActions {
    private static final String TAG = ExternalActions.class.getCanonicalName();
    private static final String SCHEME = "djanah";

    public ExternalActions(Context p_context) {
    }

    /**
     * Returns false when the intent holds no djanah:// link or no command parameter.
     */
    public boolean AnalyseIntent(Intent p_intent) {
        Uri uri = p_intent != null ? p_intent.getData() : null;
        if (uri == null || !SCHEME.equalsIgnoreCase(uri.getScheme()) || uri.getQuery() == null) {
            Log.d(TAG, "AnalyseIntent: no external command in " + uri);
            return false;
        }
        Log.d(TAG, "AnalyseIntent: " + uri.getHost());

        final INgnExtCmdService extCmdService = Engine.getInstance().getExtCmdService();
        extCmdService.resetExtCmdFields(true);

        extCmdService.setExtCmdOutCallHash(getParameter(uri, "hash"));
        extCmdService.setExtCmdOutCallNum(getParameter(uri, "num"));
        extCmdService.setExtCmdOutCallConf(getParameter(uri, "conf"));
        extCmdService.setExtCmdLogin(getParameter(uri, "login"));
        extCmdService.setExtCmdPwd(getParameter(uri, "pwd"));
        extCmdService.setExtCmdOutUrl(getParameter(uri, "outUrl"));
        extCmdService.setExtCmdErrorUrl(getParameter(uri, "errorUrl"));
        extCmdService.setExtCmdScreen(getParameter(uri, "screen"));
        String mediaType = getParameter(uri, "mediaType");
        if (mediaType.length() > 0) {
            try {
                extCmdService.setExtCmdCallMediaType(NgnMediaType.valueOf(mediaType));
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "AnalyseIntent: unknown media type " + mediaType);
            }
        }

        if (extCmdService.getExtCmdOutCallHash().length() == 0 && extCmdService.getExtCmdLogin().length() == 0) {
            Log.d(TAG, "AnalyseIntent: neither hash nor login given");
            return false;
        }
        final IScreenService screenService = Engine.getInstance().getScreenService();
        final IBaseScreen current = screenService.getCurrentScreen();
        if (current == null || !current.getClass().equals(ScreenServiceModule.classLogin)) {
            screenService.show(ScreenServiceModule.classLogin);
        }
        return true;
    }

    private static String getParameter(Uri uri, String name) {
        String value = uri.getQueryParameter(name);
        return value != null ? value : "";
    }
}
