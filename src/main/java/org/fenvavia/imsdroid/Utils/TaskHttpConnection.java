/*
 * Performs one HTTP exchange in the background, then turns the status code and body into delegate
 * callbacks. doInBackground waits for the engine's network service, sends the request and fills a
 * Result with the code and the trimmed body. onPostExecute then chooses the callbacks from that
 * Result. postBody and delegate are public fields to set before execute: doInBackground reads
 * postBody and onPostExecute reads delegate. With no delegate, the result is only logged.
 */
package org.fenvavia.imsdroid.Utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.services.INgnNetworkService;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GET request to a portal page (a POST of postBody, form-encoded, when that is set), reported to
 * the delegate on the UI thread and tagged with the request identifier:
 * HTTP 401 gives processFinishErrorHashTemp; a 200 whose body is a JSON array gives
 * processFinishJSON then processFinishSuccess; a 200 whose body is a JSON object with a negative
 * "code" (e.g. {"code":-805}) gives processJSONError with the body then processFinishError; any
 * other 200 gives processFinishSuccess; everything else gives processFinishError.
 * A cancelled task reports nothing.
 */
public class TaskHttpConnection extends AsyncTask<Void, Void, TaskHttpConnection.Result> {
    private static final String TAG = TaskHttpConnection.class.getCanonicalName();
    /**
     * Applied separately to connecting and to each read.
     */
    private static final int CONNECT_TIMEOUT_MS = 30000;

    private final URI mUri;
    private final RequestIdentifier mRequestIdentifier;
    public IAsyncResponseJSON delegate = null;
    public String postBody = null;

    /**
     * code stays -1 when no response was received (no network, interrupted wait or an exception
     * before the status arrived), which onPostExecute reports as processFinishError; body stays
     * null when there was no stream to read.
     */
    static class Result {
        int code = -1;
        String body = null;
    }

    public TaskHttpConnection(Context p_context, URI p_uri, RequestIdentifier p_requestIdentifier) {
        mUri = p_uri;
        mRequestIdentifier = p_requestIdentifier;
        Log.d(TAG, "TaskHttpConnection " + p_requestIdentifier.getRequestType());
    }

    @Override
    protected Result doInBackground(Void... params) {
        Result result = new Result();
        // Requires the engine to exist, since getInstance() returns null until it has been
        // created.
        INgnNetworkService networkService = NgnEngine.getInstance().getNetworkService();
        // Waits up to 10 s for the network, like the other portal requests.
        for (int retry = 0; retry < 20 && !networkService.IsConnected() && !isCancelled(); retry++) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // Interruption returns the empty Result, whose code is -1.
                return result;
            }
        }
        // Checked again because the loop can end on its retry count or on cancellation while the
        // network is still down.
        if (!networkService.IsConnected()) {
            Log.d(TAG, "doInBackground: no network");
            return result;
        }
        HttpURLConnection connection = null;
        try {
            // HttpURLConnection needs a URL, so the URI is converted through its string form.
            connection = (HttpURLConnection) new URL(mUri.toString()).openConnection();
            connection.setRequestMethod(postBody == null ? "GET" : "POST");
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(CONNECT_TIMEOUT_MS);
            if (postBody != null) {
                connection.setDoOutput(true);
                // The body is written as UTF-8 bytes before the response code is read.
                connection.getOutputStream().write(postBody.getBytes("UTF-8"));
            }
            result.code = connection.getResponseCode();
            // Bodies of codes 400 and above come from the error stream; when that is null, body
            // stays null.
            InputStream stream = result.code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (stream != null) {
                StringBuilder body = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined with '\n', and the trim below also removes leading
                    // whitespace, so a reply starting with spaces still matches the '[' or '{'
                    // checks.
                    body.append(line).append('\n');
                }
                reader.close();
                result.body = body.toString().trim();
            }
        } catch (Exception e) {
            // A failure while reading the body keeps any code already read, so a 200 whose body
            // could not be read ends in processFinishSuccess with an empty body.
            Log.e(TAG, "doInBackground " + mRequestIdentifier.getRequestType() + " failed: " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Result result) {
        Log.d(TAG, "onPostExecute " + mRequestIdentifier.getRequestType() + " code " + result.code);
        if (delegate == null) {
            return;
        }
        // 401 is tested before the general non-200 test, so it never also reaches
        // processFinishError.
        if (result.code == HttpURLConnection.HTTP_UNAUTHORIZED) {
            delegate.processFinishErrorHashTemp(mRequestIdentifier);
            return;
        }
        if (result.code != HttpURLConnection.HTTP_OK) {
            delegate.processFinishError(mRequestIdentifier);
            return;
        }
        // A 200 with no body counts as success.
        String body = result.body == null ? "" : result.body;
        try {
            // Only the first character picks the parser; a malformed body such as "[1,2" throws
            // and ends in processFinishError.
            if (body.startsWith("[")) {
                delegate.processFinishJSON(new JSONArray(body), mRequestIdentifier);
            } else if (body.startsWith("{")) {
                JSONObject object = new JSONObject(body);
                // A missing or non-numeric "code" reads as 0 and counts as success, as does
                // {"code":0}; {"code":-1} is an error.
                if (object.has("code") && object.optInt("code", 0) < 0) {
                    delegate.processJSONError(body);
                    delegate.processFinishError(mRequestIdentifier);
                    return;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "onPostExecute: invalid JSON answer: " + e.getMessage());
            delegate.processFinishError(mRequestIdentifier);
            return;
        }
        // Reached for a JSON array after processFinishJSON, for a JSON object without a negative
        // code, and for any non-JSON body.
        delegate.processFinishSuccess(mRequestIdentifier);
    }
}
