package org.fenvavia.imsdroid.Utils;

import android.os.AsyncTask;
import android.util.Log;

/**
 * Runs a provisioning request (ProvisioningSync.get(): HTTP request, configuration update and
 * SIP registration) off the UI thread. The result is reported by the registration broadcasts.
 */
public class ProvisioningDigest extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = ProvisioningDigest.class.getCanonicalName();

    private final ProvisioningSync mProvisioning;

    public ProvisioningDigest(ProvisioningSync p_provisioning) {
        mProvisioning = p_provisioning;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return mProvisioning.get();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        Log.d(TAG, "provisioning finished: " + result);
    }
}
