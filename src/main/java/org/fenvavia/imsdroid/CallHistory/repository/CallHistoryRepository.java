/*
 * Keeps a local Room table of call history in step with a remote REST endpoint. A refresh fetches
 * the list through Retrofit without blocking the caller. On success the response text is hashed
 * and checked against the hash stored in configuration, which may erase the table. Each event is
 * then inserted by its own background task, and the new hash and length are stored for the next
 * check. Reads go through a LiveData query on the DAO, so inserts and erasures reach observers
 * without polling. Clears and single deletes also run as background tasks that reach the DAO
 * through a weak reference to this repository.
 */
package org.fenvavia.imsdroid.CallHistory.repository;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.LiveData;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.drasatra.engine.Engine;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.fenvavia.imsdroid.CallHistory.database.CallHistoryDao;
import org.fenvavia.imsdroid.CallHistory.database.CallHistoryRoomDatabase;
import org.fenvavia.imsdroid.CallHistory.model.CallHistoryEvent;
import org.fenvavia.imsdroid.CallHistory.model.CallHistoryResponse;
import org.fenvavia.imsdroid.CallHistory.retrofit.CallHistoryService;
import org.fenvavia.imsdroid.Utils.DateTimeUtils;
import org.fenvavia.imsdroid.Utils.RetrofitClient;
import org.fenvavia.ngn.services.INgnConfigurationService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CallHistoryRepository {

    private final String TAG = CallHistoryRepository.class.getCanonicalName();
    private CallHistoryDao callHistoryDao;
    private CallHistoryService service;
    private INgnConfigurationService mConfigurationService;

    public CallHistoryRepository(Context context) {
        // Any field assigned after a failing step stays null. The refresh methods check service
        // and the hash methods check mConfigurationService, but the DAO-based methods use
        // callHistoryDao unchecked.
        try {
            CallHistoryRoomDatabase db = CallHistoryRoomDatabase.getDatabase(context);
            callHistoryDao = db.callHistoryDao();
            service = RetrofitClient.getRetrofitInstance()
                    .create(CallHistoryService.class);
            mConfigurationService = Engine.getInstance().getConfigurationService();
        } catch (Exception e) {
            Log.e(TAG, "Error initializing: " + e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Returns the DAO's LiveData at once while the network request is still pending. Rows fetched
     * later show up through that same LiveData.
     */
    public LiveData<List<CallHistoryEvent>> getCallHistory(String p_login,
                                                           String p_callType,
                                                           String p_hashTemp) {
        // Do a refresh. If data have changed, LiveData will trigger automatically
        refreshCallHistory(p_login, p_callType, p_hashTemp);

        return callHistoryDao.callHistory();
    }

    public void refreshCallHistory(String p_login, String p_callType, String p_hashTemp) {
        // When the Retrofit service could not be built, nothing is requested and the table keeps
        // its current rows.
        if (service != null) {
            Call<CallHistoryResponse> callHistory = service.getCallHistory(p_login, p_callType, p_hashTemp);
            callHistory.enqueue(new Callback<CallHistoryResponse>() {
                @Override
                public void onResponse(Call<CallHistoryResponse> call, Response<CallHistoryResponse> response) {
                    Log.d(TAG, "REST request url: " + call.request().url().toString());

                    if (response.isSuccessful()) {
                        CallHistoryResponse callHistoryResponse = response.body();
                        List<CallHistoryEvent> listResult = callHistoryResponse.getResponse();
                        // The hash covers the toString() form of the whole response. compareHashes
                        // must run before createCallHistoryHash, or it would compare the response
                        // with its own freshly stored hash.
                        String rawResults = callHistoryResponse.toString();
                        compareHashes(rawResults);

                        for (CallHistoryEvent callHistoryEvent : listResult) {
                            new InsertItemTask(CallHistoryRepository.this, callHistoryEvent).execute();
                        }
                        // Saves this response's hash and length as the baseline for the next
                        // refresh.
                        createCallHistoryHash(rawResults);
                    } else {
                        Log.d(TAG, "No response from API. Error code= " + response.code());
                    }
                }

                @Override
                public void onFailure(Call<CallHistoryResponse> call, Throwable t) {
                    Log.d(TAG, "onFailure: " + t.getMessage());
                    Log.d(TAG, "REST request url: " + call.request().url().toString());
                }
            });
        }
    }

    /**
     * Same handling as refreshCallHistory, but the request goes through getCallHistoryTimestamp
     * with the extra p_datetime argument.
     */
    public void refreshCallHistoryTimestamp(String p_login, String p_callType, String p_hashTemp, String p_datetime) {
        if (service != null) {
            Call<CallHistoryResponse> callHistory = service.getCallHistoryTimestamp(p_login, p_callType, p_hashTemp, p_datetime);
            callHistory.enqueue(new Callback<CallHistoryResponse>() {
                @Override
                public void onResponse(Call<CallHistoryResponse> call, Response<CallHistoryResponse> response) {
                    Log.d(TAG, "REST request url: " + call.request().url().toString());

                    if (response.isSuccessful()) {
                        CallHistoryResponse callHistoryResponse = response.body();
                        List<CallHistoryEvent> listResult = callHistoryResponse.getResponse();
                        String rawResults = callHistoryResponse.toString();
                        compareHashes(rawResults);

                        for (CallHistoryEvent callHistoryEvent : listResult) {
                            new InsertItemTask(CallHistoryRepository.this, callHistoryEvent).execute();
                        }
                        createCallHistoryHash(rawResults);
                    } else {
                        Log.d(TAG, "No response from API. Error code= " + response.code());
                    }
                }

                @Override
                public void onFailure(Call<CallHistoryResponse> call, Throwable t) {
                    Log.d(TAG, "onFailure: " + t.getMessage());
                    Log.d(TAG, "REST request url: " + call.request().url().toString());
                }
            });
        }
    }

    public void clearCallHistory() {
        // Only queues the erase and returns at once; the table is emptied later on a background
        // thread.
        new ClearHistoryTask(this).execute();
    }

    public void deleteOneEntry(CallHistoryEvent callHistoryEvent) {
        new DeleteOneEntryTask(this).execute(callHistoryEvent);
    }

    /**
     * Not static: the queued task keeps its repository alive (the logout caller drops it at once),
     * so the weak reference below always resolves. The DAO call runs off the main thread.
     */
    private class ClearHistoryTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<CallHistoryRepository> callHistoryRepositoryWeakReference;

        public ClearHistoryTask(CallHistoryRepository callHistoryRepository) {
            callHistoryRepositoryWeakReference = new WeakReference<>(callHistoryRepository);
        }

        @Override
        protected Void doInBackground(Void... params) {
            callHistoryRepositoryWeakReference.get().callHistoryDao.erase();
            return null;
        }
    }

    /**
     * Static, so it holds no implicit reference to the repository. The event to remove is passed
     * to execute() and read as element 0.
     */
    private static class DeleteOneEntryTask extends AsyncTask<CallHistoryEvent, Void, Void> {
        private WeakReference<CallHistoryRepository> callHistoryRepositoryWeakReference;
        public DeleteOneEntryTask(CallHistoryRepository repository) {
            callHistoryRepositoryWeakReference = new WeakReference<>(repository);
        }

        @Override
        protected Void doInBackground(CallHistoryEvent... callHistoryEvents) {
            callHistoryRepositoryWeakReference.get().callHistoryDao.deleteEntry(callHistoryEvents[0]);
            return null;
        }
    }

    /**
     * One task is queued per fetched event. Under AsyncTask's default serial executor these run in
     * order after any erase queued earlier by compareHashes.
     */
    private static class InsertItemTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<CallHistoryRepository> callHistoryRepositoryWeakReference;
        private CallHistoryEvent callHistoryEvent;

        public InsertItemTask(CallHistoryRepository callHistoryRepository, CallHistoryEvent callHistoryEvent) {
            callHistoryRepositoryWeakReference = new WeakReference<>(callHistoryRepository);
            this.callHistoryEvent = callHistoryEvent;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // If the repository has already been garbage-collected, the insert is skipped
            // silently.
            if (callHistoryRepositoryWeakReference != null && callHistoryRepositoryWeakReference.get() != null) {
                try {
                    // The event's time is taken as seconds: it is narrowed with intValue() and
                    // multiplied as a long to get milliseconds. For example, 90 becomes 90000.
                    Long timestamp = this.callHistoryEvent.getDateTime().intValue() * 1000L;
                    String readable_date = DateTimeUtils.getHumanReadableDateString(timestamp);
                    // The readable date is set on the event before insert, so the stored row
                    // carries it.
                    callHistoryEvent.setReadable_date(readable_date);
                    callHistoryRepositoryWeakReference.get().callHistoryDao.insert(callHistoryEvent);
                } catch (Exception e) {
                    Log.e(CallHistoryRepository.class.getCanonicalName(), "Exception: "+ e.getMessage());
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                return null;
            }
            return null;
        }
    }

    /**
     * Create a hash for the last call history list we got from API and store it locally.
     */
    private void createCallHistoryHash(String p_string) {
        if (mConfigurationService != null) {
            // Hash and length are written together, so the next compareHashes sees both values
            // from the same response.
            mConfigurationService.putString("IVES_CALL_HISTORY_HASH.", md5(p_string), true);
            mConfigurationService.putInt("IVES_CALL_HISTORY_HASH_LENGTH.", p_string.length(), true);
        }
    }

    /**
     * Creates a hash for p_string and compares it with locally stored call history hash.
     * Clear local db if the latter is smaller and do not match.
     */
    private void compareHashes(String p_string) {
        // Clears only when a hash is stored, it differs from the new one, and the new text is
        // strictly shorter than the stored length. For example, with a stored length of 500, new
        // text of 420 chars with a different hash clears. New text of 520 chars keeps the old
        // rows, and the inserts just add to them. With no stored hash, as on the first run,
        // nothing is cleared.
        try {
            String localHash = "";
            String hash = md5(p_string);
            if (mConfigurationService != null) {
                localHash = mConfigurationService.getString("IVES_CALL_HISTORY_HASH.", "");
                int hashLength = mConfigurationService.getInt("IVES_CALL_HISTORY_HASH_LENGTH.", 0);
                if (!TextUtils.isEmpty(localHash)) {
                    // If stored hash and current hash do not match, and the new string is shorter
                    if (!hash.equals(localHash) && p_string.length() < hashLength) {
                        // Queues the erase before the response handler queues its inserts, so
                        // under the serial executor the old rows go first.
                        clearCallHistory();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception occured in compareHashes: " + e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Generates a hash for a string
     *
     * @param in string to compute hash for
     * @return 32-character hex MD5 hash of in, or an empty string on failure
     */
    private String md5(final String in) {

        try {
            MessageDigest digest;
            digest = MessageDigest.getInstance("MD5");
            // getBytes() encodes with the platform default charset, so the hash depends on that
            // encoding.
            digest.update(in.getBytes());
            byte[] digestedBytes = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digestedBytes) {
                // 0xFF & b maps the signed byte to 0–255, so -1 gives "ff" rather than "ffffffff".
                // The loop below pads 0x0a to "0a", so each byte adds exactly two characters.
                String convertedByte = Integer.toHexString(0xFF & b);
                while (convertedByte.length() < 2)
                    convertedByte = "0" + convertedByte;
                sb.append(convertedByte);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Error generating hash: " + e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return "";
    }
}
