/*
 * An activity that shows one web page in a WebView after first checking with a GET request that
 * the page can be reached. onCreate reads the title, the relative URL and the clear-on-stop flag
 * from the intent, sets up the WebView and calls loadWebViewContent. That method builds the full
 * URL, shows a progress dialog and starts CheckUrl. CheckUrl calls back processFinish on success,
 * which loads the page and starts a 25-second watchdog; it renews the hashTemp on 401 and shows a
 * bundled error page on failure. The progress dialog, isPageLoadedComplete, myTimer and mSourceURI
 * are shared by the lifecycle methods, the inner clients and the timer task.
 */
package org.fenvavia.imsdroid.Screens;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fr.drasatra.canvrs.R;
import fr.drasatra.djanah.BuildConfig;
import fr.drasatra.engine.Engine;
import fr.drasatra.screen.BaseScreen;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.fenvavia.imsdroid.Utils.ExternalActions;
import org.fenvavia.imsdroid.Utils.HashTempRenewal;
import org.fenvavia.imsdroid.Utils.IAsyncResponse;
import org.fenvavia.imsdroid.Utils.IAsyncResponseJSON;
import org.fenvavia.imsdroid.Utils.JSInterfaceIves;
import org.fenvavia.imsdroid.Utils.RequestIdentifier;
import org.fenvavia.imsdroid.Utils.UtilsNetworkBroadcast;
import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventTypes;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnNetworkService;
import org.json.JSONArray;

public class ScreenTabWebviewDisplay extends BaseScreen implements IAsyncResponse {
	private final static String TAG = ScreenTabWebviewDisplay.class.getCanonicalName();

	/**
	 * Intent extra keys read in onCreate; the title extra is read as a string resource id, not as
	 * text.
	 */
	final public static String BUNDLE_CLEAR_WEBVIEW_ON_STOP = "fr.drasatra.djanah.bundle.clearLwebview.on.stop";
	final public static String BUNDLE_EXTRA_TITLE = "fr.drasatra.djanah.bundle.extra.title";
	final public static String BUNDLE_EXRA_URL = "fr.drasatra.djanah.bundle.extra.url";

	private final INgnConfigurationService mConfigurationService;
	private int mActionBarTitle;
	private ProgressDialog progressDialog;
	private WebView mWebview;
	private URI mSourceURI;

	private Timer myTimer;
	private String mWebViewURL;
	private boolean isPageLoadedComplete = false;

	/**
	 * When true, onStop wipes the page, cache and cookies and onRestart loads the page again; it
	 * defaults to true when the extra is absent.
	 */
	private boolean clearWebViewOnStop = true;

	public ScreenTabWebviewDisplay() {
		super(SCREEN_TYPE.WEBVIEW_T, TAG);

		Log.d(TAG, "Build ScreenTabWebviewDisplay");
		mConfigurationService = getEngine().getConfigurationService();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "onSaveInstanceState: outState");
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		setContentView(R.layout.activity_screen_tab_webviewdisplay);
		if (savedInstanceState != null) {
			Log.d(TAG, "onCreate: saveInstanceState != null");
		}
		
		/*
		 * GETTING TITLE AND URL FROM INTENT
		 */
		Intent i = getIntent();
		Bundle extras = i.getExtras();
		if (extras != null) {
			// getInt returns 0 when the title extra is missing, and that 0 is then passed to
			// setTitle as a resource id.
			this.mActionBarTitle = extras.getInt(BUNDLE_EXTRA_TITLE);
			this.mWebViewURL = extras.getString(BUNDLE_EXRA_URL);
			this.clearWebViewOnStop = extras.getBoolean(BUNDLE_CLEAR_WEBVIEW_ON_STOP, true);
			Log.d(TAG, "onCreate: clearWebViewOnStop= "+this.clearWebViewOnStop);
			
		} else {
			Log.e(TAG, "Intent is empty. It MUST contain a BUNDLE_EXTRA_TITLE AND a BUNDLE_EXTRA_URL.");
		}
		

