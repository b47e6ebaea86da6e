/*
 * Runs a two-step exchange with the contacts page. onStartCommand asks for the version.
 * processFinishJSON compares it with the stored one and, only when they differ, asks for the list,
 * again with this service as delegate. mServerVersion carries the version from the first answer to
 * the second, where it is saved after the rows are replaced. The service stops itself after a
 * matching version, after the list is stored, or when a request reports an error. request is
 * static so other code can reuse it with its own delegate.
 */
package org.fenvavia.imsdroid.Services.Impl;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import fr.drasatra.djanah.DjanahContactProvider;
import fr.drasatra.engine.Engine;

import java.net.URI;
import java.net.URLEncoder;
import java.util.Locale;

import org.fenvavia.imsdroid.Utils.IAsyncResponseJSON;
import org.fenvavia.imsdroid.Utils.RequestIdentifier;
import org.fenvavia.imsdroid.Utils.TaskHttpConnection;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Contact-list synchronisation, started after login (ScreenLogin.startServices) and stopped at exit
 * (djanah.stopUserServices). The portal page ajax/contacts.php gives the list's version
 * ([{"version":"3"}]); when it differs from "IVES_DJANAH_CONTACTS_VERSION." the list is fetched
 * (one object per contact, keyed by the DJANAH_CONTACT_ column names in lower case without the
 * prefix) and replaces the rows of DjanahContactProvider.
 */
public class DjanahContactsService extends Service implements IAsyncResponseJSON {
    private static final String TAG = DjanahContactsService.class.getCanonicalName();
    /**
     * Each entry gives both names: "MAIN_PHONE" is read from JSON key "main_phone" and written to
     * column DJANAH_CONTACT_MAIN_PHONE.
     */
    private static final String[] COLUMNS = {"NAME", "MAIN_PHONE", "MOBILE_PHONE", "SIP", "EMAIL", "STATUS", "ADDRESS", "NOTES"};

    /**
     * Set by the version answer and read when the list answer arrives.
     */
    private String mServerVersion;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        request(this, RequestIdentifier.RequestType.GET_CONTACT_LIST_VERSION, "&getVersion", this);
        return START_NOT_STICKY;
    }

    /**
     * Sends "?hashTemp=...&query" to the contacts page; a null delegate ignores the answer.
     */
    public static void request(Context context, RequestIdentifier.RequestType type, String query, IAsyncResponseJSON delegate) {
        INgnConfigurationService config = Engine.getInstance().getConfigurationService();
        try {
            // The query is appended after the temporary hash, e.g. "&getList" for the list
            // request.
            URI uri = new URI(Engine.getInstance().getScreenService().getWebViewHome() + "&page=ajax/contacts.php"
                    + URLEncoder.encode("?hashTemp=" + config.getString("IVES_HASHTEMP.", "") + query, "UTF-8"));
            TaskHttpConnection task = new TaskHttpConnection(context, uri, new RequestIdentifier(type));
            task.delegate = delegate;
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            Log.e(TAG, "request " + type + " failed: " + e.getMessage());
        }
    }

    @Override
    public void processFinishJSON(JSONArray output, RequestIdentifier p_requestIdentifier) {
        INgnConfigurationService config = Engine.getInstance().getConfigurationService();
        try {
            if (p_requestIdentifier.getRequestType() == RequestIdentifier.RequestType.GET_CONTACT_LIST_VERSION) {
                mServerVersion = output.getJSONObject(0).getString("version");
                Log.d(TAG, "contact list version " + mServerVersion);
                // An unset stored version defaults to "0", so the first run fetches the list
                // whenever the server's version differs from it. Returning skips stopSelf, so the
                // service keeps running until the list answer.
                if (!mServerVersion.equals(config.getString("IVES_DJANAH_CONTACTS_VERSION.", "0"))) {
                    request(this, RequestIdentifier.RequestType.GET_CONTACT_LIST, "&getList", this);
                    return;
                }
            } else if (p_requestIdentifier.getRequestType() == RequestIdentifier.RequestType.GET_CONTACT_LIST) {
                // All rows are deleted before inserting, so contacts the server dropped disappear.
                getContentResolver().delete(DjanahContactProvider.CONTENT_URI, null, null);
                for (int i = 0; i < output.length(); i++) {
                    JSONObject contact = output.getJSONObject(i);
                    ContentValues values = new ContentValues();
                    for (String column : COLUMNS) {
                        // Locale.ROOT keeps the lower-casing independent of the device language; a
                        // missing key stores an empty string.
                        values.put("DJANAH_CONTACT_" + column, contact.optString(column.toLowerCase(Locale.ROOT), ""));
                    }
                    getContentResolver().insert(DjanahContactProvider.CONTENT_URI, values);
                }
                // Saved only after every insert succeeds. An exception earlier skips it, so the
                // next start fetches the list again.
                config.putString("IVES_DJANAH_CONTACTS_VERSION.", mServerVersion, true);
                Log.d(TAG, output.length() + " contacts stored");
            }
        } catch (Exception e) {
            Log.e(TAG, "processFinishJSON: " + e.getMessage());
        }
        stopSelf();
    }

    @Override
    public void processFinishError(RequestIdentifier p_requestIdentifier) {
        Log.e(TAG, "processFinishError " + p_requestIdentifier.getRequestType());
        stopSelf();
    }

    @Override
    public void processFinishErrorHashTemp(RequestIdentifier p_requestIdentifier) {
        processFinishError(p_requestIdentifier);
    }

    @Override
    public void processFinishSuccess(RequestIdentifier p_requestIdentifier) {
    }

    @Override
    public void processFinishSuccessHashTemp(RequestIdentifier p_requestIdentifier) {
    }

    @Override
    public void processJSONError(String p_error) {
        Log.e(TAG, "processJSONError " + p_error);
    }

    @Override
    public void processFinishJSON(JSONArray output) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
