package org.fenvavia.imsdroid.Utils;

import android.content.Context;
import android.util.Log;

import fr.drasatra.engine.Engine;

import org.fenvavia.ngn.services.INgnConfigurationService;

/**
 * Obtains a fresh hashTemp: the hashTemp comes with the provisioning answer, so provisioning is
 * run again in the background with the stored credentials. Throws when no credentials are stored.
 */
public class HashTempRenewal {
    private static final String TAG = HashTempRenewal.class.getCanonicalName();

    public HashTempRenewal(Context p_ctx) throws Exception {
        INgnConfigurationService configurationService = Engine.getInstance().getConfigurationService();
        String login = configurationService.getString("PROVISIONING_LOGIN.", "");
        String password = configurationService.getString("PROVISIONING_PWD.", "");
        if (login.length() == 0) {
            throw new IllegalStateException("no stored login to renew the hashTemp");
        }
        Log.d(TAG, "renewing hashTemp for " + login);
        new Provisioning(p_ctx, login, password);
    }
}
