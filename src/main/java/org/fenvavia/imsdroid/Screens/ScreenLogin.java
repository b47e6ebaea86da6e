/*
 * Drives the login screen as a state machine over three views (home, sign-in form, connecting),
 * all swapped into one container. onResume picks the path: go straight to the main screen when SIP
 * is already valid with auto-login on; show home or sign-in when no external command is pending;
 * otherwise start connecting at once. Connecting builds a Provisioning object from a hash,
 * external-command credentials or typed credentials. The inner network receiver then reacts to
 * registration events, either saving credentials and opening the dialer or routing to
 * RegisterFailedView. A separate receiver stores an IP-authorisation value that gates every
 * account button.
 */
package org.fenvavia.imsdroid.Screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.LayoutDirection;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.drasatra.canvrs.R;
import fr.drasatra.djanah.djanah;
import fr.drasatra.engine.Engine;
import fr.drasatra.screen.BaseScreen;

import java.util.Locale;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import org.fenvavia.imsdroid.CallHistory.service.CallHistoryThreadPool;
import org.fenvavia.imsdroid.Services.Impl.CallCenterService;
import org.fenvavia.imsdroid.Services.Impl.DjanahContactsService;
import org.fenvavia.imsdroid.Utils.EventBusEvents.PrepaidEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.VideoMailEvent;
import org.fenvavia.imsdroid.Utils.Provisioning;
import org.fenvavia.imsdroid.Utils.ProvisioningDigest;
import org.fenvavia.imsdroid.Utils.SendEvents;
import org.fenvavia.imsdroid.Utils.UtilsNetworkBroadcast;
import org.fenvavia.imsdroid.Utils.VolleySingleton;
import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnNetworkEventArgs;
import org.fenvavia.ngn.events.NgnNetworkEventTypes;
import org.fenvavia.ngn.events.NgnRegistrationEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventTypes;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnExtCmdService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.services.impl.NgnExtCmdService;
import org.fenvavia.ngn.services.impl.NgnLocationService;
import org.greenrobot.eventbus.EventBus;

/**
 * Reads its services in the constructor, so getEngine() must be usable before onCreate runs.
 */
public class ScreenLogin extends AppCompatBaseScreen {
	private static final String TAG = ScreenLogin.class.getCanonicalName();
	/**
	 * Static, so the value loaded by the last loadView call is shared by every instance of this
	 * screen.
	 */
	private static boolean mIsFirstLaunch = true;
	private final INgnSipService mSipService;
	private final INgnConfigurationService mConfigurationService;
	private final INgnExtCmdService mExtCmdService;

	/**
	 * Built in the constructor. onCreate gives it this activity as context, onResume/onPause start
	 * and stop it, and the getProvisioning methods start it again before a connection attempt.
	 */
	private UtilsNetworkBroadcast mNetwokBroadcastRecv;

	private View mViewHome = null;
	private View mViewLogin = null;
	private View mViewConnecting = null;

	private Button buttonSignIn = null;
	private Button buttonCreateAccount = null;

	private EditText editTextLogin = null;
	private EditText editTextPassword = null;
	private TextInputLayout mLoginInputLayout = null;
	private TextInputLayout mPasswordInputLayout = null;
	private TextView noPasswordErrorText = null;
	private TextView noUsernameErrorText = null;
	private CheckBox rememberMeCheckbox = null;
	private Button buttonLogin = null;
	private ConstraintLayout liveChatLayout = null;
	private TextView editTextLostPassword = null;

	private ProgressBar mProgressBar = null;
	private TextView mProgress = null;


	/**
	 * Loaded from "IDENTITY_REMEMBER_ME." on each onResume. Every failure path and a failed
	 * loadConnectingView clear it, so the next loadLoginView does not reconnect on its own.
	 */
	private boolean mAutoLogin = false;
	/**
	 * Cleared only in loadConnectingView, so at most one failure is handled per connection
	 * attempt.
	 */
	private boolean mHaveFailed = false;  // set once a failure is handled, to avoid duplicate notifications
	/**
	 * Holds either the credentials saved in configuration or the trimmed text from the form.
	 * REGISTRATION_OK persists these same fields.
	 */
	private String mLogin;
	private String mPassword;
	private Provisioning mProvisioning = null;
	private ProvisioningDigest mProvisioningDigest = null;

	private LayoutInflater mInflater;
	private IntentFilter mIntentFilter;
	private LinearLayout mMainLayout;
	private RelativeLayout mTopLayoutViewLogin;
	private InputMethodManager mInputMethodManager = null;
	/**
	 * Starts true, so the first loadView on a first launch shows the home view.
	 * loadIsFirstLaunchView sets it to true and loadLoginView sets it to false.
	 */
	private Boolean isHomeDisplayed = true;

	/**
	 * Overwritten by mMessageReceiver with the "ipauth" extra. The create-account, sign-in,
	 * connect and lost-password actions all compare it with 1.
	 */
	private int accessGranted; // 1 when this IP is allowed to connect
	private CallHistoryThreadPool callHistoryThreadPool;

	//analytics events
	private SendEvents mEvents;

