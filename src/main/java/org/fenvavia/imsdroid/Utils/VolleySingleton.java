/*
 * Keeps one lazily created instance per process, and that instance lazily creates one Volley
 * RequestQueue, so all callers share the same queue. getInstance and the instance methods are
 * synchronized, so simultaneous first calls still create only one instance and one queue.
 */
package org.fenvavia.imsdroid.Utils;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The application's single Volley request queue, created on first use.
 */
public class VolleySingleton {
    private static final String TAG = VolleySingleton.class.getCanonicalName();
    private static VolleySingleton sInstance;

    private final Context mContext;
    private RequestQueue mRequestQueue;

    private VolleySingleton(Context context) {
        // The application context is kept, so the process-long instance does not hold on to the
        // caller's activity.
        mContext = context.getApplicationContext();
    }

    /**
     * Once the instance exists, the context passed to later calls is ignored.
     */
    public static synchronized VolleySingleton getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new VolleySingleton(context);
        }
        return sInstance;
    }

    public synchronized RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mContext);
        }
        return mRequestQueue;
    }

    /**
     * Cancels every pending request of the queue; does nothing if no queue was created.
     */
    public synchronized void cancelAll() {
        Log.d(TAG, "cancelAll");
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    // Matches every request, whatever its tag.
                    return true;
                }
            });
        }
    }
}
