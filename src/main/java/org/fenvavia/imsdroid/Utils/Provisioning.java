package org.fenvavia.imsdroid.Utils;

import android.content.Context;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.ByteArrayInputStream;

import org.fenvavia.ngn.events.NgnRegistrationEventTypes;

/**
 * Asynchronous provisioning: the constructor builds the request like ProvisioningSync and adds it
 * to the application's Volley queue (which ScreenLogin cancels when it is destroyed). The answer
 * is applied as ProvisioningSync does; the outcome arrives as the registration broadcasts:
 * REGISTRATION_OK after the SIP registration, REGISTRATION_NOK when the server cannot be reached,
 * REGISTRATION_IDENT_NOK when it refuses the account or answers no valid document.
 */
public class Provisioning extends ProvisioningSync {
    private static final String TAG = Provisioning.class.getCanonicalName();

    /**
     * Hash mode: the request carries the external command's hash (and num, conf, mediaType).
     */
    public Provisioning(Context p_ctx) throws Exception {
        super(p_ctx);
        send(p_ctx);
    }

    /**
     * Login mode.
     */
    public Provisioning(Context p_ctx, String p_login, String p_password) throws Exception {
        super(p_ctx, p_login, p_password);
        send(p_ctx);
    }

    private void send(Context p_ctx) {
        Request<Boolean> request = new Request<Boolean>(Request.Method.GET, mStringUrl, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.w(TAG, "Provisioning request failed: " + error);
                sendRegistrationEvent(error.networkResponse == null ? NgnRegistrationEventTypes.REGISTRATION_NOK
                        : NgnRegistrationEventTypes.REGISTRATION_IDENT_NOK);
            }
        }) {
            /**
             * On Volley's network thread: configuration update and registration, or the failure
             * broadcast.
             */
            @Override
            protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
                try {
                    return Response.success(applyAnswer(new ByteArrayInputStream(response.data)), null);
                } catch (Exception e) {
                    return Response.error(new VolleyError(e));
                }
            }

            @Override
            protected void deliverResponse(Boolean applied) {
                Log.d(TAG, "Provisioning applied: " + applied);
            }
        };
        // The answer holds the account's password: never kept in Volley's disk cache.
        request.setShouldCache(false);
        VolleySingleton.getInstance(p_ctx).getRequestQueue().add(request);
    }
}
