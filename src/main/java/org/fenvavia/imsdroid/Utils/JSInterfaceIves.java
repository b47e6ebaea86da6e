package org.fenvavia.imsdroid.Utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import org.fenvavia.ngn.NgnApplication;

/**
 * Object exposed to the portal pages' JavaScript as "CanvrsJsHandler" (ScreenTabWebviewDisplay):
 * a page shows a native message with CanvrsJsHandler.showToast(text). Links that start a native
 * action use djanah:// URLs, handled by ExternalActions.
 */
public class JSInterfaceIves {
    private static final String TAG = JSInterfaceIves.class.getCanonicalName();

    public JSInterfaceIves() {
    }

    /**
     * Called from the page's script on the WebView's JavaScript thread; the toast is shown on the
     * UI thread.
     */
    @JavascriptInterface
    public void showToast(final String message) {
        Log.d(TAG, "showToast: " + message);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(NgnApplication.getContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
