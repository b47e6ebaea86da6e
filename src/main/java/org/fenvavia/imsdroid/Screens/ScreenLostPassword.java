/*
 * Pre-fills the login from the provisioning setting. The send button trims it and passes it to
 * sendLogin, which builds the portal URL and starts a TaskHttpConnection on the thread pool with
 * this screen as delegate. The outcome comes back through the IAsyncResponseJSON callbacks; only
 * success and the two error forms change the result text. mTask holds the last started request so
 * onDestroy can cancel it.
 */
package org.fenvavia.imsdroid.Screens;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import fr.drasatra.canvrs.R;
import fr.drasatra.screen.BaseScreen;

import java.net.URI;
import java.net.URLEncoder;

import org.fenvavia.imsdroid.Utils.IAsyncResponseJSON;
import org.fenvavia.imsdroid.Utils.RequestIdentifier;
import org.fenvavia.imsdroid.Utils.TaskHttpConnection;
import org.json.JSONArray;

/**
 * Password recovery, shown by the screen service from the login form's "lost password" link:
 * the login is sent to the portal (page ajax/lost_password.php), which mails the instructions to
 * the account's e-mail address. Back returns to the login screen.
 */
public class ScreenLostPassword extends AppCompatBaseScreen implements IAsyncResponseJSON {
    private static final String TAG = ScreenLostPassword.class.getCanonicalName();

    private EditText mLogin;
    private TextView mResult;
    private TaskHttpConnection mTask;

    public ScreenLostPassword() {
        super(BaseScreen.SCREEN_TYPE.LOST_PASSWORD_T, TAG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.screen_lost_password);
        mLogin = (EditText) findViewById(R.id.screen_lost_password_login);
        mResult = (TextView) findViewById(R.id.screen_lost_password_result);
        mLogin.setText(getEngine().getConfigurationService().getString("PROVISIONING_LOGIN.", ""));
        findViewById(R.id.screen_lost_password_send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendLogin(mLogin.getText().toString().trim());
            }
        });
    }

    private void sendLogin(String login) {
        // The previous outcome is cleared on each press, so an old message does not stay beside a
        // new attempt.
        mResult.setText("");
        // A login of only spaces is empty after the trim, gets a field error and sends nothing.
        if (login.length() == 0) {
            mLogin.setError(getString(R.string.login_username_missing));
            return;
        }
        try {
            URI url = new URI(mScreenService.getWebViewHome() + "&page=ajax/lost_password.php"
                    + URLEncoder.encode("?login=" + URLEncoder.encode(login, "UTF-8"), "UTF-8"));
            mTask = new TaskHttpConnection(this, url, new RequestIdentifier(RequestIdentifier.RequestType.LOST_PASSWORD));
            mTask.delegate = this;
            mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            Log.e(TAG, "sendLogin failed: " + e.getMessage());
            mResult.setText(R.string.lost_password_error);
        }
    }

    @Override
    protected void onDestroy() {
        if (mTask != null) {
            // cancel(true) interrupts the running request, and AsyncTask then calls onCancelled
            // instead of onPostExecute.
            mTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void processFinishSuccess(RequestIdentifier p_requestIdentifier) {
        mResult.setText(R.string.lost_password_sent);
    }

    @Override
    public void processFinishError(RequestIdentifier p_requestIdentifier) {
        mResult.setText(R.string.lost_password_error);
    }

    @Override
    public void processFinishErrorHashTemp(RequestIdentifier p_requestIdentifier) {
        // A temporary-hash error is shown like any other error.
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
