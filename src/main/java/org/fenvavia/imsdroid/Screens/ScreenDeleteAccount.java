package org.fenvavia.imsdroid.Screens;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Account deletion, started from the settings' "delete account" entry
 * (ScreenPreferencesFragmentV3:681-686).
 */
public class ScreenDeleteAccount extends AppCompatActivity {
    private static final String TAG = ScreenDeleteAccount.class.getCanonicalName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // TODO(skeleton): ask for confirmation, then call the REST backend's delete-account
        // request with PROVISIONING_LOGIN. / IVES_HASHTEMP. (no Retrofit interface for it exists
        // yet); on success log out like the settings' disconnect (SettingsFragment.clearConf(),
        // Engine.stopServices(), unRegister, result 1 path of ScreenPreferencesV3) and show the
        // login screen; on error show a message.
    }
}
