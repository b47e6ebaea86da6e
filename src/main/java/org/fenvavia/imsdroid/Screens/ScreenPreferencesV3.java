package org.fenvavia.imsdroid.Screens;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import fr.drasatra.canvrs.R;
import fr.drasatra.screen.BaseScreen;
import fr.drasatra.screen.ScreenServiceModule;

import gov.nist.javax.sip.SipStackImpl;

import java.io.InputStream;
import java.util.Properties;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnSipService;

/**
 * Settings tab. Shown by the screen service, it opens the settings activity
 * (ScreenPreferencesFragmentV3) with the account information and acts on its result: after a
 * disconnection the login screen is shown, otherwise the screen matching the current state. It
 * is then destroyed, so the next visit opens the settings again.
 */
public class ScreenPreferencesV3 extends BaseScreen {
    private static final String TAG = ScreenPreferencesV3.class.getCanonicalName();
    private static final int REQUEST_PREFERENCES = 2001;
    /**
     * Result of the settings activity after a disconnection.
     */
    static final int RESULT_DISCONNECTED = 1;

    /**
     * Set by the settings when the user disconnects.
     */
    public static boolean mHasDisconnectBeenPressed = false;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public ScreenPreferencesV3() {
        super(SCREEN_TYPE.SETTINGS_T, TAG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScreenService.lockScreen(this);
        // An incoming call closes the settings through DestroyConfig().
        mScreenService.setScreenPrefReference(this);
        mHasDisconnectBeenPressed = false;

        final INgnConfigurationService configurationService = getEngine().getConfigurationService();
        final INgnSipService sipService = getEngine().getSipService();
        Intent intent = new Intent(this, ScreenPreferencesFragmentV3.class);
        intent.putExtra("preference_account_sip_number", configurationService.getString("IDENTITY_IMPI.", ""));
        intent.putExtra("preference_account_register",
                getString(sipService.isRegistered() ? R.string.sip_register : R.string.communication_service_unavailable));
        intent.putExtra("preference_account_about", getString(R.string.app_name) + " " + NgnApplication.getVersionName());
        intent.putExtra("preference_account_stack_version",
                getString(R.string.settings_stack_version, sipStackVersion()));
        intent.putExtra("preference_webview_home", mScreenService.getWebViewHome());
        startActivityForResult(intent, REQUEST_PREFERENCES);
    }

    /**
     * Version of the SIP stack (JAIN-SIP), from its Maven properties.
     */
    private static String sipStackVersion() {
        Properties properties = new Properties();
        try (InputStream in = SipStackImpl.class.getResourceAsStream("/META-INF/maven/javax.sip/jain-sip-ri/pom.properties")) {
            properties.load(in);
        } catch (Exception e) {
            Log.e(TAG, "sipStackVersion: " + e.getMessage());
        }
        return properties.getProperty("version", "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PREFERENCES) {
            return;
        }
        Log.d(TAG, "settings closed with result " + resultCode);
        switch (resultCode) {
            case RESULT_DISCONNECTED:
                mScreenService.show(ScreenServiceModule.classLogin);
                break;
            default:
                mScreenService.return2screen();
                break;
        }
        // Destroyed after the result is handled, outside the current activity callback.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mScreenService.destroy(getId());
            }
        });
    }

    public String getId() {
        return mId;
    }

    /**
     * Closes the settings activity too.
     */
    @Override
    public void destroyPrefs() {
        finishActivity(REQUEST_PREFERENCES);
        super.destroyPrefs();
    }

    @Override
    protected void onDestroy() {
        mScreenService.removeScreenPrefReference();
        super.onDestroy();
    }
}