		// Update the ActionBar with the appropriate title and back button
		if (this.getActionBar() != null) {
			this.getActionBar().setDisplayHomeAsUpEnabled(true);
			this.getActionBar().setTitle(this.mActionBarTitle);

		}

		mWebview = (WebView) findViewById(R.id.activity_screen_tab_webview);

		// Force links and redirects to open in the WebView instead of in a browser
		mWebview.setWebChromeClient(new DjanahWebChromeClient());
		mWebview.setWebViewClient(new DjanahWebViewClient());

		WebSettings webSettings = mWebview.getSettings();


		webSettings.setJavaScriptEnabled(true);
		// Exposes a JSIntefaceIves instance to the page's JavaScript under the name set in
		// BuildConfig; this only works because JavaScript is enabled on the line above.
		mWebview.addJavascriptInterface(new JSInterfaceIves(),BuildConfig.EXTRA_JS_INTERFACE_NAME);

		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setDomStorageEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setAllowFileAccess(false);

		loadWebViewContent();
	}

	/**
	 * Handle a back button press == finish
	 */
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// When back button pressed just destroy the view without checking for changes
			finish();
		}
		// The back key is always reported as handled, since finish() has already been called;
		// every other key goes to the superclass.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/*
         * Handles back pressed on the action bar
         */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onStart(){
		super.onStart();
	}

	/**
	 * The page cleared at stop is loaded again when the screen comes back.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Reloads only in the case where onStop replaced the page with about:blank; otherwise the
		// old page is still in place.
		if (this.clearWebViewOnStop) {
			loadWebViewContent();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		mWebview.onResume();
		Engine.getInstance().getScreenService().lockScreen(this);
	}


	private void loadWebViewContent() {
		try {
			progressDialog = new ProgressDialog(this,R.style.ProgressDialogTheme);
			progressDialog.setTitle("");
			progressDialog.setMessage(getString(R.string.Loading_wait));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();

			// The hashTemp is read again on every load, so a value stored by a renewal is picked
			// up when this runs a second time.
			String hashTemp = mConfigurationService.getString("IVES_HASHTEMP.", "");

			// Example: mWebViewURL "page.html" in a left-to-right layout gives home + "page.html"
			// + the UTF-8 URL-encoded form of "?hashTemp=<value>"; a right-to-left layout also
			// adds "&dir_rtl=true". When the URL already contains "hashTemp", nothing is appended.
			StringBuilder url = new StringBuilder(Engine.getInstance().getScreenService().getWebViewHome())
					.append(mWebViewURL)
					.append(URLEncoder.encode(mWebViewURL.contains("hashTemp") ? "" :
									((Engine.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) ?
											String.format("?hashTemp=%s&dir_rtl=true",hashTemp) :
											String.format("?hashTemp=%s",hashTemp)),
							"UTF-8"));

			mSourceURI = new URI(url.toString());
			CheckUrl checkUrl = new CheckUrl(mSourceURI);
			checkUrl.delegate = this;
			// THREAD_POOL_EXECUTOR lets the check run in parallel, so it does not wait behind
			// other AsyncTasks in the default serial queue.
			checkUrl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (Exception e) {
			// Any failure while building the URI or starting the task is only logged, so no check
			// or page load follows.
			Log.e(TAG, "Exception : " + e);
		}

	}

	@Override
    protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
		// The flag is reset and the timer is cancelled so that the 25-second watchdog does not act
		// on a page that has been left.
		isPageLoadedComplete = false;
		if (myTimer != null) {
			myTimer.cancel();
		}
		mWebview.onPause();
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onStop(){
		Log.d(TAG, "onStop");
		if(this.clearWebViewOnStop) {
			// The page is blanked and the cache and cookies are cleared so that no session state
			// remains while the screen is hidden; onRestart rebuilds everything with a fresh
			// hashTemp.
			mWebview.clearCache(true);
			mWebview.loadUrl("about:blank");
			ClearCookies(this);
		}
		super.onStop();
	}
	@Override
    protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}
	@SuppressWarnings("deprecation")
	public static void ClearCookies(Context context)
	{
		// From Lollipop on, removeAllCookies runs asynchronously (here with no callback) and flush
		// writes the change to storage. Older releases need a CookieSyncManager started around the
		// synchronous removal and then synced.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Log.d(TAG, "Using ClearCookies code for API >=" + String.valueOf(Build.VERSION_CODES.LOLLIPOP));
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookies(null);
			cookieManager.flush();
		}
		else
		{
			Log.d(TAG, "Using ClearCookies code for API <" + String.valueOf(Build.VERSION_CODES.LOLLIPOP));
			CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
			cookieSyncManager.startSync();
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
			cookieManager.removeSessionCookie();
			cookieSyncManager.stopSync();
			cookieSyncManager.sync();
		}
	}

	@Override
	public void processFinish() {
		Log.d(TAG, "checkURL processFinish. Now loading WebView content...");
		// Called from CheckUrl.onPostExecute on the UI thread once the URL has answered.
		mWebview.loadUrl(mSourceURI.toString());
		this.myTimer = new Timer();
		// After 25000 ms, loaderTask checks isPageLoadedComplete and swaps in the error page if
		// loading is still running.
		this.myTimer.schedule(new loaderTask(), 25000);
	}

	@Override
	public boolean hasBack() {
		return false;
	}

	/**
	 * A background reachability check for mSourceUri. doInBackground turns connectivity and the
	 * HTTP status into one of the CHECKURL_* codes, and onPostExecute acts on that code on the UI
	 * thread.
	 */
	private class CheckUrl extends AsyncTask<String, String, Integer> implements IAsyncResponseJSON {
		private final String TAG = CheckUrl.class.getCanonicalName();
		/// Return codes of the doInBackground
		private static final int CHECKURL_OK = 1;
		private static final int CHECKURL_CONNECT_KO = 2;
		private static final int CHECKURL_REQUEST_KO = 3;
		private static final int CHECKURL_HASHTEMP_KO = 4;
		private URI mSourceUri;
		public IAsyncResponse delegate = null;

		public CheckUrl(URI p_URI) {

			this.mSourceUri = p_URI;
			Log.v(TAG, "URL TO OPEN = " + mSourceUri);
		}

		/**
		 * Checks that the URL to display is reachable with a GET request.
		 *
		 * @param args
		 *            Unused
         * @return One of the CHECKURL_* codes
         */
		@Override
		protected Integer doInBackground(String... args) {
			// Starts as a request failure, so any path that does not set a code reports
			// REQUEST_KO.
			int returnCode = CHECKURL_REQUEST_KO;

			// Check connectivity
			INgnNetworkService networkConnection = NgnEngine.getInstance().getNetworkService();
			Log.d(TAG, "doInBackground : Start http request ");
			// Retry 20 times for network to come up
			for (int retry = 0; retry < 20; retry++) {
				if (networkConnection.IsConnected()) {
					break;
				}
				try {
					if (isCancelled()) {
						return CHECKURL_CONNECT_KO;
					}
					Thread.sleep(500);
					Log.d(TAG, "doInBackground wait network!");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Checked again after the loop because the loop can end by running out of retries.
			if (!networkConnection.IsConnected()) {
				Log.d(TAG, "doInBackground no network started !");
				return CHECKURL_CONNECT_KO;
			}
			try {
				HttpURLConnection HttpUrlConn = (HttpURLConnection)(new URL(mSourceUri.toString())).openConnection();
				HttpUrlConn.setDoOutput(false);

				HttpUrlConn.setRequestMethod("GET");
				HttpUrlConn.setRequestProperty("Accept-Charset", "UTF-8");

				// Set the timeout of the connection to 30s
				HttpUrlConn.setConnectTimeout(30000);
				// Connect to the server
				HttpUrlConn.connect();

				// Get the response from the server
				int responseCode = HttpUrlConn.getResponseCode();
				HttpUrlConn.disconnect();
				// Mapping: 200 gives OK, 401 gives HASHTEMP_KO, 404 and 503 give CONNECT_KO. Any
				// other status, for example 500, is also treated as OK, so the page is still
				// loaded.
				if (responseCode == HttpURLConnection.HTTP_OK) {
					returnCode = CHECKURL_OK;
				// else we return an error
				} else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
					returnCode = CHECKURL_HASHTEMP_KO;
				} else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND || responseCode == HttpURLConnection.HTTP_UNAVAILABLE) {
					Log.d(TAG, "response: " + responseCode);
					returnCode = CHECKURL_CONNECT_KO;
				} else {
					HttpUrlConn.disconnect();
					returnCode = CHECKURL_OK;
				}
			} catch (Exception e) {
				Log.e(TAG, "TaskHttpConnection [" + this.mSourceUri + "] error" + e.getMessage());
				returnCode = CHECKURL_REQUEST_KO;
			}
			return returnCode;
		}

		@Override
		protected void onPostExecute(Integer result) {
			Log.d(TAG, "onPostExecute result:" + result);
			// Connect and request failures are handled the same way: the dialog is hidden and the
			// bundled error.html is loaded in its place.
			switch (result) {
				case CHECKURL_OK:
					Log.d(TAG, "CheckUrl success");
					delegate.processFinish();
					break;
				case CHECKURL_CONNECT_KO:
				case CHECKURL_REQUEST_KO:
					Log.d(TAG, "CheckUrl identification failed");
					progressDialog.hide();
					mWebview.loadUrl("file:///android_asset/www/Common/error.html");
					break;
				case CHECKURL_HASHTEMP_KO:
					Log.d(TAG, "CheckUrl hashtemp failed");
					renewHashTemp();
					break;
			}
		}

		private void renewHashTemp()  {
			try {
				// The renewal object is constructed but not kept; its result arrives only through
				// the registration broadcast handled below.
				new HashTempRenewal(getApplicationContext());
				// The renewal ends with a registration event: registered with the new hashTemp,
				// the page is checked again; refused or unreachable, the error page is shown.
				UtilsNetworkBroadcast renewalEnd = new UtilsNetworkBroadcast() {
					@Override
					public void handleNetworkEvent(Intent intent) {
						NgnEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
						if (args instanceof NgnRegistrationEventArgs) {
							NgnRegistrationEventTypes type = ((NgnRegistrationEventArgs) args).getEventType();
							if (type == NgnRegistrationEventTypes.REGISTRATION_OK) {
								// The receiver is stopped first so that a later registration event
								// cannot trigger a second reload or error page.
								stop();
								// Dismissed here because loadWebViewContent creates and shows a
								// new progress dialog.
								progressDialog.dismiss();
								processFinishSuccessHashTemp(null);
							} else if (type == NgnRegistrationEventTypes.REGISTRATION_NOK || type == NgnRegistrationEventTypes.REGISTRATION_IDENT_NOK) {
								stop();
								// Calls onPostExecute directly to reuse its error-page path.
								onPostExecute(CHECKURL_CONNECT_KO);
							}
						}
					}
				};
				renewalEnd.setContext(getApplicationContext());
				renewalEnd.start();
			} catch (Exception e) {
				Log.e(TAG, "renewHashTemp failed :" + e.getMessage());
				// If the renewal cannot start, the error page is shown in the same way as a failed
				// connection.
				onPostExecute(CHECKURL_CONNECT_KO);
			}
		}

		/**
		 * Of the IAsyncResponseJSON callbacks, only processFinishSuccessHashTemp does anything;
		 * the others have empty bodies.
		 */
		@Override
		public void processFinishError(RequestIdentifier p_requestIdentifier) {

		}

		@Override
		public void processFinishSuccess(RequestIdentifier p_requestIdentifier) {

		}

		@Override
		public void processFinishErrorHashTemp(RequestIdentifier p_requestIdentifier) {

		}

		@Override
		public void processFinishSuccessHashTemp(RequestIdentifier p_requestIdentifier) {
			Log.d(TAG, "processFinishSuccessHashTemp");
			// Rebuilds the URL with the renewed hashTemp and runs the whole check again, which
			// creates a new CheckUrl task.
			loadWebViewContent();
		}

		@Override
		public void processJSONError(String p_error) {

		}

		@Override
		public void processFinishJSON(JSONArray output) {

		}

		@Override
		public void processFinishJSON(JSONArray output, RequestIdentifier identifier) {

		}
	}

	private class DjanahWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(TAG, "::onPageStarted: " + url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.e(TAG, "ErrorCode: " + errorCode);
		}

		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(TAG, "shouldOverrideUrlLoading url: " + url);
			try {
				Intent intent = new Intent();
				// Parses the clicked URL as an intent URI so that its data can be tested for the
				// djanah scheme.
				intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

				if (intent == null) {
					return false;
				}


				if (intent.getData().toString().startsWith("djanah://")) {
					view.stopLoading();
					ExternalActions mExternalActions = new ExternalActions(getApplicationContext());
					mExternalActions.AnalyseIntent(intent);
					finish();
				}
			} catch (Exception e) {
				Log.e(TAG, "shouldOverrideUrlLoading exception: " + e);
			}
			// Returning false lets the WebView load every other URL itself instead of opening a
			// browser.
			return false;
		}

		public void onPageFinished(WebView view, String url) {
		}

	}

	private class DjanahWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			Log.d(TAG, "onProgressChanged newProgress: " + newProgress);
			// Progress 100 hides the dialog and sets the flag that loaderTask reads when the 25
			// seconds are up.
			if (newProgress == 100) {
				if(progressDialog != null) {
					progressDialog.hide();
				}
				isPageLoadedComplete = true;
			}
		}


		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			Log.d(TAG, "onJSCONFIRM");
			// Shows the page's confirm() message as a native dialog: OK confirms and Cancel
			// cancels. Returning true tells the WebView that the dialog is handled here.
			new AlertDialog.Builder(view.getContext(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok,
							new AlertDialog.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									result.confirm();
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									result.cancel();
								}
							})
					.show();
			return true;
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			Log.d(TAG, "onJsAlert message: " + message);
			// Alerts and prompts are only logged and then given the default WebChromeClient
			// behaviour.
			return super.onJsAlert(view, url, message, result);
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
			Log.d(TAG, "onJsPrompt message: " + message);
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}

		@Override
		public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
			Log.d(TAG, "onJsBeforeUnload message: " + message);
			// beforeunload is always confirmed without asking, so a page can never block
			// navigation away from it.
			result.confirm();
			return true;
		}
	}

	/**
	 * Runs on the Timer's own thread 25 seconds after processFinish, and acts only if the page has
	 * not finished and the dialog is still showing.
	 */
	class loaderTask extends TimerTask {

		@Override
		public void run() {
			Log.d(TAG, "Times UP");
			if (isPageLoadedComplete) {
				Log.d(TAG, "isPageLoadedComplete");
			} else {
				Log.d(TAG, "!isPageLoadedComplete");
				if (progressDialog.isShowing()) {
					// The WebView and the dialog may only be touched on the UI thread, so the swap
					// to the error page is posted there.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mWebview.stopLoading();
							progressDialog.hide();
							// Set to null after hiding; onPause and onDestroy check for null
							// before dismissing.
							progressDialog = null;
							mWebview.loadUrl("file:///android_asset/www/Common/error.html");
						}
					});
		        }
			}
		}

	}
}
