/*
 * Confirmation screen that asks the portal to delete the account over HTTP. Confirming disables
 * the button and starts one TaskHttpConnection on the thread pool, with this activity as its
 * delegate. Success ends the screen with RESULT_OK. Any error shows a toast and re-enables the
 * button so the user can retry. An expired hashTemp first triggers a renewal and then takes the
 * same error path. Destroying the screen cancels a pending request.
 */
package org.fenvavia.imsdroid.Screens;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import fr.drasatra.canvrs.R;
import fr.drasatra.engine.Engine;

import java.net.URI;
import java.net.URLEncoder;

import org.fenvavia.imsdroid.Utils.HashTempRenewal;
import org.fenvavia.imsdroid.Utils.IAsyncResponseJSON;
import org.fenvavia.imsdroid.Utils.RequestIdentifier;
import org.fenvavia.imsdroid.Utils.TaskHttpConnection;
import org.json.JSONArray;

/**
 * Account deletion, started from the settings' "delete account" entry: once confirmed, the
 * portal deletes the account (page ajax/update_user_infos.php with deleteAccount) and the screen
 * ends with RESULT_OK, on which the settings sign out as "disconnect" does.
 */
public class ScreenDeleteAccount extends AppCompatActivity implements IAsyncResponseJSON {
    private static final String TAG = ScreenDeleteAccount.class.getCanonicalName();

    private TaskHttpConnection mTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.screen_delete_account);
        findViewById(R.id.screen_delete_account_confirm_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button blocks a second request while one is pending;
                // processFinishError is what turns it back on.
                v.setEnabled(false);
                deleteAccount();
            }
        });
        findViewById(R.id.screen_delete_account_cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void deleteAccount() {
        Engine engine = Engine.getInstance();
        try {
            // Everything after the page parameter, including the "?" and "&", is URL-encoded as
            // one piece. The hashTemp comes from the configuration and is empty when unset.
            URI url = new URI(engine.getScreenService().getWebViewHome() + "&page=ajax/update_user_infos.php"
                    + URLEncoder.encode("?hashTemp=" + engine.getConfigurationService().getString("IVES_HASHTEMP.", "")
                    + "&deleteAccount", "UTF-8"));
            mTask = new TaskHttpConnection(this, url, new RequestIdentifier(RequestIdentifier.RequestType.DELETE_ACCOUNT));
            // The delegate is set before execution so that every callback reaches this activity.
            mTask.delegate = this;
            mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            Log.e(TAG, "deleteAccount failed: " + e.getMessage());
            // Failures to build the URI or start the task go through the normal error path, so the
            // button is re-enabled here too.
            processFinishError(null);
        }
    }

    @Override
    protected void onDestroy() {
        if (mTask != null) {
            // Cancelling with interruption stops a pending request that would otherwise outlive
            // the screen.
            mTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void processFinishSuccess(RequestIdentifier p_requestIdentifier) {
        Log.d(TAG, "account deleted");
        // Only this path sets RESULT_OK; cancelling finishes with the activity's default result.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void processFinishError(RequestIdentifier p_requestIdentifier) {
        Toast.makeText(this, R.string.delete_account_error, Toast.LENGTH_LONG).show();
        findViewById(R.id.screen_delete_account_confirm_btn).setEnabled(true);
    }

    /**
     * The hashTemp expired: a new one is requested and the user may confirm again.
     */
    @Override
    public void processFinishErrorHashTemp(RequestIdentifier p_requestIdentifier) {
        try {
            // The renewal is not awaited, and a failure to start it is only logged; either way the
            // error path below re-enables the button.
            new HashTempRenewal(getApplicationContext());
        } catch (Exception e) {
            Log.e(TAG, "renewHashTemp failed: " + e.getMessage());
        }
        processFinishError(p_requestIdentifier);
    }

    @Override
    public void processFinishSuccessHashTemp(RequestIdentifier p_requestIdentifier) {
    }

    @Override
    public void processJSONError(String p_error) {
        Log.d(TAG, "processJSONError: " + p_error);
    }

    @Override
    public void processFinishJSON(JSONArray output) {
    }

    @Override
    public void processFinishJSON(JSONArray output, RequestIdentifier p_requestIdentifier) {
    }
}
