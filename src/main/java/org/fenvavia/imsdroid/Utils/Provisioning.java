package org.fenvavia.imsdroid.Utils;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Asynchronous provisioning: the constructor builds the request like ProvisioningSync and starts
 * it in the background. The outcome arrives as the usual registration broadcasts
 * (REGISTRATION_OK after the SIP registration, REGISTRATION_NOK / REGISTRATION_IDENT_NOK on
 * failure).
 */
public class Provisioning extends ProvisioningSync {

    /**
     * Hash mode: the request carries the external command's hash (and num, conf, mediaType).
     */
    public Provisioning(Context p_ctx) throws Exception {
        super(p_ctx);
        start();
    }

    /**
     * Login mode.
     */
    public Provisioning(Context p_ctx, String p_login, String p_password) throws Exception {
        super(p_ctx, p_login, p_password);
        start();
    }

    private void start() {
        new ProvisioningDigest(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