	/**
	 * Runs before onCreate, so it only fetches services and creates the receiver object; it
	 * touches no views.
	 */
	public ScreenLogin() {
		super(BaseScreen.SCREEN_TYPE.LOGIN_T, TAG);
		Log.d(TAG, "Build ScreenLogin");
		mConfigurationService = getEngine().getConfigurationService();
		mSipService = getEngine().getSipService();
		mNetwokBroadcastRecv = new MyUtilsNetworkBroadcast();
		mExtCmdService =  Engine.getInstance().getExtCmdService();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate ScreenLogin");

		// Create and send events for analytics
		mEvents = new SendEvents(this);

		//load login view
		setContentView(R.layout.view_login_v3_signin);

		mInflater = LayoutInflater.from(this);
		mMainLayout = ((LinearLayout) findViewById(R.id.view_login_v3_signin_container));

		if (mNetwokBroadcastRecv != null) {
			mNetwokBroadcastRecv.setContext(this);
		}

		// Until an IP geolocation result arrives, every account action is allowed.
		accessGranted = 1; // Default value
		// The receiver registered here must be unregistered in onDestroy. On API 33 and later the
		// not-exported flag means it only receives broadcasts from this app.
		mIntentFilter = new IntentFilter(NgnLocationService.ACTION_IPGEOLOC_RESULT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mMessageReceiver, mIntentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mMessageReceiver, mIntentFilter);
		}
	}

	@Override
	protected void onDestroy() {
		// Pending Volley requests are cancelled only if a Provisioning object was created. The
		// digest task is cancelled only while it has not finished.
		Log.d(TAG, "onDestroy Provisoning:" +  mProvisioning);
		if (mProvisioning != null){
			VolleySingleton.getInstance(getApplicationContext()).cancelAll();
		}
		if (mProvisioningDigest != null && mProvisioningDigest.getStatus() != AsyncTask.Status.FINISHED) {
			mProvisioningDigest.cancel(true);
		}
		// Pairs with the registerReceiver call in onCreate. Since registration happens on every
		// create, unregistering once here keeps the two balanced.
		unregisterReceiver(mMessageReceiver);

		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.v(TAG, "onStart");

	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause ");
		super.onPause();
		// Network and registration events are only handled between onResume and onPause.
		if (mNetwokBroadcastRecv != null)
			mNetwokBroadcastRecv.stop();
	}

	@Override
	protected void onRestart() {
		Log.d(TAG, "onRestart: ");
		super.onRestart();
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop ");
		super.onStop();
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume ");
		super.onResume();

		if (mNetwokBroadcastRecv != null) {
			mNetwokBroadcastRecv.start();
		}

		// The trailing dot is part of the configuration key. The same key is written by the
		// connect actions and by the failure path of loadConnectingView.
		mAutoLogin = mConfigurationService.getBoolean("IDENTITY_REMEMBER_ME.",false);

		mInputMethodManager = (InputMethodManager) this.getSystemService(
				Context.INPUT_METHOD_SERVICE);

		mScreenService.lockScreen(this);
		// Three-way choice. An already-valid SIP service with auto-login skips the UI. If neither
		// an external-command hash nor an external-command login is set, the normal views are
		// shown. Otherwise an external command is pending and connecting starts immediately.
		if ( mSipService.isValid() &&  mAutoLogin)  {
			Log.d(TAG, "Already registered call menu ");
			startServices();
			setDefaultConfig();
			LoadMainScreen();
		}
		else if (mExtCmdService.getExtCmdOutCallHash().equals("") && mExtCmdService.getExtCmdLogin().equals(""))
		{
			loadView();
		}
		else{
			loadConnectingView();
		}

	}

	/**
	 * Does not call super and reports every key as unhandled; back navigation is handled in
	 * back().
	 */
	@Override
	public boolean onKeyDown(int keycode, KeyEvent keyEvent) {
		Log.d(TAG, "onKeyDown keycode["+keycode+"] KeyEvent["+keyEvent+"]");
		return false;
	}

	@Override
	public boolean back() {
		Log.d(TAG, "back");
		Log.d(TAG, "isHomeDisplayed : " + isHomeDisplayed);

		// From home, back asks whether to exit the app. From the sign-in form, it returns to the
		// home view rather than leaving.
		if (isHomeDisplayed) {
			mScreenService.msgBoxExit(this);
		}
		else {
			loadIsFirstLaunchView();
		}

		return false;
	}

	/**
	 * Failure categories passed to RegisterFailedView. Each maps to an external-command status
	 * and, in most cases, a toast text.
	 */
	private enum failedType{
		NETWORK_ERROR,
		IDENT_ERROR,
		HASH_ERROR,
		NUM_ERROR,
		IDENT_ERROR_INCORRECT_PASSWORD,
		IDENT_ERROR_INVALID_ACCOUNT,
		IDENT_ERROR_NO_ACCOUNT
	}


	/**
	 * Has two outcomes. With an external-command number it tries to place that call and finishes
	 * the screen if the call cannot be placed. Without one it opens the dialer when registered, or
	 * shows this screen with a no-account failure. Always returns true.
	 */
	private Boolean LoadMainScreen(){
		String number = "";

		// The progress bar is assigned only in loadConnectingView. When onResume reaches this
		// method directly it is still null, and the resulting exception is caught here.
		try {
			mProgressBar.setIndeterminate(true);
		} catch (Exception e) {
			Log.v(TAG,"Progress bar not loaded.");
		}

		// An empty string means no outgoing call was requested by an external command.
		number =  mExtCmdService.getExtCmdOutCallNum();
		Log.d(TAG, "Start main menu :"+number);
		if (!number.equals("")){
			Log.d(TAG, "Start with call :"+number);
			if (!ScreenAV.makeCall(number)){
				mEvents.Send(SendEvents.EventType.EVENT_TYPE_STATUS, SendEvents.EventState.CALL_STATE_FAILED, 0L);
				// The decline toast appears only when endOfExtCmd returns false. The screen
				// finishes either way.
				if (!mExtCmdService.endOfExtCmd(this, NgnExtCmdService.eExtCmdStatus.StatusNumError)) {
					showCustomToast(getString(R.string.Decline));
				}
				finish();

			}

		}
		else {
			//Check if the current running mode has changed
			String lastKnownRunMode = mConfigurationService.getString("IVES_RUN_MODE.", "");
			// The run mode is stored as an enum constant name. An empty value means none was saved
			// yet, so the comparison is skipped.
			if(!lastKnownRunMode.equals("")) {
				Engine.eRunningMode currentRunningMode = Engine.getRunMode();
				// valueOf throws IllegalArgumentException if the stored text is not a constant
				// name of eRunningMode.
				Engine.eRunningMode lastKnownMode = Engine.eRunningMode.valueOf(lastKnownRunMode);
				Log.d(TAG, "currentRunningMode: " + currentRunningMode);
				Log.d(TAG, "lastKnownMode: " + lastKnownMode);

				if (!currentRunningMode.equals(lastKnownMode)) {
					mSipService.stopStack();
					Log.d(TAG, "stopStack");
				}
			}

			// Checked after the possible stopStack. If the run mode changed, the stack was just
			// stopped and this branch shows the failure instead of the dialer.
			if (mSipService.isRegistered())
			{
				mExtCmdService.endOfExtCmd(this, NgnExtCmdService.eExtCmdStatus.StatusTrue);
				mScreenService.show(ScreenTabDialer.class);
			}
			else{
				Log.d(TAG, "SIP SERVICE NOT REGISTERED, SHOW SCREENLOGIN");
				mScreenService.show(ScreenLogin.class);
				RegisterFailedView(failedType.IDENT_ERROR_NO_ACCOUNT);
			}
		}
		return true;
	}

	/**
	 * Also marks the notification state as not connected. It reloads the first-launch flag because
	 * it is the return path after every failure.
	 */
	private void loadView(){
		Log.v(TAG, "loadView()");
		Log.v(TAG, "is first launch ? " + mConfigurationService.getBoolean("IVES_IS_FIRST_LAUNCH.", true));
		mNetwokBroadcastRecv.broadcastNotifStateKO();

		if (mConfigurationService != null) {
			mIsFirstLaunch = mConfigurationService.getBoolean("IVES_IS_FIRST_LAUNCH.", true);
		}

		Log.d(TAG, "isHomeDisplayed: " + isHomeDisplayed);

		// After the first launch, home is skipped. On the first launch, home is shown until the
		// user presses sign-in, which sets isHomeDisplayed to false.
		if (!mIsFirstLaunch) {
			loadLoginView();

		} else {
			if (isHomeDisplayed) {
				loadIsFirstLaunchView();
			}
			else {
				loadLoginView();
			}
		}
	}

	/**
	 * The home view is inflated once and reused. Its listeners are set again on each call,
	 * replacing the previous ones on the same buttons.
	 */
	private void loadIsFirstLaunchView(){
		Log.v(TAG, "loadIsFirstLaunchView()");

		djanah.setNavigateIntent(false);
		isHomeDisplayed = true;

		// Reusing the inflated view keeps the same widgets, so fields read later refer to the same
		// instances.
		if (mViewHome == null) {
			mViewHome = mInflater.inflate(R.layout.view_login_v3_home, null);
		}

		mMainLayout.removeAllViews();
		mMainLayout.addView(mViewHome);

		buttonSignIn = ((Button) mViewHome.findViewById(R.id.view_login_v3_b_signin_btn));

		buttonCreateAccount = ((Button) mViewHome.findViewById(R.id.view_login_createaccount_btn));
		buttonCreateAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any value other than 1, including the fallback used when the broadcast lacks the
				// extra, shows the not-allowed toast instead.
				if (accessGranted == 1) {
					Log.v(TAG, "Create Account Button clicked.");
					// ScreenTabWebviewDisplay puts the portal home in front of this page parameter.
					StringBuilder sb = new StringBuilder();
					sb.append("&page=create_account.php");
					Log.v(TAG,"URL TO OPEN = " + sb);
					Intent myIntent = new Intent(getApplicationContext(), ScreenTabWebviewDisplay.class);
					// Create extra
					myIntent.putExtra(ScreenTabWebviewDisplay.BUNDLE_EXTRA_TITLE, R.string.web_create_account);
					// Right-to-left layouts append a second parameter. For example, the final
					// string becomes "&page=create_account.php&dir_rtl=true".
					if (Engine.getLayoutDirection() == LayoutDirection.RTL){
						sb.append("&dir_rtl=true");
					}
					myIntent.putExtra(ScreenTabWebviewDisplay.BUNDLE_EXRA_URL, sb.toString());
					myIntent.putExtra(ScreenTabWebviewDisplay.BUNDLE_CLEAR_WEBVIEW_ON_STOP, false);
					djanah.setNavigateIntent(true);
					startActivity(myIntent);

				} else {
					showCustomToast(getString(R.string.ip_not_allowed_to_connect));
				}
			}
		});

		buttonSignIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (accessGranted == 1) {
					Log.v(TAG, "Signin Button clicked");
					loadLoginView();
				} else {
					showCustomToast(getString(R.string.ip_not_allowed_to_connect));
				}
			}
		});


		TextView privacyPolicyLink = mViewHome.findViewById(R.id.view_login_v3_home_privacy_policy);
		privacyPolicyLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri address = Uri.parse(getResources().getString(R.string.privacy_policy_url));
				Intent openLinkIntent = new Intent(Intent.ACTION_VIEW, address);
				startActivity(openLinkIntent);
			}
		});

	}

	/**
	 * Shows the sign-in form. It fills the fields from saved credentials when remember-me is on,
	 * wires the connect paths, and may start connecting immediately when auto-login is active.
	 */
	private void loadLoginView(){
		Log.v(TAG, "loadLoginView()");
		isHomeDisplayed = false;

		// Inflated once. The listeners and field references below are reassigned on every call,
		// because later code (validation, the toast offset) reads these fields.
		if (mViewLogin == null) {
			mViewLogin = mInflater.inflate(R.layout.view_login_v3_signin, null);
		}
		mMainLayout.removeAllViews();
		mMainLayout.addView(mViewLogin);
		getSoftbuttonsbarHeight();
		mTopLayoutViewLogin = (RelativeLayout) findViewById(R.id.view_login_v3_signin_top_layout);

		// The listener is registered for this activity on each call to loadLoginView.
		KeyboardVisibilityEvent.setEventListener(
				ScreenLogin.this,
				new KeyboardVisibilityEventListener() {
					@Override
					public void onVisibilityChanged(boolean isOpen) {
						// hide the top layout while the keyboard is shown
						if (isOpen){
							mTopLayoutViewLogin.setVisibility(View.GONE);
						}
						else{
							mTopLayoutViewLogin.setVisibility(RelativeLayout.VISIBLE);
						}
					}
				});


		buttonLogin = ((Button) mViewLogin.findViewById(R.id.view_login_v3_c_signin_btn));
		buttonLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.v(TAG, "Connect Button clicked.");
				FirebaseCrashlytics.getInstance().log("ScreenLogin: Connect Button clicked.");
				mLogin = editTextLogin.getText().toString().trim();
				mPassword = editTextPassword.getText().toString().trim();

				// The trimmed text is stored before the access check, so mLogin/mPassword change
				// even when access is refused.
				if (accessGranted == 1) {
					if (areLoginFieldsValid()) {
						mInputMethodManager.hideSoftInputFromWindow(mViewLogin.getWindowToken(), 0);
						// Clearing the external-command fields sends loadConnectingView down the
						// typed-credentials branch. Setting remember-me makes the next onResume
						// able to skip the form once SIP is valid.
						mExtCmdService.resetExtCmdFields(true);
						Log.d(TAG, "Set NgnConfigurationEntry.IDENTITY_REMEMBER_ME (autologin) to true");
						mConfigurationService.putBoolean("IDENTITY_REMEMBER_ME.", true);
						SaveConfig();
						loadConnectingView();
					}
				} else {
					showCustomToast(getString(R.string.ip_not_allowed_to_connect));
				}
			}
		});

		// Get the localized url to be opened depending on the current locale
		liveChatLayout = mViewLogin.findViewById(R.id.view_login_v3_c_live_chat_btn);
		liveChatLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String localizedUrl = "";
					// Picks one of four URLs from two tests: a French default locale versus any
					// other language, and pre-production run mode versus any other mode.
					if (Locale.getDefault().getLanguage().equalsIgnoreCase("fr")){
						if (Engine.getRunMode() == Engine.eRunningMode.RUN_IN_PRE_PROD){
							localizedUrl = "https://user2.relay-service.example:444/cavuser_invitation.php?hash=INVITATION_HASH_FR&lang=fr";
						}
						else{
							localizedUrl = "https://user.relay-service.example/cavuser_invitation.php?hash=INVITATION_HASH_FR&lang=fr";
						}
					}
					else{
						if (Engine.getRunMode() == Engine.eRunningMode.RUN_IN_PRE_PROD){
							localizedUrl = "https://user2.relay-service.example:444/cavuser_invitation.php?hash=INVITATION_HASH_EN&lang=en";
						}
						else{
							localizedUrl = "https://user.relay-service.example/cavuser_invitation.php?hash=INVITATION_HASH_EN&lang=en";
						}
					}
					Log.d(TAG, "onClick: LiveChat localizedUrl= " + localizedUrl);
					Intent intentLive = new Intent(Intent.ACTION_VIEW);
					intentLive.setData(Uri.parse(localizedUrl));
					startActivity(intentLive);
				}
			}
		);

		editTextLostPassword = ((TextView) mViewLogin.findViewById(R.id.view_login_v3_signin_lostpassword_text));
		noPasswordErrorText = ((TextView) mViewLogin.findViewById(R.id.password_textInputLayout_text_error));
		noUsernameErrorText = ((TextView) mViewLogin.findViewById(R.id.login_textInputLayout_text_error));


		editTextLostPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.v(TAG, "editTextLostPassword");

				if (accessGranted == 1) {
					loadLostPasswordView();
				} else {
					showCustomToast(getString(R.string.ip_not_allowed_to_connect));
				}
			}
		});

		TextView privacyPolicyLink = mViewLogin.findViewById(R.id.view_login_v3_signin_privacy_policy);
		privacyPolicyLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri address = Uri.parse(getResources().getString(R.string.privacy_policy_url));
				Intent openLinkIntent = new Intent(Intent.ACTION_VIEW, address);
				startActivity(openLinkIntent);
			}
		});

		// Loaded before the remember-me check below decides whether to show them. They also serve
		// as the credentials for an immediate auto-login.
		mLogin = mConfigurationService.getString("PROVISIONING_LOGIN.", "");
		mPassword = mConfigurationService.getString("PROVISIONING_PWD.", "");

		mLoginInputLayout = ((TextInputLayout) mViewLogin.findViewById(R.id.view_login_v3_c_input_login_container));
		mPasswordInputLayout = ((TextInputLayout) mViewLogin.findViewById(R.id.view_login_v3_c_input_password_container));
		editTextLogin = ((EditText) mViewLogin.findViewById(R.id.view_login_v3_c_input_login));
		editTextPassword = ((EditText) mViewLogin.findViewById(R.id.view_login_v3_c_input_password));

		editTextPassword.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any edit, including deleting the last character, clears the password error.
				mPasswordInputLayout.setErrorEnabled(false);
				noPasswordErrorText.setVisibility(View.GONE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		editTextLogin.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Unlike the password watcher, the login error is cleared only while the field is
				// non-empty.
				if (s.length() > 0) {
					mLoginInputLayout.setErrorEnabled(false);
					noUsernameErrorText.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});


		editTextPassword.setImeOptions(EditorInfo.IME_ACTION_GO);
		// Same steps as the connect button, triggered by the keyboard's Go action.
		editTextPassword.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_GO) {
				Log.v(TAG, "Connect Button clicked.");
				mLogin = editTextLogin.getText().toString().trim();
				mPassword = editTextPassword.getText().toString().trim();

				if (accessGranted == 1) {
					if (areLoginFieldsValid()) {
						mInputMethodManager.hideSoftInputFromWindow(mViewLogin.getWindowToken(), 0);
						mExtCmdService.resetExtCmdFields(true);
						Log.d(TAG, "Set NgnConfigurationEntry.IDENTITY_REMEMBER_ME (autologin) to true");
						mConfigurationService.putBoolean("IDENTITY_REMEMBER_ME.", true);
						SaveConfig();
						loadConnectingView();
					}
				} else {
					showCustomToast(getString(R.string.ip_not_allowed_to_connect));
				}
			}
			// Returning false lets the editor still apply its default Go behaviour after this
			// handling.
			return false;
		});

		rememberMeCheckbox = (CheckBox) mViewLogin.findViewById(R.id.remember_me_checkBox);
		// Saved credentials are shown only when remember-me is on and both saved values are
		// non-empty. When it is off, both fields are cleared.
		if (mConfigurationService.getBoolean("CHECKBOX_REMEMBER_ME.", false)) {
			rememberMeCheckbox.setChecked(true);

			if (!TextUtils.isEmpty(mLogin) && !TextUtils.isEmpty(mPassword)) {
				editTextLogin.setText(mLogin);
				editTextPassword.setText(mPassword);
			}
		} else {
			rememberMeCheckbox.setChecked(false);
			editTextLogin.setText("");
			editTextPassword.setText("");
		}

		rememberMeCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				// Only persists the checkbox state. Credentials are written separately on
				// REGISTRATION_OK.
				mConfigurationService.putBoolean("CHECKBOX_REMEMBER_ME.", isChecked, true);
			}
		});

		Log.d(TAG, "autologin : " + mAutoLogin);
		FirebaseCrashlytics.getInstance().log("ScreenLogin autologin");

		// Needs both the auto-login flag and non-empty saved credentials. For example, with a
		// saved login but an empty password, the form just stays on screen.
		if ( mAutoLogin  && !TextUtils.isEmpty(mLogin) && !TextUtils.isEmpty(mPassword))
		{
			mExtCmdService.resetExtCmdFields(true);
			loadConnectingView();
		}
	}

	private void loadLostPasswordView(){
		mScreenService.show(ScreenLostPassword.class);
	}

	/**
	 * Shows the connecting view and starts provisioning. The credential source is chosen in this
	 * order: a non-empty external-command hash, then a non-empty external-command login with its
	 * password, then the fields mLogin/mPassword.
	 */
	private void loadConnectingView(){
		String hash = mExtCmdService.getExtCmdOutCallHash();
		String Login = mExtCmdService.getExtCmdLogin();
		String Pwd  = mExtCmdService.getExtCmdPwd();

		// Re-arms RegisterFailedView for this attempt.
		mHaveFailed = false;
		Log.v(TAG, "loadConnectingView() hash:" +  hash );
		if (mViewConnecting == null) {
			mViewConnecting = mInflater.inflate(R.layout.view_connecting, null);
		}
		mMainLayout.removeAllViews();
		mMainLayout.addView(mViewConnecting);

		// Looked up from the activity after the connecting view has been added to the container,
		// so the search can find it.
		if (mProgressBar == null) {
			mProgressBar = (ProgressBar) findViewById(R.id.progressBar_connecting);
		}
		mProgressBar.setIndeterminate(true);

		if (mProgress == null){
			mProgress = (TextView) mViewConnecting.findViewById(R.id.view_connecting_info_textView);
		}

		boolean bConnect;

		// If either the external-command login or password is null, the typed credentials are
		// used. An empty external-command login also falls back to them.
		if (hash != null && !hash.equals("")) {
			bConnect = getProvisioningHash();
		}
		else if (Login != null && (Pwd != null)) {
			if (!Login.equals("")) {
				bConnect = getProvisioning(Login, Pwd);
			}
			else {
				bConnect = getProvisioning(mLogin, mPassword);
			}
		}
		else {
			bConnect = getProvisioning(mLogin, mPassword);
		}

		// bConnect is false only when building Provisioning threw. Auto-login is then turned off
		// and saved, so returning to the form does not retry in a loop.
		if (!bConnect) {
			showCustomToast(getString(R.string.invalid_account_or_network_access_failed));
			mConfigurationService.putBoolean("IDENTITY_REMEMBER_ME.", false);
			mAutoLogin = false;
			SaveConfig();
			loadView();
		}
		else
		{
			UtilsNetworkBroadcast.refreshNotifStateIcon();
		}

	}

	/**
	 * Returns true once the Provisioning object is constructed without an exception. The field
	 * keeps it, and onDestroy uses it to decide whether to cancel Volley requests.
	 */
	protected boolean getProvisioning(String p_Login, String p_Password) {

		Log.d(TAG, "getProvisioning: " + p_Login);
		FirebaseCrashlytics.getInstance().log("getProvisioning");

		boolean bRet = true;

		if (mNetwokBroadcastRecv != null) {
			mNetwokBroadcastRecv.start();
		}

		try {
			// The password is written to configuration before Provisioning is built, so it is
			// stored even if construction then throws.
			mConfigurationService.putString("IDENTITY_PASSWORD.", p_Password);
			mProvisioning = new Provisioning(getApplicationContext(), p_Login, p_Password);

		} catch (Exception e) {
			Log.e(TAG, "getProvisioning failed :" + e.getMessage());
			FirebaseCrashlytics.getInstance().recordException(e);
			bRet = false;
		}
		return bRet;
	}

	/**
	 * Same as getProvisioning but builds Provisioning from the application context alone, for the
	 * hash path.
	 */
	protected boolean getProvisioningHash() {

		Log.d(TAG, "getProvisioningHash ");


		boolean bRet = true;

		if (mNetwokBroadcastRecv != null) {
			mNetwokBroadcastRecv.start();
		}

		try {
			mProvisioning = new Provisioning(getApplicationContext());

		} catch (Exception e) {
			Log.e(TAG, "getProvisioningHash failed :" + e.getMessage());
			bRet = false;
		}
		return bRet;

	}
	/**
	 * Always returns true. A failed commit is only logged, so callers cannot detect it.
	 */
	private boolean SaveConfig(){
		if (!mConfigurationService.commit()) {
			Log.e(TAG, "Failed to commit() configuration");
		}
		return true;
	}

	/**
	 * Routes network and registration broadcasts into this screen. Each failure event marks the
	 * notification state as not connected and, unless the app is exiting, calls
	 * RegisterFailedView.
	 */
	private class MyUtilsNetworkBroadcast extends UtilsNetworkBroadcast {

		@Override
		public void handleNetworkEvent(Intent intent) {

			String action = intent.getAction();

			if (NgnNetworkEventArgs.ACTION_NETWORK_EVENT.equals(action)) {
				final NgnNetworkEventArgs args = intent.getParcelableExtra(NgnNetworkEventArgs.EXTRA_EMBEDDED);
				// A broadcast without the embedded event arguments is dropped.
				if (args == null) {
					Log.e(TAG, "Invalid event args");
					return;
				}
				final NgnNetworkEventTypes eventType = args.getEventType();
				Log.d(TAG, "BroadcastReceiver onReceive network event  action[" + action + "] event[" + eventType + "] " );

				switch (eventType) {
					// Of the network event types, only a disconnection is acted on.
					case NETWORK_DISCONNECTED:
						broadcastNotifStateKO();
						// Skipping the failure view while the app is exiting avoids reloading
						// views or showing toasts during shutdown.
						if (!mScreenService.appIsExit()) {
							RegisterFailedView(failedType.NETWORK_ERROR);
						}
						break;

				}
			}


			if (UtilsNetworkBroadcast.ACTION_REGISTRATION_CHANGED.equals(action)) {

				final NgnRegistrationEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
				if (args == null) {
					Log.e(TAG, "Invalid event args");
					return;
				}

				final NgnRegistrationEventTypes eventType = args.getEventType();
				Log.d(TAG, "BroadcastReceiver onReceive registration event  action[" + action + "] event[" + eventType +  "] ");

				switch (eventType) {
					case REGISTRATION_INPROGRESS:
						Log.v(TAG, "Registration in progress ");
						break;
					case UNREGISTRATION_INPROGRESS:
						broadcastNotifStateKO();
						Log.v(TAG, "Unregistration in progress ");
						break;
					case UNREGISTRATION_OK:
						broadcastNotifStateKO();
						Log.v(TAG, "unregistration ");
						if (!mScreenService.appIsExit()) {
							RegisterFailedView(failedType.IDENT_ERROR);
						}
						break;

					case UNREGISTRATION_NOK:
						broadcastNotifStateKO();
						Log.v(TAG, "Unregistration failed");
						break;

					// This is the success path. Credentials are saved only for a normal login, the
					// external-command credentials are cleared, then services start, defaults are
					// set and the main screen opens.
					case REGISTRATION_OK: // register Ok
						if (!mScreenService.appIsExit()) {
							Log.d(TAG, "Registration OK");
							FirebaseCrashlytics.getInstance().log("ScreenLogin SIP Registration OK");

							UtilsNetworkBroadcast.refreshNotifStateIcon();
							broadcastNotifStateOK();

							// When an external command supplied a hash or login, mLogin/mPassword
							// may not be what was used, so nothing is saved.
							if (mExtCmdService.getExtCmdOutCallHash().equals("") && mExtCmdService.getExtCmdLogin().equals("")) {
								mConfigurationService.putString("PROVISIONING_LOGIN.", mLogin, true);
								mConfigurationService.putString("PROVISIONING_PWD.", mPassword, true);
								SaveConfig();
							}

							// Clearing the external credentials here makes a later
							// loadConnectingView fall back to the typed ones.
							mExtCmdService.setExtCmdLogin("");
							mExtCmdService.setExtCmdPwd("");

							startServices();
							setDefaultConfig();
							LoadMainScreen();
						}
						break;
					case REGISTRATION_NOK: //Network error
						broadcastNotifStateKO();
						if (!mScreenService.appIsExit()) {
							RegisterFailedView(failedType.NETWORK_ERROR);
						}
						break;

					case REGISTRATION_IDENT_NOK: // register NOK
						broadcastNotifStateKO();
						if (!mScreenService.appIsExit()) {
							RegisterFailedView(failedType.IDENT_ERROR);
						}
						break;

					case REGISTRATION_NOK_INCORRECT_PASSWORD:
						broadcastNotifStateKO();
						if (!mScreenService.appIsExit()) {
							RegisterFailedView(failedType.IDENT_ERROR_INCORRECT_PASSWORD);
						}
						break;
					case REGISTRATION_NOK_INVALID_ACCOUNT:
						broadcastNotifStateKO();
						if (!mScreenService.appIsExit()) {
							RegisterFailedView(failedType.IDENT_ERROR_INVALID_ACCOUNT);
						}
						break;
					case REGISTRATION_NOK_NO_ACCOUNT:
						broadcastNotifStateKO();
						if (!mScreenService.appIsExit()) {
							RegisterFailedView(failedType.IDENT_ERROR_NO_ACCOUNT);
						}
						break;
				}
			}
		}
	}

	/**
	 * Synchronized with the mHaveFailed check, so only the first failure reported after
	 * loadConnectingView acts. Network, number and default failures finish the screen when a web
	 * view is running the external command; identity failures leave it open in that case.
	 */
	private synchronized void RegisterFailedView(failedType type) {
		Log.v(TAG, "RegisterFailedView type:" +  type);
		if (!mHaveFailed) { // Avoid double call that can generates two notification
			mHaveFailed = true;
		}

		else {
			return;
		}

		// Read once. It decides between returning to the login views and finishing the activity.
		boolean bWebView = mExtCmdService.isWebViewExecuteExtCmd();

		switch (type)
		{
			// The two types share one branch. The toast shows only when endOfExtCmd returns false,
			// but the view change happens either way.
			case NETWORK_ERROR:
			case IDENT_ERROR:

				if (!mExtCmdService.endOfExtCmd(this, NgnExtCmdService.eExtCmdStatus.StatusNetworkError)) {
					showCustomToast(getString(R.string.view_connecting_network_failed));
				}
				mAutoLogin = false; // Avoid loop in this case
				if (!bWebView){
					mAutoLogin = false; // To avoid internet loop call
					loadView();
				}
				else{
					finish();
				}
				break;

			// HASH_ERROR has no break, so it reports the hash status and then runs the NUM_ERROR
			// branch, which reports the number status as well. The view change there happens only
			// when that second endOfExtCmd returns false.
			case HASH_ERROR:
				mExtCmdService.endOfExtCmd(this, NgnExtCmdService.eExtCmdStatus.StatusHashError);
			case NUM_ERROR:
				if (!mExtCmdService.endOfExtCmd(this, NgnExtCmdService.eExtCmdStatus.StatusNumError)) {
					if (!bWebView) {
						mAutoLogin = false; // To avoid internet loop call
						loadView();
					}
					else
					{
						finish();
					}
				}

				break;
			// The three identity cases differ only in their toast text. All report the identity
			// status and return to the views only when no web view is running the command.
			case IDENT_ERROR_INCORRECT_PASSWORD:
				if (!mExtCmdService.endOfExtCmd(this, NgnExtCmdService.eExtCmdStatus.StatusIdentError)) {
					showCustomToast(getString(R.string.view_connection_ident_error_incorrect_password));
				}
				if (!bWebView) {
					mAutoLogin = false; // To avoid internet loop call
					loadView();
				}
				break;
			case IDENT_ERROR_INVALID_ACCOUNT:
				if (!mExtCmdService.endOfExtCmd(this, NgnExtCmdService.eExtCmdStatus.StatusIdentError)) {
					showCustomToast(getString(R.string.view_connecting_ident_error_invalid_account));
				}
				if (!bWebView) {
					mAutoLogin = false; // To avoid internet loop call
					loadView();
				}
				break;
			case IDENT_ERROR_NO_ACCOUNT:
				if (!mExtCmdService.endOfExtCmd(this, NgnExtCmdService.eExtCmdStatus.StatusIdentError)) {
					showCustomToast(getString(R.string.view_connecting_ident_error_no_account));
				}
				if (!bWebView) {
					mAutoLogin = false; // To avoid internet loop call
					loadView();
				}
				break;
			// No declared failure type reaches this branch unless the enum gains a constant not
			// handled above.
			default:
				if (!mExtCmdService.endOfExtCmd(this, NgnExtCmdService.eExtCmdStatus.StatusIdentError)){
					if (!bWebView) {
						mAutoLogin = false; // To avoid internet loop call
						loadView();
					}
					else
					{
						finish();
					}

				}
				break;

		}

	}

	/**
	 * Difference between the real and the usable display height in pixels. For example, real 2340
	 * and usable 2214 give 126. It returns 0 when the usable height is not smaller or the API
	 * level is below the check.
	 */
	private int getSoftbuttonsbarHeight(){
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
			// getRealMetrics is only available with API 17 and +
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int usableHeight = metrics.heightPixels;

			getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

			int realHeight = metrics.heightPixels;
			if (realHeight > usableHeight)
				return realHeight - usableHeight;
			else
				return 0;
		}
		return 0;
	}

	/**
	 * Writes chat text defaults only for settings that have never been saved. The "_SAVED." keys
	 * act as markers, so values the user chose later are left alone.
	 */
	private void setDefaultConfig(){


		// Set a default text size if none is saved yet
		if (mConfigurationService.getString("IVES_TCHAT_FONT_SIZE_SAVED.", null)==null){
			// small text size for phones, normal text size for tablets
			int[] smallList = getResources().getIntArray(R.array.text_size_small);
			int[] normalList = getResources().getIntArray(R.array.text_size_normal);
			// The first entry of each size array is the default. Tablets get the normal list and
			// phones get the small list.
			int smallTextSize = smallList[0];
			int normalTextSize = normalList[0];

			if (mScreenService.isTablet(this)){
				Log.d(TAG, "Pas de taille de texte memorisee, on met pour tablette: " + normalTextSize);
				mConfigurationService.putFloat("IVES_TCHAT_FONT_SIZE.", normalTextSize, true);
				mConfigurationService.putString("IVES_TCHAT_FONT_SIZE_SAVED.", "text_size_normal", true);
			}
			else {
				Log.d(TAG, "Pas de taille de texte memorisee, on met pour smartphone: " + smallTextSize);
				mConfigurationService.putFloat("IVES_TCHAT_FONT_SIZE.", smallTextSize, true);
				mConfigurationService.putString("IVES_TCHAT_FONT_SIZE_SAVED.", "text_size_small", true);
			}

		}

		if (mConfigurationService.getString("IVES_TCHAT_FONT_COLOR_SAVED.", null)==null){
			Log.d(TAG, "Pas de couleur de texte memorisee, on met par defaut.");
			String[] resArray = getResources().getStringArray(R.array.text_colorset_1);
			String textColor = resArray[0];
			String bgColor = resArray[1];
			// Colors are "#"-prefixed hex strings parsed as base 16. For example, "#FFFFFF"
			// becomes 16777215. The same background and text values fill both the primary and the
			// second chat color keys.
			Long colorBackground = Long.parseLong(bgColor.replace("#",""), 16);
			Long colorText = Long.parseLong(textColor.replace("#",""), 16);

			Log.d(TAG, "textColor: " + textColor + " , backgroundColor: " + bgColor);

			mConfigurationService.putLong("IVES_TCHAT_FONT_BACK_COLOR.", colorBackground, true);
			mConfigurationService.putLong("IVES_SECOND_TCHAT_FONT_BACK_COLOR.", colorBackground, true);
			mConfigurationService.putLong("IVES_TCHAT_FONT_COLOR.", colorText, true);
			mConfigurationService.putLong("IVES_SECOND_TCHAT_FONT_COLOR.", colorText, true);
			mConfigurationService.putString("IVES_TCHAT_FONT_COLOR_SAVED.", "text_colorset_1", true);
		}

	}

	/**
	 * Called on the already-registered path in onResume and on REGISTRATION_OK, so it may run more
	 * than once per process. The contacts service is started only if it is not already running.
	 */
	private void startServices(){


		//START SERVICES Contacts and repeat tasks
		if(!isMyServiceRunning(DjanahContactsService.class)){
			Log.d(TAG, "DjanahContactsService is not running. Starting it.");
			startService(new Intent(getApplicationContext(), DjanahContactsService.class));
		}

		// Shared instance; the periodic call history request runs on the slow schedule.
		callHistoryThreadPool = CallHistoryThreadPool.getInstance();
		callHistoryThreadPool.launchPeriodically(CallHistoryThreadPool.HISTORY_REQUEST_SCHEDULE_SLOW);

		// Polls that djanah stops when the app stops (CallCenterService along with the user services).
		startService(new Intent(getApplicationContext(), CallCenterService.class));
		EventBus.getDefault().post(new VideoMailEvent(true));
		if (mConfigurationService.getBoolean("IVES_PREPAID_BALANCE_STATUS.", false))
			EventBus.getDefault().post(new PrepaidEvent(true));

	}

	/**
	 * Handles only the IP geolocation result action it was registered for in onCreate.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ( intent.getAction().equals(NgnLocationService.ACTION_IPGEOLOC_RESULT))
			{
				// When the extra is missing, the fallback differs from 1, so access stays refused
				// until a broadcast carries the value 1.
				int ipauth = intent.getIntExtra("ipauth",555);
				Log.d(TAG, "Got ipauth: " + ipauth);
				accessGranted = ipauth;

			}
		}
	};


	/**
	 * Shows a long custom toast centred with an offset. Before the sign-in form has been shown,
	 * the checkbox is null and both offsets are 0.
	 */
	private void showCustomToast(CharSequence info) {
		// Placed under the sign-in form's checkbox once that form was shown.
		int xOffset = rememberMeCheckbox != null ? rememberMeCheckbox.getLeft() : 0;
		// For example, a checkbox at top 400 with height 48 gives a vertical offset of 400 + 96 =
		// 496 from the centre.
		int yOffset = rememberMeCheckbox != null ? rememberMeCheckbox.getTop() + (rememberMeCheckbox.getHeight() * 2) : 0;
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_toast_layout, (ViewGroup) findViewById(R.id.toast_layout_container));

		TextView text = layout.findViewById(R.id.toast_message);
		text.setText(info);

		Toast toast = new Toast(getApplicationContext());
		toast.setView(layout);
		toast.setGravity(Gravity.CENTER, xOffset, yOffset);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Checks both fields every time, so each field's error marker is updated even when the other
	 * field is also empty. Returns true only when both have text.
	 */
	private boolean areLoginFieldsValid() {
		boolean isLoginFilled = true;
		boolean isPasswordFilled = true;

		if (editTextLogin.getText().length() == 0) {
			// The single-space error turns on the layout's error state without its own message;
			// the separate TextView shows the text.
			mLoginInputLayout.setError(" ");
			noUsernameErrorText.setVisibility(View.VISIBLE);

			isLoginFilled = false;
		} else {
			mLoginInputLayout.setErrorEnabled(false);
			noUsernameErrorText.setVisibility(View.GONE);
		}

		if (editTextPassword.getText().length() == 0) {
			mPasswordInputLayout.setError(" ");
			noPasswordErrorText.setVisibility(View.VISIBLE);
			isPasswordFilled = false;
		} else {
			mPasswordInputLayout.setErrorEnabled(false);
			noPasswordErrorText.setVisibility(View.GONE);
		}

		if (!isLoginFilled || !isPasswordFilled) {
			return false;
		}

		return true;
	}

	/**
	 * This screen shows no options menu.
	 */
	@Override
	public boolean hasMenu() {
		return false;
	}
}
