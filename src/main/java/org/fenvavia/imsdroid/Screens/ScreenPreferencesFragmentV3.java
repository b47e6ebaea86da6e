/*
 * Runs the account settings screen. The activity hosts a preference fragment that loads the user's
 * communication mode, video-mail options and e-mail address from the server, and restores the chat
 * text size and colour choices saved locally. Each change the user makes then goes back to the
 * server or into the configuration service. Loading starts as parallel requests from onCreateView.
 * Each reply fills its preferences and then sets a "terminated" flag, and the change handler only
 * sends server updates once that flag is set. Replies and errors converge on processFinishSuccess,
 * processFinishError and the hash-renewal callbacks, which re-enable switches, roll values back or
 * retry. Disconnecting wipes the stored session and finishes the activity with a result code the
 * caller reads.
 */
package org.fenvavia.imsdroid.Screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import fr.drasatra.canvrs.R;
import fr.drasatra.djanah.CustomDialog;
import fr.drasatra.djanah.MyEventBusIndex;
import fr.drasatra.djanah.djanah;
import fr.drasatra.engine.Engine;

import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;

import org.fenvavia.imsdroid.CallHistory.repository.CallHistoryRepository;
import org.fenvavia.imsdroid.Competence.Model.GetCompetence;
import org.fenvavia.imsdroid.Competence.retrofit.CompetenceService;
import org.fenvavia.imsdroid.Model.VideoMailSettings.VideoMailSettingsResponse;
import org.fenvavia.imsdroid.Retrofit.VideoMailSettingsService;
import org.fenvavia.imsdroid.Services.Impl.CommunicationModeService;
import org.fenvavia.imsdroid.Services.Impl.FCM.DeleteTokenService;
import org.fenvavia.imsdroid.Services.Impl.FCM.retrofit.APIBasicResponse;
import org.fenvavia.imsdroid.Services.Impl.FCM.retrofit.RestNotificationService;
import org.fenvavia.imsdroid.Utils.DrawableUtils;
import org.fenvavia.imsdroid.Utils.EventBusEvents.CompetenceEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.SetSkillEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.StatusEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.StoreCommunicationEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.VideoMailEvent;
import org.fenvavia.imsdroid.Utils.HashTempRenewal;
import org.fenvavia.imsdroid.Utils.IAsyncResponseJSON;
import org.fenvavia.imsdroid.Utils.RequestIdentifier;
import org.fenvavia.imsdroid.Utils.RetrofitClient;
import org.fenvavia.imsdroid.Utils.SeekBarPreference;
import org.fenvavia.imsdroid.Utils.TaskHttpConnection;
import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.sip.NgnSipSession;
import org.fenvavia.ngn.utils.PreferencesUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * Host activity that applies the theme and puts a SettingsFragment, built from the launching
 * intent's extras, over the whole content area. It returns RESULT_OK unless the fragment sets
 * another result before finishing it.
 */
public class ScreenPreferencesFragmentV3 extends PreferenceActivity {
    private static String TAG = ScreenPreferencesFragmentV3.class.getCanonicalName();

    protected ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so that the views created during creation
        // already use it.
        setTheme(PreferencesUtils.getThemePreferencesResId());
        super.onCreate(savedInstanceState);
        // Default result for the caller. The fragment overwrites it with 4, 5, 6 or the
        // disconnected code when it finishes the activity itself.
        setResult(RESULT_OK);

        // Display the fragment as the main content.
        SettingsFragment fragment = new SettingsFragment();
        // The extras carry the strings the fragment reads by key: the account SIP number,
        // registration state, about text, stack version and web home URL. The fragment reads them
        // without null checks, so the launching intent must supply them.
        fragment.setArguments(getIntent().getExtras());
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    protected void onPause() {
        Log.v(TAG, "ScreenPreferencesFragmentV3: onPause");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "ScreenPreferencesFragmentV3: onDestroy");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The engine singleton may not exist yet, so the screen service is only reached when it
        // does.
        if(Engine.getInstance() != null)
        {
            Engine.getInstance().getScreenService().lockScreen(this);
        }
    }
    /**
     * A PreferenceFragment, used to show the preferences.
     */
    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, IAsyncResponseJSON {
        /**
         * Configuration service shared by every handler below; it is assigned in onCreateView and
         * read by all later callbacks, so nothing that uses it may run before that.
         */
        private INgnConfigurationService mConfigurationService;
        private INgnSipService mSipService;
        private AlertDialog mAlertDialog;
        private PreferenceScreen screen;
        private ListPreference settingsCommunicationModeLP;
        private SwitchPreference vcoActivationSP;
        private SwitchPreference messagingNotificationSP;
        private SwitchPreference messagingActivationSP;
        private SeekBarPreference seekbarPreference;
        private EditTextPreference emailPreference;
        private CheckBoxPreference checkBoxPreferenceSizeSmall;
        private CheckBoxPreference checkBoxPreferenceSizeNormal;
        private CheckBoxPreference checkBoxPreferenceSizeLarge;
        private CheckBoxPreference checkBoxPreferenceSizeXLarge;
        private CheckBoxPreference checkBoxPreferenceColorSet1;
        private CheckBoxPreference checkBoxPreferenceColorSet2;
        private CheckBoxPreference checkBoxPreferenceColorSet3;
        private CheckBoxPreference checkBoxPreferenceColorSet4;
        private CheckBoxPreference checkBoxPreferenceColorSet5;
        private CheckBoxPreference checkBoxPreferenceColorSet6;
        private CheckBoxPreference checkBoxPreferenceColorSet7;

        /**
         * Filled in onCreateView. The change handler walks these lists to keep exactly one box
         * checked in each group: four sizes and seven colour sets.
         */
        private ArrayList<CheckBoxPreference> arrayCheckboxTextSizeSettings;
        private ArrayList<CheckBoxPreference> arrayCheckboxTextColorSettings;
        /**
         * Taken from the e-mail preference's dialog when that preference is clicked. The text
         * watcher and showEmailDialog use them afterwards.
         */
        private AlertDialog alertDlgEmailAddress;
        private Button btnPositiveEmailAddress;
        /**
         * Read once in onCreateView. clearConf uses this copy for the push-token deletion after
         * the disconnect handler has begun wiping the stored session.
         */
        private String hashTemp;
        private String mURLGetInfo;
        /**
         * Both flags stay false until the first server reply has been applied. This keeps the
         * preference writes made while loading from being sent back as if the user had changed
         * them.
         */
        private Boolean isCompetenceRequestTerminated = false;
        private Boolean isMessagingRequestTerminated = false;
        /**
         * Running HTTP tasks, kept so onPause can cancel them. mTaskHttpConnGetSkills holds the
         * user-info request started by getEmailAddress.
         */
        private TaskHttpConnection mTaskHttpConnGetSkills;
        private TaskHttpConnection mTaskHttpConnGetMessaging;
        private TaskHttpConnection mTaskHttpConnSetMessaging;
        private TaskHttpConnection mTaskHttpConnSetAccountInfo;
        private CommunicationModeService mCommunicationModeService;
        private View mInflatedView;
        private TextView etpTextView;
        /**
         * Last values read from the server. setUserMessagingDefaultValue uses them to roll a
         * switch or the duration back when saving fails; the duration is "60" until a reply
         * arrives.
         */
        private Boolean default_isVideoMailEnabled = false;
        private Boolean default_isNotificationEnabled = false;
        private String default_divertTimeout = "60";
        private FrameLayout progress;
        private IntentFilter filter;
        private static final int REQUEST_DELETE_ACCOUNT = 1;
        /**
         * Holds the identity password at index 0 and the provisioning password at index 1 as they
         * were before a change, so processFinishError can write them back.
         */
        private String[] mPreviousPasswords;
        EventBus eventBus = EventBus.builder().addIndex(new MyEventBusIndex()).build();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The arguments are the activity's intent extras; their keys name the preference
            // titles set just below.
            Bundle bundle = this.getArguments();

            /**
             * Settings information
             */
            Log.d(TAG,"Loading canvrs settings");
            addPreferencesFromResource(R.xml.canvrs_settings_main_preferences);
            (getPreferenceManager().findPreference("setting_account_number")).setTitle(bundle.getString("preference_account_sip_number"));
            // Titles for status, about and stack version come from the same bundle.
            setAboutInformation(bundle);

            // The filter lists the two skill-result actions. The receiver registered with it in
            // onResume reports the same outcomes that handleSetSkill receives through EventBus.
            filter = new IntentFilter();
            filter.addAction("event-set-skill-request-success");
            filter.addAction("event-set-skill-request-error");

            // The isRegistered check keeps a second onCreate on the same instance from registering
            // twice, which EventBus rejects with an exception.
            if(!EventBus.getDefault().isRegistered(this))
            {
                EventBus.getDefault().register(this);
            }

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The loading overlay is added on top of the list the framework inflated. It stays
            // until the first request reports success or error through hideLoading.
            mInflatedView = super.onCreateView(inflater, container, savedInstanceState);
            showLoading((ViewGroup)mInflatedView);

            screen = this.getPreferenceScreen();

            final Boolean hasFlash = getActivity().getApplicationContext().getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
            Log.d(TAG,"Flash available on device: " + hasFlash);

            // Devices without a camera flash lose the flash preference from the screen, so the
            // user cannot change it there.
            if (!hasFlash){
                //Hide flashing preference
                final SwitchPreference flashPreference = (SwitchPreference) getPreferenceManager()
                        .findPreference("settings_flashing_activation");
                screen.removePreference(flashPreference);
            }

            try {
                /**
                 * Settings - General tab - Accessibility
                 * Communication mode / VCO activation
                 */

                mConfigurationService = Engine.getInstance().getConfigurationService();
                /**
                 * Webview information
                 */
                hashTemp = mConfigurationService.getString("IVES_HASHTEMP.", "");
                Log.d(TAG, "hashTemp = " + hashTemp );
                // Base URL that getEmailAddress and storeUserAccountInformation extend with a page
                // parameter and an encoded query.
                mURLGetInfo = getArguments().getString("preference_webview_home");

                checkBoxPreferenceSizeSmall = (CheckBoxPreference) findPreference("text_size_small");
                checkBoxPreferenceSizeNormal = (CheckBoxPreference) findPreference("text_size_normal");
                checkBoxPreferenceSizeLarge = (CheckBoxPreference) findPreference("text_size_large");
                checkBoxPreferenceSizeXLarge = (CheckBoxPreference) findPreference("text_size_xlarge");

                checkBoxPreferenceColorSet1 = (CheckBoxPreference) findPreference("text_colorset_1");
                checkBoxPreferenceColorSet2 = (CheckBoxPreference) findPreference("text_colorset_2");
                checkBoxPreferenceColorSet3 = (CheckBoxPreference) findPreference("text_colorset_3");
                checkBoxPreferenceColorSet4 = (CheckBoxPreference) findPreference("text_colorset_4");
                checkBoxPreferenceColorSet5 = (CheckBoxPreference) findPreference("text_colorset_5");
                checkBoxPreferenceColorSet6 = (CheckBoxPreference) findPreference("text_colorset_6");
                checkBoxPreferenceColorSet7 = (CheckBoxPreference) findPreference("text_colorset_7");

                arrayCheckboxTextSizeSettings = new ArrayList<>();
                // The list order matches the preference keys from small to extra large; the
                // handler only relies on membership, not on this order.
                Collections.addAll(arrayCheckboxTextSizeSettings
                        , checkBoxPreferenceSizeSmall
                        ,checkBoxPreferenceSizeNormal
                        ,checkBoxPreferenceSizeLarge
                        ,checkBoxPreferenceSizeXLarge);


                arrayCheckboxTextColorSettings = new ArrayList<>();
                Collections.addAll(arrayCheckboxTextColorSettings
                        ,checkBoxPreferenceColorSet1
                        ,checkBoxPreferenceColorSet2
                        ,checkBoxPreferenceColorSet3
                        ,checkBoxPreferenceColorSet4
                        ,checkBoxPreferenceColorSet5
                        ,checkBoxPreferenceColorSet6
                        ,checkBoxPreferenceColorSet7);
                // Initialisation de la taille de la police
                String textSize = mConfigurationService.getString("IVES_TCHAT_FONT_SIZE_SAVED.",null);
                // The saved key is matched case-insensitively against each checkbox key, so a
                // stored "TEXT_SIZE_LARGE" checks text_size_large. With nothing saved, no box is
                // checked. These setChecked calls run before onResume registers the change
                // listener, so they persist without reaching the handler.
                if (textSize != null){
                    Log.d(TAG,"Initlisation textSize= "+textSize);
                    for (int i = 0; i<arrayCheckboxTextSizeSettings.size(); i++){
                        if (arrayCheckboxTextSizeSettings.get(i).getKey().equalsIgnoreCase(textSize)){
                            arrayCheckboxTextSizeSettings.get(i).setChecked(true);
                        }
                    }
                }
                // Initialisation de la couleur
                String textColor = mConfigurationService.getString("IVES_TCHAT_FONT_COLOR_SAVED.",null);
                // Colour sets are restored the same way from the key saved when a set was last
                // chosen.
                if (textColor != null){
                    Log.d(TAG,"Initialisation textColor: " + textColor);
                    for (int i = 0; i < arrayCheckboxTextColorSettings.size(); i++){
                        if (arrayCheckboxTextColorSettings.get(i).getKey().equalsIgnoreCase(textColor)){
                            arrayCheckboxTextColorSettings.get(i).setChecked(true);
                        }
                    }
                }

                // Three requests start here independently. A successful competence reply also
                // calls getMessagingValues again through processFinishSuccess, so the messaging
                // preferences can be filled twice.
                getCompetencesValues(hashTemp, mURLGetInfo);
                getEmailAddress(hashTemp, mURLGetInfo);
                getMessagingValues();

                /**
                 * Settings - QS&R tab
                 *
                 */

                // ### Hide number
                boolean hide_number_once=mConfigurationService.getBoolean("IVES_HIDE_NUMBER_ONCE.", false);
                CheckBoxPreference chk_hide_number_once = (CheckBoxPreference) findPreference("IVES_HIDE_NUMBER_ONCE.");
                chk_hide_number_once.setChecked(hide_number_once);

                boolean hide_number_everytime = mConfigurationService.getBoolean("IVES_HIDE_NUMBER_EVERYTIME.", false);
                CheckBoxPreference chk_hide_number_everytime = (CheckBoxPreference) findPreference("IVES_HIDE_NUMBER_EVERYTIME.");
                chk_hide_number_everytime.setChecked(hide_number_everytime);
             
            } catch (Exception e) {
                Log.e(TAG, "getCompetencesValues failed :" + e.getMessage());
            }

            return mInflatedView;
        }

        private void showLoading(ViewGroup viewGroup){
            // The overlay is a full-size FrameLayout with a centered spinner. It is kept in
            // progress so hideLoading can remove that same view.
            progress = new FrameLayout(viewGroup.getContext());

            FrameLayout.LayoutParams loading = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            loading.gravity = Gravity.CENTER;
            progress.addView(new ProgressBar(viewGroup.getContext()), loading);

            ViewGroup.LayoutParams progressParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            viewGroup.addView(progress, progressParams);
        }

        private void hideLoading() {
            // getView may be null once the fragment's view is gone, and progress is null if
            // showLoading never ran. In both cases there is nothing to remove.
            ViewGroup parent = (ViewGroup)getView();
            if (parent != null) {
                if (progress != null) {
                    parent.removeView(progress);
                }
            }
        }

        private void showAlertDialog(String p_message) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            final View v =  inflater.inflate(R.layout.progressbar_layout, null);

            AlertDialog.Builder lAlertDialogBuilder = new AlertDialog.Builder(getActivity());
            lAlertDialogBuilder.setView(v);
            mAlertDialog = lAlertDialogBuilder.create();
            // Any non-empty message shows the fixed password-change text resource, not p_message
            // itself. A null or empty message keeps the layout's own text.
            if (p_message != null && p_message.length()>0){
                //Display "resetting password" message
                TextView mEditText = (TextView) v.findViewById(R.id.progressBar_textView);
                mEditText.setText(R.string.settings_change_password_progressbar);
            }

            // The user cannot dismiss the dialog. It stays until hideAlertDialog runs after the
            // password request ends.
            mAlertDialog.setCancelable(false);
            mAlertDialog.setCanceledOnTouchOutside(false);
            mAlertDialog.show();

        }
        private void updateAlertDialogMessage (String p_message) {
            // With no dialog created yet, or a null message, nothing changes.
            if (mAlertDialog != null && p_message != null){
                mAlertDialog.setMessage(p_message);
            }
        }
        private void hideAlertDialog() {
            // Safe to call repeatedly: it only dismisses a dialog that exists and is showing.
            if (mAlertDialog != null) {
                if (mAlertDialog.isShowing()) {
                    mAlertDialog.dismiss();
                }
            }
        }
        @Override
        public void onResume() {
            super.onResume();

            // Registered here and removed in onPause, so preference edits are only handled while
            // the fragment is in the foreground.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            // setUserMessaging, the duration handler and storeUserMessagingInformation all rely on
            // this field being set.
            seekbarPreference = (SeekBarPreference) getPreferenceManager()
                    .findPreference("settings_video_messaging_duration");
            seekbarPreference.setText(getString(R.string.seconds));
            Intent intent = new Intent(getActivity().getApplicationContext(), CommunicationModeService.class);
            // BIND_AUTO_CREATE creates the service if needed. mBound records the immediate result,
            // and the connection callbacks update it when the service attaches or drops.
            mBound = getActivity().getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            // From Android 13 (API 33) the receiver is registered with an export flag, and
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out. Older versions use the
            // two-argument form.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                getActivity().getApplicationContext().registerReceiver(mMessageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            }else{
                getActivity().getApplicationContext().registerReceiver(mMessageReceiver, filter);
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            // Each stored HTTP task is cancelled if it was ever created, so its result is not
            // delivered to a fragment that has left the screen.
            if (mTaskHttpConnGetSkills != null){
                mTaskHttpConnGetSkills.cancel(true);
            }

            if (mTaskHttpConnGetMessaging != null){
                mTaskHttpConnGetMessaging.cancel(true);
            }

            if (mTaskHttpConnSetMessaging != null){
                mTaskHttpConnSetMessaging.cancel(true);
            }

            if (mTaskHttpConnSetAccountInfo != null){
                mTaskHttpConnSetAccountInfo.cancel(true);
            }
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            // Paired with the registration in onResume. Unregistering a receiver that is not
            // registered throws, so the two calls must stay in matching lifecycle callbacks.
            getActivity().getApplicationContext().unregisterReceiver(mMessageReceiver);


        }

        @Override
        public void onStop() {
            super.onStop();
            // Unbinds only when a bind succeeded, then clears the flag so a later stop does not
            // unbind twice.
            if(mBound)
            {
                getActivity().getApplicationContext().unbindService(mConnection);
                mBound = false;
            }
            EventBus.getDefault().unregister(this);

        }
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // The keys are the XML preference keys, plus the configuration keys used as preference
            // keys for the hide-number boxes. Keys not listed fall to default and are ignored.
            switch(key){
                case "settings_communication_mode":
                    Log.d(TAG, "Communication mode changed to Value = " + sharedPreferences.getString(key, ""));
                    // While loading, this flag is still false, so the value set from the server
                    // reply is not echoed back. After that, each user change goes through
                    // storeUserCompetences.
                    if(isCompetenceRequestTerminated){
                        Log.d(TAG,"send to server");
                        storeUserCompetences();
                    }
                    break;
                case  "settings_vco_activation":
                    Log.d(TAG, "VCO changed to Value = " + sharedPreferences.getBoolean(key, false));
                    // The VCO state is copied to the configuration service on every change,
                    // loading included; only the server side waits for the flag. Once sent, the
                    // switch stays disabled until a skill-result event re-enables it.
                    mConfigurationService.putBoolean("settings_vco_activation", vcoActivationSP.isChecked(),true);
                    if(isCompetenceRequestTerminated){
                        Log.d(TAG,"send to server");
                        vcoActivationSP.setEnabled(false);
                        storeUserCompetences();
                    }
                    break;
                case "settings_flashing_activation":
                    Log.d(TAG, "Flash notification changed to Value = " + sharedPreferences.getBoolean(key, false));
                    // Flash is purely local: it is copied to the configuration service with no
                    // server request.
                    mConfigurationService.putBoolean("IVES_FLASHING.", sharedPreferences.getBoolean(key, false),true);
                    break;
                case "settings_video_messaging_activation":
                    Log.d(TAG, "Video messaging changed to Value = " + sharedPreferences.getBoolean(key, false));
                    if(isMessagingRequestTerminated){
                        Log.d(TAG,"send to server");
                        // The switch is disabled until the save finishes. The Retrofit callbacks
                        // in storeUserMessagingInformation re-enable both messaging switches.
                        messagingActivationSP.setEnabled(false);
                        storeUserMessagingInformation(new RequestIdentifier(RequestIdentifier.RequestType.SET_MESSAGING_REQUEST, RequestIdentifier.MessagingInformationType.MESSAGING_ACTIVATION));
                    }
                    break;
                case "settings_video_messaging_notification":
                    Log.d(TAG, "Video messaging notification changed to Value = " + sharedPreferences.getBoolean(key, false));
                    if(isMessagingRequestTerminated){
                        Log.d(TAG,"send to server");
                        messagingNotificationSP.setEnabled(false);
                        storeUserMessagingInformation(new RequestIdentifier(RequestIdentifier.RequestType.SET_MESSAGING_REQUEST, RequestIdentifier.MessagingInformationType.MESSAGING_NOTIFICATION));
                    }
                    break;
                case "settings_video_messaging_duration":
                    Log.d(TAG, "Video messaging duration changed to Value = " + sharedPreferences.getString(key, "0"));
                    // The summary follows the stored string: a value of "45" shows as 45 followed
                    // by the localized word for seconds.
                    seekbarPreference.setSummary(sharedPreferences.getString(key, "0") + " " + getResources().getString(R.string.seconds));
                    if(isMessagingRequestTerminated){
                        Log.d(TAG,"send to server");
                        storeUserMessagingInformation(new RequestIdentifier(RequestIdentifier.RequestType.SET_MESSAGING_REQUEST, RequestIdentifier.MessagingInformationType.MESSAGING_TIMEOUT));
                    }
                    break;
                case "settings_email_address":
                    final String mNewEmail = sharedPreferences.getString(key, "");
                    final String mEmail = mConfigurationService.getString("IVES_EMAIL.", "");
                    Log.d(TAG, "Changement adresse mail previousmail: " + mEmail);
                    if(mNewEmail != ""){
                        Log.d(TAG, "Email address changed to: " + mNewEmail);
                        // The local value and summary are updated before any server answer. A
                        // server refusal is reported by a toast in processFinishError without
                        // changing them back.
                        mConfigurationService.putString("IVES_EMAIL.", mNewEmail,true);
                        emailPreference.setSummary(mNewEmail);
                        if (!Objects.equals(mEmail, mNewEmail) && !Objects.equals(mEmail, "")) {
                            storeUserAccountInformation(new RequestIdentifier(RequestIdentifier.RequestType.SET_EMAIL_ADDRESS));
                        }

                    }
                    break;
                case "settings_account_password":
                    final String mNewPassword = sharedPreferences.getString(key, "");
                    if (mNewPassword != null) {
                        Log.d(TAG, "Password changed.");
                    }
                    // Restored if the server refuses the new password.
                    mPreviousPasswords = new String[]{mConfigurationService.getString("IDENTITY_PASSWORD.", ""),
                            mConfigurationService.getString("PROVISIONING_PWD.", "")};
                    // Both stored passwords are replaced before the request, because
                    // storeUserAccountInformation reads the new one from the configuration
                    // service.
                    mConfigurationService.putString("IDENTITY_PASSWORD.", mNewPassword, true);
                    mConfigurationService.putString("PROVISIONING_PWD.", mNewPassword, true);
                    storeUserAccountInformation(new RequestIdentifier(RequestIdentifier.RequestType.SET_ACCOUNT_PASSWORD));
                    break;
                case "text_size_small":
                case "text_size_normal":
                case "text_size_large":
                case "text_size_xlarge":
                    // A true value means this box was just ticked; false means it was unticked,
                    // either by the user or by the loop below unticking the others.
                    if (sharedPreferences.getBoolean(key, false)){
                        //The user selected a new textsize
                        for (int i = 0; i< arrayCheckboxTextSizeSettings.size(); i++ ){
                            // The matching box stores its size, and every other box is unchecked.
                            // Each unchecking fires this handler again with false, which finds the
                            // newly ticked box still checked and changes nothing.
                            if (arrayCheckboxTextSizeSettings.get(i).getKey() == key){
                                //Retrieve text size
                                int arrayTextSizeId = DrawableUtils.getArray(getActivity().getApplicationContext(), arrayCheckboxTextSizeSettings.get(i).getKey());
                                int[] arrayTextSize= getResources().getIntArray(arrayTextSizeId);
                                // An empty array stores nothing, leaving the previous size in
                                // effect.
                                if (arrayTextSize.length>0){
                                    float textSize = arrayTextSize[0];
                                    Log.d(TAG,"Text size to apply: " + textSize);
                                    mConfigurationService.putFloat("IVES_TCHAT_FONT_SIZE.",textSize,true);
                                    mConfigurationService.putString("IVES_TCHAT_FONT_SIZE_SAVED.", arrayCheckboxTextSizeSettings.get(i).getKey(),true);
                                }

                            }else {
                                arrayCheckboxTextSizeSettings.get(i).setChecked(false);
                            }
                        }
                    }else{
                        //A text size is always necessary. So if the user tries to deselect one of the textsize settings, make sure one size is always selected
                        boolean isOneSizeAlreadyChecked = false;
                        int idx = -1;
                        for (int i = 0; i< arrayCheckboxTextSizeSettings.size(); i++ ) {
                            if (arrayCheckboxTextSizeSettings.get(i).isChecked()) {
                                isOneSizeAlreadyChecked = true;
                            }
                            if (arrayCheckboxTextSizeSettings.get(i).getKey().equalsIgnoreCase(key)){
                                idx = i;
                            }

                        }
                        if ( (!isOneSizeAlreadyChecked) && (idx != -1)){
                            //If no size is checked, then re-check the current size setting
                            arrayCheckboxTextSizeSettings.get(idx).setChecked(true);
                        }

                    }
                    break;

                case "text_colorset_1":
                case "text_colorset_2":
                case "text_colorset_3":
                case "text_colorset_4":
                case "text_colorset_5":
                case "text_colorset_6":
                case "text_colorset_7":
                    // Colour sets follow the same one-of-seven rule as the sizes, with two values
                    // stored per set instead of one.
                    if (sharedPreferences.getBoolean(key, false)){
                        //A new setting for the color was chosen
                        for (int i = 0; i< arrayCheckboxTextColorSettings.size(); i++ ){
                            if (arrayCheckboxTextColorSettings.get(i).getKey() == key){
                                //Retrieve text color
                                int arrayColorItemId = DrawableUtils.getArray(getActivity().getApplicationContext(), arrayCheckboxTextColorSettings.get(i).getKey());
                                String[] arrayColorItem= getResources().getStringArray(arrayColorItemId);
                                // Each colour array holds the text colour at index 0 and the
                                // background colour at index 1, both as hex strings with an
                                // optional leading "#".
                                if (arrayColorItem.length>0){
                                    //Extract the text color and text background color
                                    String textColor = arrayColorItem[0];
                                    String textBackColor = arrayColorItem[1];
                                    Log.d(TAG,"Text color: " + textColor + " , text background color: " + textBackColor);

                                    //Prepare text background color to appropriate format
                                    Long backgroundColor = Long.parseLong(textBackColor.replace("#", ""), 16);
                                    Log.d(TAG,"backgroundColor: " + backgroundColor);

                                    //Prepare text color to appropriate format
                                    Long textcolor = Long.parseLong(textColor.replace("#", ""), 16);
                                    Log.d(TAG,"textcolor: " + textcolor);

                                    // The same pair goes to both the primary and the secondary
                                    // chat colour keys. The chosen set's key is saved so
                                    // onCreateView can restore the tick.
                                    mConfigurationService.putLong("IVES_TCHAT_FONT_BACK_COLOR.",backgroundColor,true);
                                    mConfigurationService.putLong("IVES_SECOND_TCHAT_FONT_BACK_COLOR.",backgroundColor,true);
                                    mConfigurationService.putLong("IVES_TCHAT_FONT_COLOR.",textcolor,true);
                                    mConfigurationService.putLong("IVES_SECOND_TCHAT_FONT_COLOR.",textcolor,true);
                                    mConfigurationService.putString("IVES_TCHAT_FONT_COLOR_SAVED.", arrayCheckboxTextColorSettings.get(i).getKey(),true);

                                }

                            }else {
                                arrayCheckboxTextColorSettings.get(i).setChecked(false);
                            }
                        }
                    }else{
                        //A text color is always necessary. So if the user tries to deselect one of the color settings, make sure one color is always selected
                        boolean isOneColorAlreadyChecked = false;
                        int idx = -1;
                        for (int i = 0; i< arrayCheckboxTextColorSettings.size(); i++ ) {
                            if (arrayCheckboxTextColorSettings.get(i).isChecked()) {
                                isOneColorAlreadyChecked = true;
                            }
                            if (arrayCheckboxTextColorSettings.get(i).getKey().equalsIgnoreCase(key)){
                                idx = i;
                            }

                        }
                        if ( (!isOneColorAlreadyChecked) && (idx != -1)){
                            //If no color is checked, then re-check the current color setting
                            arrayCheckboxTextColorSettings.get(idx).setChecked(true);
                        }

                    }
                    break;
                case "IVES_HIDE_NUMBER_ONCE.":
                    // Ticking one hide-number option stores true for it and unticks the other, so
                    // at most one stays ticked. The untick re-enters this handler under the other
                    // key, where isChecked is false and nothing more happens.
                    if ( (( (CheckBoxPreference) findPreference("IVES_HIDE_NUMBER_ONCE.")).isChecked()) ){
                        mConfigurationService.putBoolean("IVES_HIDE_NUMBER_ONCE.",true, true);
                        CheckBoxPreference chk_hide_number_everytime = (CheckBoxPreference) findPreference("IVES_HIDE_NUMBER_EVERYTIME.");
                        if (chk_hide_number_everytime.isChecked()){
                            chk_hide_number_everytime.setChecked(false);
                        }

                    }
                    break;
                case "IVES_HIDE_NUMBER_EVERYTIME.":
                    if ( (( (CheckBoxPreference) findPreference("IVES_HIDE_NUMBER_EVERYTIME.")).isChecked()) ){
                        mConfigurationService.putBoolean("IVES_HIDE_NUMBER_EVERYTIME.",true, true);
                        CheckBoxPreference chk_hide_number_once = (CheckBoxPreference) findPreference("IVES_HIDE_NUMBER_ONCE.");
                        if (chk_hide_number_once.isChecked()){
                            chk_hide_number_once.setChecked(false);
                        }

                    }
                    break;
                default:
                    break;
            }
        }

        @Subscribe
        public void handleSetSkill(SetSkillEvent setSkill){
            Log.d(TAG, "SetSkillEvent: " + setSkill.setSkill);
            if (setSkill.setSkill.equals("event-set-skill-request-success")) {
                processFinishSuccess(new RequestIdentifier(RequestIdentifier.RequestType.SET_SKILL_REQUEST));
            } else if(setSkill.setSkill.equals("event-set-skill-request-error")){
                processFinishError(new RequestIdentifier(RequestIdentifier.RequestType.SET_SKILL_REQUEST));
            }
        }

        private boolean isValidEmail(String target) {
            // Null or empty input is rejected before the Android e-mail pattern is tried.
            return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }

        private TextWatcher tw = new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Runs after each edit in the e-mail dialog. A valid address clears the error and
            // enables OK; an invalid one tints the field red, shows an error and disables OK, so
            // the preference cannot be saved. Any exception, such as the button not yet having
            // been captured, is only logged.
            public void afterTextChanged(Editable s) {

                try {
                    String email = s.toString();
                    if (isValidEmail(email)) {
                        etpTextView.setError(null);
                        etpTextView.getBackground().clearColorFilter();
                        etpTextView.invalidate();
                        btnPositiveEmailAddress.setEnabled(true);

                    } else {
                        etpTextView.getBackground().setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.SRC_IN);
                        etpTextView.invalidate();
                        etpTextView.setError(getString(R.string.settings_invalid_email));
                        btnPositiveEmailAddress.setEnabled(false);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception e:" + e);
                }
            }

        };

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            // super runs first so the default handling, such as opening the preference's dialog,
            // happens before the extra actions below.
            super.onPreferenceTreeClick(preferenceScreen, preference);

            if (preference.getKey() != null) {
                final String strPreferenceKey = preference.getKey();
                switch (strPreferenceKey) {
                    case "SOUND_HEARING_AIDS":
                    case "SOUND_SYSTEM_SETTINGS"://inside android settings
                        djanah.setNavigateIntent(true);
                        break;
                    case "settings_email_address":
                        // The dialog exists only once super has shown it, so the positive button
                        // is captured here for the text watcher and showEmailDialog.
                        alertDlgEmailAddress = (AlertDialog) emailPreference.getDialog();
                        btnPositiveEmailAddress = alertDlgEmailAddress.getButton(AlertDialog.BUTTON_POSITIVE);
                        break;

                    case "change_personal_info_preference":
                        Log.d(TAG, "Change personal info clicked !!!");
                        // Opens the web view screen with a title resource and a page parameter for
                        // the personal-information page.
                        Intent intent = new Intent(getActivity().getApplicationContext(), ScreenTabWebviewDisplay.class);
                        intent.putExtra(ScreenTabWebviewDisplay.BUNDLE_EXTRA_TITLE, R.string.Personal_information);
                        intent.putExtra(ScreenTabWebviewDisplay.BUNDLE_EXRA_URL, "&page=client/webview_compte.php");
                        startActivity(intent);
                        break;
                    case "disconnect_preference":

                        msgBoxDisconnect(getActivity());
                        break;
                    case "delete_account":
                        //Delete account
                        Log.d(TAG, "delete account clicked !!!");
                        Intent intentDeleteAccount = new Intent(getActivity().getApplicationContext(), ScreenDeleteAccount.class);
                        // The request code lets onActivityResult recognize a completed deletion
                        // and sign the user out.
                        startActivityForResult(intentDeleteAccount, REQUEST_DELETE_ACCOUNT);
                        break;
                    case "settings_video_messaging_record_greeting":
                        // The three greeting actions close settings with result 4, 5 or 6. The
                        // result code is the only thing that tells the caller which action was
                        // chosen.
                        getActivity().setResult(4);
                        getActivity().finish();
                        break;
                    case "settings_video_messaging_view_greeting":
                        getActivity().setResult(5);
                        getActivity().finish();
                        break;
                    case "settings_video_messaging_default_greeting":
                        getActivity().setResult(6);
                        getActivity().finish();
                        break;
                }
            }


            // Returning false for every key, handled or not, leaves the framework's own handling
            // in place.
            return false;
        }

        private ServiceConnection mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder service) {
                // We've bound to LocalService, cast the IBinder and get LocalService instance
                CommunicationModeService.LocalBinder binder = (CommunicationModeService.LocalBinder) service;
                // The binder comes from a service in the same process, so its service instance is
                // used directly.
                mCommunicationModeService = binder.getService();
                mBound = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                mBound = false;
            }
        };

        /**
         * Written by onResume, the connection callbacks and onStop; onStop reads it to decide
         * whether to unbind.
         */
        boolean mBound = false;

        private void showEmailDialog(int errorCode) {
            // Relies on alertDlgEmailAddress from an earlier click on the e-mail preference and on
            // etpTextView from setUserAccountInfo. Error -805 also marks the field red with the
            // "already exists" message.
            alertDlgEmailAddress.show();
            if (errorCode == -805) {
                etpTextView.getBackground().setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.SRC_IN);
                etpTextView.invalidate();
                etpTextView.setError(getString(R.string.Email_already_exists));
            }
        }
        private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "intentAction: " + intent.getAction());

                // Maps the broadcast action onto the same success and error paths that
                // handleSetSkill uses.
                if (intent.getAction().equals("event-set-skill-request-success")) {
                    processFinishSuccess(new RequestIdentifier(RequestIdentifier.RequestType.SET_SKILL_REQUEST));
                } else if(intent.getAction().equals("event-set-skill-request-error")){
                    processFinishError(new RequestIdentifier(RequestIdentifier.RequestType.SET_SKILL_REQUEST));
                }

            }
        };



        public void msgBoxDisconnect(Context ctx) {
            // "Yes" runs mDisconnect; "No" only cancels the dialog.
            CustomDialog.show(ctx, 0, null, ctx.getString(R.string.are_you_sure_you_want_to_disconnect), ctx.getString(R.string.yes), mDisconnect, ctx.getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

        }

        /**
         * Signs out: "yes" of the disconnect dialog, and the end of a successful account deletion.
         */
        private final DialogInterface.OnClickListener mDisconnect = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The SIP service is fetched before stopServices, and its state is checked
                    // afterwards.
                    mSipService = Engine.getInstance().getSipService();
                    clearConf();
                    Engine.getInstance().stopServices();


                    if (mSipService != null) {

                        // A registration still connecting or terminating stops the whole stack,
                        // and a completed registration is unregistered. In any other state nothing
                        // is done for SIP.
                        if (mSipService.getRegistrationState() == NgnSipSession.ConnectionState.CONNECTING || mSipService.getRegistrationState() == NgnSipSession.ConnectionState.TERMINATING) {
                            mSipService.stopStack();
                        } else if (mSipService.isRegistered()) {
                            mSipService.unRegister();
                        }
                    }
                    Engine.getInstance().getConfigurationService().putBoolean("IDENTITY_REMEMBER_ME.", false);
                    // The preferences screen reads this flag along with RESULT_DISCONNECTED to
                    // know the user signed out.
                    ScreenPreferencesV3.mHasDisconnectBeenPressed = true;
                    getActivity().setResult(ScreenPreferencesV3.RESULT_DISCONNECTED);
                    // The stored hash is cleared last; clearConf above had already used the copy
                    // held in the hashTemp field.
                    Engine.getInstance().getConfigurationService().putString("IVES_HASHTEMP.", "");
                    getActivity().finish();
                }
        };

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == REQUEST_DELETE_ACCOUNT && resultCode == RESULT_OK) {
                // The dialog argument is null here. onClick does not use it, so the same sign-out
                // path serves both the dialog and a finished account deletion.
                mDisconnect.onClick(null, DialogInterface.BUTTON_POSITIVE);
            }
        }

        private void setAboutInformation(Bundle p_bundle){
            (getPreferenceManager().findPreference("setting_account_status")).setTitle(p_bundle.getString("preference_account_register"));
            (getPreferenceManager().findPreference("setting_account_about")).setTitle(p_bundle.getString("preference_account_about"));
            (getPreferenceManager().findPreference("setting_account_stack_version")).setTitle(p_bundle.getString("preference_account_stack_version"));
        }

        private void getCompetencesValues(String p_hashTemp, String p_urlHome) {

            try {
                //Retrieve user information
                String hashTemp = mConfigurationService.getString("IVES_HASHTEMP.", "");
                String userName = mConfigurationService.getString("PROVISIONING_LOGIN.", "");

                CompetenceService competenceService =
                        RetrofitClient.getRetrofitInstance().create(CompetenceService.class);
                Call<GetCompetence> call = competenceService.getCompetence(userName,hashTemp);
                call.enqueue(new Callback<GetCompetence>() {
                    @Override
                    public void onResponse(Call<GetCompetence> call, retrofit2.Response<GetCompetence> response) {
                        Log.d(TAG, String.valueOf(response.body()));
                        Log.d(TAG, String.valueOf(response.code()));

                        if (response.isSuccessful()) {
                            ArrayList<org.fenvavia.imsdroid.Competence.Model.Response> mCompetence;
                            // Only entries whose type is "Out" set the mode, and if several match
                            // the last one wins. If none matches, isCompetenceRequestTerminated
                            // stays false and later mode changes are not sent.
                            mCompetence = response.body().getResponse();

                            for (int idx=0; idx< mCompetence.size(); idx++) {
                                if (mCompetence.get(idx).getTypeComp().equals("Out")) {
                                    setUserCompetences(mCompetence.get(idx).getCompetence());
                                }
                            }

                            RequestIdentifier requestIdentifier = new RequestIdentifier(RequestIdentifier.RequestType.GET_SKILL_REQUEST);
                            processFinishSuccess(requestIdentifier);


                                               } else {
                            Log.d(TAG, "getCompetencesValues finished with error.");
                            Log.d(TAG, "No response from API. Error code= " + response.code());
                              if (getActivity() != null && isAdded()) {
                                    Toast.makeText(getActivity(), NgnApplication.getContext().getString(R.string.settings_get_messaging_error), Toast.LENGTH_LONG).show();
                                }

                                // A 401 means the hash was refused and processFinishErrorHashTemp
                                // starts a renewal. Other failure codes only show the toast.
                                if (response.code()== 401){
                                    RequestIdentifier requestIdentifier = new RequestIdentifier(RequestIdentifier.RequestType.GET_SKILL_REQUEST);
                                    processFinishErrorHashTemp(requestIdentifier);

                                }
                        }
                    }

                    @Override
                    public void onFailure(Call<GetCompetence> call, Throwable t) {
                        // A network failure only shows a toast; the overlay stays until another
                        // request reports.
                        Log.d(TAG,"getCompetencesValue onFailure: " + t.getMessage());

                        if (getActivity() != null && isAdded()) {
                            Toast.makeText(getActivity(), NgnApplication.getContext().getString(R.string.settings_get_messaging_error), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "sendUrl2service creation failed 2" + e.getMessage());
            }

        }

        private void getMessagingValues() {
            try {
                //Retrieve user information
                String hashTemp = mConfigurationService.getString("IVES_HASHTEMP.", "");
                String userName = mConfigurationService.getString("PROVISIONING_LOGIN.", "");

                VideoMailSettingsService videoMailSettingsService =
                        RetrofitClient.getRetrofitInstance().create(VideoMailSettingsService.class);
                Call<VideoMailSettingsResponse> call = videoMailSettingsService.getVideoMailSettings(userName,hashTemp);
                call.enqueue(new Callback<VideoMailSettingsResponse>() {
                    @Override
                    public void onResponse(Call<VideoMailSettingsResponse> call, retrofit2.Response<VideoMailSettingsResponse> response) {
                        if (response.isSuccessful()) {
                            Log.d(TAG, "onResponse: VideoMailSettingsResponse= " + response.body().getResponse().getEnabled());

                            VideoMailSettingsResponse messagingResponse = response.body();
                            Boolean isVideoMailEnabled = messagingResponse.getResponse().getEnabled();
                            // The reply is kept as the rollback point used by
                            // setUserMessagingDefaultValue when a later save fails.
                            default_isVideoMailEnabled = isVideoMailEnabled;
                            Boolean isNotificationEnabled = messagingResponse.getResponse().getActiveNotification();
                            default_isNotificationEnabled = isNotificationEnabled;
                            String divertTimeout = messagingResponse.getResponse().getDivertTimeout();
                            default_divertTimeout = divertTimeout;

                            // Applying the values also sets isMessagingRequestTerminated, which
                            // unlocks sending user changes.
                            setUserMessaging(isVideoMailEnabled, isNotificationEnabled, divertTimeout);

                            RequestIdentifier requestIdentifier = new RequestIdentifier(RequestIdentifier.RequestType.GET_MESSAGING_REQUEST);
                            processFinishSuccess(requestIdentifier);
                        } else {
                            Log.d(TAG, "getMessagingValues finished with error.");
                            Log.d(TAG, "No response from API. Error code= " + response.code());
                            if (getActivity() != null && isAdded()) {
                                Toast.makeText(getActivity(), NgnApplication.getContext().getString(R.string.settings_get_messaging_error), Toast.LENGTH_LONG).show();
                            }

                            if (response.code()== 401){
                                RequestIdentifier requestIdentifier = new RequestIdentifier(RequestIdentifier.RequestType.GET_MESSAGING_REQUEST);
                                processFinishErrorHashTemp(requestIdentifier);

                            }

                        }
                    }

                    @Override
                    public void onFailure(Call<VideoMailSettingsResponse> call, Throwable t) {
                        Log.d(TAG,"getMessagingValues onFailure: " + t.getMessage());

                        if (getActivity() != null && isAdded()) {
                            Toast.makeText(getActivity(), NgnApplication.getContext().getString(R.string.settings_get_messaging_error), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "getMessagingValues failed: " + e.getMessage());
            }

        }

        private void getEmailAddress(String p_hashTemp, String p_urlHome) {
            try {
                // With a hash "abc", the query "?hashTemp=abc&readUserInfo" is URL-encoded before
                // being appended, so '?', '=' and '&' become %3F, %3D and %26 after the page
                // parameter.
                StringBuilder urlStringBuffer = new StringBuilder(p_urlHome);
                urlStringBuffer.append("&page=ajax/update_user_infos.php");
                urlStringBuffer.append(URLEncoder.encode(String.format(
                        "?hashTemp=%s&readUserInfo", p_hashTemp
                ), "UTF-8"));
                URI url = new URI(urlStringBuffer.toString());

                RequestIdentifier requestIdentifier = new RequestIdentifier(RequestIdentifier.RequestType.GET_USER_INFO);
                // The task reports back through this fragment's IAsyncResponseJSON methods,
                // because the fragment is set as its delegate.
                mTaskHttpConnGetSkills = new TaskHttpConnection(getActivity(), url, requestIdentifier);

                mTaskHttpConnGetSkills.delegate = SettingsFragment.this;

                mTaskHttpConnGetSkills.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


            } catch (Exception e) {
                Log.e(TAG, "Exception while executing getEmailAddress() : "+e.getMessage());
            }
        }

        @Override
        public void processFinishJSON(JSONArray output) {
            // A null array is ignored, and an exception on any entry ends the loop for the entries
            // after it.
            if (output != null) {
                JSONObject jsObj = null;
                try {
                    for (int i = 0; i < output.length(); i++) {
                        jsObj = output.getJSONObject(i);
                        if (jsObj.has("competence")) {
                            if (jsObj.has("type_comp") && jsObj.getString("type_comp").equals("sortant")) {
                            }
                            // For apps other than canvrs, "AT" selects AudioT140, and "AVT" or any
                            // other value selects AudioVideoT140, stored under its toString name.
                            // A missing mediaType makes getString throw, which the outer catch
                            // logs.
                            if (!Engine.getAppName().equalsIgnoreCase("canvrs")){
                                if (jsObj.getString("mediaType")!= null){
                                    String djanahOverrideMediaType = jsObj.getString("mediaType");
                                    NgnMediaType newNgnMediaTypeDjanah = NgnMediaType.AudioVideoT140;
                                    if (djanahOverrideMediaType.equalsIgnoreCase("AT")){
                                        newNgnMediaTypeDjanah = NgnMediaType.AudioT140 ;
                                    }
                                    else if (djanahOverrideMediaType.equalsIgnoreCase("AVT")){
                                        newNgnMediaTypeDjanah = NgnMediaType.AudioVideoT140;
                                    }
                                    mConfigurationService.putString("IVES_DJANAH_OVERRIDE_MEDIA_TYPE.",newNgnMediaTypeDjanah.toString(),true);
                                }
                            }
                        } else if (!jsObj.has("mailbox") && jsObj.has("mail")) {
                            setUserAccountInfo(jsObj);
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Exception in processFinishJSON : "+e);
                }

            }
        }

        @Override
        public void processJSONError(String output) {
            Log.d(TAG, "processJSONError: " + output);
            int errorCode = -1;
            if (output != null) {
                JSONObject jsObj = null;
                try {
                    jsObj = new JSONObject(output);
                    if (jsObj.has("code")) {
                        errorCode = jsObj.getInt("code");
                        // Only code -805 triggers a reaction. Other codes, and text that does not
                        // parse as a JSON object, are dropped.
                        if (errorCode == -805) {//Already exists
                            showEmailDialog(errorCode);
                        }
                    }
                } catch (Exception e) {
                }

            }

        }

        private void setUserCompetences(String p_competence) {
            // For canvrs the server value is split into mode and VCO flag: "ASL_VCO" gives mode
            // ASL with VCO on, "LSQ" gives LSQ with VCO off, and any other value falls back to the
            // defaults. Other apps use the raw value as both list value and summary.
            Log.d(TAG, "setUserCompetences : " + p_competence);
            try {
                settingsCommunicationModeLP = (ListPreference) getPreferenceManager()
                        .findPreference("settings_communication_mode");
                if(Engine.getAppName().equalsIgnoreCase("canvrs")) {
                    vcoActivationSP = (SwitchPreference) getPreferenceManager()
                            .findPreference("settings_vco_activation");

                    if (p_competence.equals("ASL")) {
                        settingsCommunicationModeLP.setValue("ASL");
                        vcoActivationSP.setChecked(false);
                    } else if (p_competence.equals("ASL_VCO")) {
                        settingsCommunicationModeLP.setValue("ASL");
                        vcoActivationSP.setChecked(true);
                    } else if (p_competence.equals("LSQ")) {
                        settingsCommunicationModeLP.setValue("LSQ");
                        vcoActivationSP.setChecked(false);
                    } else if (p_competence.equals("LSQ_VCO")) {
                        settingsCommunicationModeLP.setValue("LSQ");
                        vcoActivationSP.setChecked(true);
                    } else {
                        setDefaultUserCompetences();
                    }
                } else {
                    settingsCommunicationModeLP.setValue(p_competence);
                    settingsCommunicationModeLP.setSummary(p_competence);
                }

                // Set after the preferences are written, so those writes do not reach the server;
                // any exception above skips it.
                isCompetenceRequestTerminated = true;
            } catch (Exception e) {
                Log.d(TAG, "Exception in setUserCompetences : "+e);
            }
        }

        private void setDefaultUserCompetences(){
            // Only canvrs has defaults: ASL without VCO, after which the flag is set so the user
            // can still change modes. Other apps leave everything untouched.
            if(Engine.getAppName().equalsIgnoreCase("canvrs")) {
                settingsCommunicationModeLP = (ListPreference) getPreferenceManager()
                        .findPreference("settings_communication_mode");
                vcoActivationSP = (SwitchPreference) getPreferenceManager()
                        .findPreference("settings_vco_activation");

                settingsCommunicationModeLP.setValue("ASL");
                vcoActivationSP.setChecked(false);
                isCompetenceRequestTerminated = true;
            }
        }

        private void setUserMessaging(boolean p_videoMailEnabled, boolean p_notificationEnabled, String p_timeout) {
            Log.d(TAG, String.format(
                    "setUserMessaging VideoMail enabled: %b / Notification enabled: %b / Timeout: %s"
                    , p_videoMailEnabled, p_notificationEnabled, p_timeout));
            try {
                messagingActivationSP = (SwitchPreference) getPreferenceManager()
                        .findPreference("settings_video_messaging_activation");
                messagingActivationSP.setChecked(p_videoMailEnabled);

                messagingNotificationSP = (SwitchPreference) getPreferenceManager()
                        .findPreference("settings_video_messaging_notification");
                messagingNotificationSP.setChecked(p_notificationEnabled);

                seekbarPreference.setSummary(p_timeout + " " + getResources().getString(R.string.seconds));

                String strTimeout = p_timeout;
                // The summary shows the server value, but the slider is capped: "90" shows as 90
                // seconds while the slider is set to 60. A non-numeric value throws and leaves the
                // slider unchanged.
                if(Integer.parseInt(strTimeout)>60){
                    //Divert timeout value is capped at 60 sec
                    strTimeout = "60";
                }
                seekbarPreference.setValue(strTimeout);
            } catch (Exception e) {
                Log.d(TAG, "Exception in setUserMessaging : "+e);
            }
            // Outside the try, so even a malformed reply unlocks saving of later user changes.
            isMessagingRequestTerminated = true;
        }

        private void setUserAccountInfo(JSONObject p_userAccountInfo) {
            try {
                emailPreference = (EditTextPreference) getPreferenceManager()
                        .findPreference("settings_email_address");
                String strEmailAddress = p_userAccountInfo.getString("mail");
                // The dialog's edit text is typed for e-mail and checked on every edit by tw.
                // setText also stores the server address as the preference value.
                etpTextView = emailPreference.getEditText();
                etpTextView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                etpTextView.addTextChangedListener(tw);
                emailPreference.setSummary(strEmailAddress);
                emailPreference.setText(strEmailAddress);
            }catch (Exception e) {
                    Log.d(TAG, "Exception in setUserAccountInfo: "+e);
                }
        }

        private void storeUserCompetences(){
            try {

                String communicationModeValue = settingsCommunicationModeLP.getValue();

                String selectedCommunicationMode = new String();
                // For canvrs the list value and the VCO switch are combined: "LSQ" with VCO on
                // becomes "LSQ_VCO". A mode other than ASL or LSQ leaves an empty string.
                if(Engine.getAppName().equalsIgnoreCase("canvrs")){
                    Boolean vcoMode = vcoActivationSP.isChecked();
                    Log.d(TAG, "storeUserCompetences : " + communicationModeValue + " ; vcoActivation: " + vcoMode);
                    if (communicationModeValue.equals("ASL")) {
                        if (vcoMode) {
                            selectedCommunicationMode = "ASL_VCO";
                        } else {
                            selectedCommunicationMode = "ASL";
                        }
                    } else if (communicationModeValue.equals("LSQ")) {
                        if (vcoMode) {
                            selectedCommunicationMode = "LSQ_VCO";
                        } else {
                            selectedCommunicationMode = "LSQ";
                        }
                    }
                }else{
                    selectedCommunicationMode = communicationModeValue;
                }

                // No request is made here. The value is stored and posted as a
                // StoreCommunicationEvent, and the outcome returns as a skill-result event or
                // broadcast.
                mConfigurationService.putString("IVES_DJANAH_COMMUNICATION_MODE.", selectedCommunicationMode,true);
                EventBus.getDefault().post((new StoreCommunicationEvent(selectedCommunicationMode)));

            } catch (Exception e) {
                Log.e(TAG, "storeUserCompetences failed " + e.getMessage());

            }
        }

        private void storeUserMessagingInformation(final RequestIdentifier p_requestIdentifier) {
            try {
                Log.d(TAG, "storeUserMessagingInformation: ");

                //Retrieve user information
                String hashTemp = mConfigurationService.getString("IVES_HASHTEMP.", "");
                String userName = mConfigurationService.getString("PROVISIONING_LOGIN.", "");

                VideoMailSettingsService videoMailSettingsService =
                        RetrofitClient.getRetrofitInstance().create(VideoMailSettingsService.class);
                //Retrieve value that needs to be updated via API
                Integer timeout = null;
                Integer videoMailEnabled = null;
                Integer notificationEnabled = null;

                // Only the changed field gets a value and the other two stay null. Switches are
                // sent as 1 or 0, so MESSAGING_TIMEOUT with the slider at 30 sends timeout 30 and
                // nothing else.
                switch (p_requestIdentifier.getmMessagingInformationType()){
                    case MESSAGING_ACTIVATION:
                        videoMailEnabled = messagingActivationSP.isChecked() ? 1 : 0;
                        break;
                    case MESSAGING_NOTIFICATION:
                        notificationEnabled = messagingNotificationSP.isChecked() ? 1 : 0;
                        break;
                    case MESSAGING_TIMEOUT:
                        timeout = seekbarPreference.getProgress();
                        break;
                }

                Call<VideoMailSettingsResponse> call = videoMailSettingsService.setVideoMailSettings(
                        userName, hashTemp, timeout, videoMailEnabled , notificationEnabled);
                call.enqueue(new Callback<VideoMailSettingsResponse>() {
                    @Override
                    public void onResponse(Call<VideoMailSettingsResponse> call, retrofit2.Response<VideoMailSettingsResponse> response) {
                        if (response.isSuccessful()) {
                            Log.d(TAG, "Video Mail settings successfully saved to server.");
                        } else {
                            Log.d(TAG, "Unable to save Video Mail settings to server");
                            if (getActivity() != null && isAdded()) {
                                Toast.makeText(getActivity(), NgnApplication.getContext().getString(R.string.settings_set_messaging_request_error), Toast.LENGTH_LONG).show();
                            }
                            setUserMessagingDefaultValue(p_requestIdentifier);
                           }
                        // Both switches are re-enabled after any reply, even though only the one
                        // that changed was disabled.
                        messagingActivationSP.setEnabled(true);
                        messagingNotificationSP.setEnabled(true);
                    }

                    @Override
                    public void onFailure(Call<VideoMailSettingsResponse> call, Throwable t) {
                        Log.d(TAG, "Unable to save Video Mail settings to server");
                        if (getActivity() != null && isAdded()) {
                            Toast.makeText(getActivity(), NgnApplication.getContext().getString(R.string.settings_set_messaging_request_error), Toast.LENGTH_LONG).show();
                        }
                        // A network failure rolls the changed field back to the last server
                        // values, just like an error reply.
                        setUserMessagingDefaultValue(p_requestIdentifier);
                        messagingActivationSP.setEnabled(true);
                        messagingNotificationSP.setEnabled(true);
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "storeUserMessagingInformation failed " + e.getMessage());
            }
        }

        private void setUserMessagingDefaultValue(RequestIdentifier p_requestIdentifier) {
            // A preference not yet looked up is fetched first, so the rollback works even if the
            // initial load never completed.
            switch (p_requestIdentifier.getmMessagingInformationType()) {
                case MESSAGING_ACTIVATION:
                    if(messagingActivationSP == null) {
                        messagingActivationSP = (SwitchPreference) getPreferenceManager()
                                .findPreference("settings_video_messaging_activation");
                    }
                    messagingActivationSP.setChecked(default_isVideoMailEnabled);
                    break;
                case MESSAGING_NOTIFICATION:
                    if(messagingNotificationSP == null) {
                        messagingNotificationSP = (SwitchPreference) getPreferenceManager()
                                .findPreference("settings_video_messaging_notification");
                    }
                    messagingNotificationSP.setChecked(default_isNotificationEnabled);
                    break;
                case MESSAGING_TIMEOUT:
                    if(seekbarPreference == null) {
                        seekbarPreference = (SeekBarPreference) getPreferenceManager()
                                .findPreference("settings_video_messaging_duration");
                    }
                    seekbarPreference.setValue(default_divertTimeout);
                    break;
            }
        }

        private void storeUserAccountInformation(RequestIdentifier p_requestIdentifier) {
            try {
                Log.d(TAG, "storeUserAccountInformation: ");

                StringBuilder urlStringBuffer = new StringBuilder(mURLGetInfo);
                String strQuery = new String();
                String postBody = null;
                // Both account requests go to the same page; they differ only in the query and in
                // whether a POST body is sent.
                urlStringBuffer.append("&page=ajax/update_user_infos.php");

                switch (p_requestIdentifier.getRequestType()){
                    case SET_EMAIL_ADDRESS:
                        String mEmailAddress = mConfigurationService.getString("IVES_EMAIL.", "");
                        strQuery  = String.format(
                                "?hashTemp=%s&newEmail=%s", mConfigurationService.getString("IVES_HASHTEMP.", "")
                                , mEmailAddress);
                        break;
                    case SET_ACCOUNT_PASSWORD:
                        // Only the password change shows the blocking dialog. The new password
                        // goes in the POST body, URL-encoded, so "p&1" is sent as "newPwd=p%261".
                        showAlertDialog(getString(R.string.settings_change_password_progressbar));
                        String mPassword = mConfigurationService.getString("IDENTITY_PASSWORD.", "DjanahPassword");
                        strQuery  = String.format(
                                "?hashTemp=%s", mConfigurationService.getString("IVES_HASHTEMP.", ""));
                        postBody = "newPwd=" + URLEncoder.encode(mPassword, "UTF-8");
                        break;

                }

                urlStringBuffer.append(URLEncoder.encode(strQuery, "UTF-8"));
                URI url = new URI(urlStringBuffer.toString());
                Log.d(TAG, "storeUserAccountInformation request: "+ p_requestIdentifier.getRequestType());
                mTaskHttpConnSetAccountInfo = new TaskHttpConnection(getActivity(), url, p_requestIdentifier);
                // For the e-mail update the body stays null.
                mTaskHttpConnSetAccountInfo.postBody = postBody;

                mTaskHttpConnSetAccountInfo.delegate = SettingsFragment.this;

                mTaskHttpConnSetAccountInfo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            } catch (Exception e) {
                Log.e(TAG, "storeUserCompetences failed " + e.getMessage());
            }
        }

        @Override
        public void processFinishSuccess(RequestIdentifier p_requestIdentifier) {
            // Runs for every success, so the first reply of any kind removes the overlay.
            hideLoading();
            switch (p_requestIdentifier.getRequestType()){
                case GET_SKILL_REQUEST:
                    Log.d(TAG, "GET_SKILL_REQUEST finished successfully.");
                    // A completed competence load chains a fresh messaging load.
                    getMessagingValues();
                    break;
                case SET_SKILL_REQUEST:
                    Log.d(TAG, "SET_SKILL_REQUEST finished successfully.");
                    if(Engine.getAppName().equalsIgnoreCase("canvrs")){
                        vcoActivationSP.setEnabled(true);
                    }
                    break;
                case GET_MESSAGING_REQUEST:
                    Log.d(TAG, "GET_MESSAGING_REQUEST finished successfully.");
                    break;
                case SET_MESSAGING_REQUEST:
                    Log.d(TAG, "SET_MESSAGING_REQUEST finished successfully.");
                    messagingActivationSP.setEnabled(true);
                    messagingNotificationSP.setEnabled(true);
                    break;
                case SET_EMAIL_ADDRESS:
                    Toast.makeText(getActivity(), getString(R.string.settings_toast_email_success), Toast.LENGTH_LONG).show();
                    break;
                case SET_ACCOUNT_PASSWORD:
                    final Handler handler = new Handler();
                    // The Handler posts to the calling thread's looper. After one second the SIP
                    // stack is stopped and registered again, and the dialog is closed. The toast
                    // uses the application context because the fragment may be gone by then.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            mSipService = Engine.getInstance().getSipService();
                            mSipService.stopStack();
                            mSipService.register(NgnApplication.getContext());

                            hideAlertDialog();
                            Toast.makeText(NgnApplication.getContext(), NgnApplication.getContext().getString(R.string.settings_toast_password_success), Toast.LENGTH_LONG).show();
                        }
                    }, 1000);


                    break;

            }
        }

        @Override
        public void processFinishError(RequestIdentifier p_requestIdentifier) {
            hideLoading();
            Activity parent = getActivity();
            switch (p_requestIdentifier.getRequestType()){
                case GET_SKILL_REQUEST:
                    Log.d(TAG, "GET_SKILL_REQUEST finished with error.");

                    // Toasts are shown only while the fragment is still attached to an activity.
                    if (parent!=null && isAdded()){
                        Toast.makeText(parent, NgnApplication.getContext().getString(R.string.settings_get_skills_request_error), Toast.LENGTH_LONG).show();
                    }
                    // Falling back to defaults sets isCompetenceRequestTerminated, so the mode can
                    // still be changed without a server reply.
                    setDefaultUserCompetences();
                    break;
                case SET_SKILL_REQUEST:
                    Log.d(TAG, "SET_SKILL_REQUEST finished with error.");
                    if (parent!=null && isAdded()){
                        Toast.makeText(parent, NgnApplication.getContext().getString(R.string.settings_set_skills_request_error), Toast.LENGTH_LONG).show();
                    }
                    if(Engine.getAppName().equalsIgnoreCase("canvrs")){
                        vcoActivationSP.setEnabled(true);
                    }
                    break;
                case GET_MESSAGING_REQUEST:
                    Log.d(TAG, "GET_MESSAGING_REQUEST finished with error.");
                    if (parent!=null && isAdded()){
                        Toast.makeText(parent, NgnApplication.getContext().getString(R.string.settings_get_messaging_error), Toast.LENGTH_LONG).show();
                    }
                    break;
                case SET_MESSAGING_REQUEST:
                    Log.d(TAG, "SET_MESSAGING_REQUEST finished with error.");
                    if (parent!=null && isAdded()){
                        Toast.makeText(parent, NgnApplication.getContext().getString(R.string.settings_set_messaging_request_error), Toast.LENGTH_LONG).show();
                    }
                    messagingActivationSP.setEnabled(true);
                    messagingNotificationSP.setEnabled(true);
                    break;
                case SET_EMAIL_ADDRESS:
                    if (parent!=null && isAdded()) {
                        Toast.makeText(parent, NgnApplication.getContext().getString(R.string.settings_toast_email_error), Toast.LENGTH_LONG).show();
                    }
                    break;
                case SET_ACCOUNT_PASSWORD:
                    // Writes back the pair saved by the change handler just before the request, so
                    // the stored passwords match what the server still accepts.
                    mConfigurationService.putString("IDENTITY_PASSWORD.", mPreviousPasswords[0], true);
                    mConfigurationService.putString("PROVISIONING_PWD.", mPreviousPasswords[1], true);
                    if (parent!=null && isAdded()) {
                        // The progress dialog is hidden only while the fragment is attached.
                        hideAlertDialog();
                        Toast.makeText(parent, NgnApplication.getContext().getString(R.string.settings_toast_password_error), Toast.LENGTH_LONG).show();
                    }
                    break;

            }
        }

        @Override
        public void processFinishErrorHashTemp(RequestIdentifier p_requestIdentifier) {
            // Only the request type is logged; the four types that can hit an expired hash each
            // get their own message.
            switch (p_requestIdentifier.getRequestType()){
                case GET_SKILL_REQUEST:
                    Log.d(TAG, "GET_SKILL_REQUEST HashTemp invalid.");
                    break;
                case GET_MESSAGING_REQUEST:
                    Log.d(TAG, "GET_MESSAGING_REQUEST HashTemp invalid.");
                    break;
                case SET_SKILL_REQUEST:
                    Log.d(TAG, "SET_SKILL_REQUEST Finish HashTemp invalid.");
                    break;
                case SET_MESSAGING_REQUEST:
                    Log.d(TAG, "SET_MESSAGING_REQUEST HashTemp invalid.");
                    break;
            }

            try {
                // Constructing HashTempRenewal starts the renewal. Any exception, such as
                // getActivity returning null after detachment, is logged.
                new HashTempRenewal(getActivity().getApplicationContext());
            } catch (Exception e) {
                Log.e(TAG, "renewHashTemp failed :" + e.getMessage());
            }
        }

        @Override
        public void processFinishSuccessHashTemp(RequestIdentifier p_requestIdentifier) {
            // Each request type is re-run once the hash is renewed. SET_MESSAGING_REQUEST reuses
            // the identifier, so the same field is sent again.
            switch (p_requestIdentifier.getRequestType()){
                case GET_SKILL_REQUEST:
                    Log.d(TAG, "GET_SKILL_REQUEST HashTemp successfully renewed.");
                    getCompetencesValues(mConfigurationService.getString("IVES_HASHTEMP.", ""), mURLGetInfo);
                    break;
                case GET_MESSAGING_REQUEST:
                    Log.d(TAG, "GET_MESSAGING_REQUEST HashTemp successfully renewed.");
                    getMessagingValues();
                    break;
                case SET_SKILL_REQUEST:
                    Log.d(TAG, "SET_SKILL_REQUEST HashTemp successfully renewed.");
                    storeUserCompetences();
                    break;
                case SET_MESSAGING_REQUEST:
                    Log.d(TAG, "SET_MESSAGING_REQUEST HashTemp successfully renewed.");
                    storeUserMessagingInformation(p_requestIdentifier);
                    break;
            }
        }

        @Override
        public void processFinishJSON(JSONArray output, RequestIdentifier requestIdentifier) {
            // The identifier is ignored; both overloads share one parser.
            processFinishJSON(output);
        }

        public void clearConf() {
            // Clears the session and local caches. It must run before the stored hash is wiped,
            // because the push-token deletion below still needs the hash.
            mConfigurationService.putString("IVES_DJANAH_COMMUNICATION_MODE.", "", true);
            mConfigurationService.putStringSet("IVES_DJANAH_COMMUNICATION_MODE_LIST.", new HashSet<String>(), true);
            mConfigurationService.putString("IVES_EMAIL.", "",true);
            mConfigurationService.putString("IVES_DJANAH_CONTACTS_VERSION.", "0",true);
            mConfigurationService.putBoolean("IDENTITY_REMEMBER_ME.", false,true);

            // The login and password survive sign-out only when the remember-me checkbox was set.
            boolean saveCredentials = mConfigurationService.getBoolean("CHECKBOX_REMEMBER_ME.", false);
            if (!saveCredentials) {
                mConfigurationService.putString("PROVISIONING_LOGIN.", "", true);
                mConfigurationService.putString("PROVISIONING_PWD.", "", true);
            }

            mConfigurationService.putString("IVES_CALL_HISTORY_HASH.","",true);
            mConfigurationService.putString("IVES_CALL_HISTORY_HASH_LENGTH.","",true);

            // Announces to other screens that video mail, status and competences are no longer
            // available.
            EventBus.getDefault().post((new VideoMailEvent(false)));

            EventBus.getDefault().post((new StatusEvent(false)));
            EventBus.getDefault().post((new CompetenceEvent(false)));

            mConfigurationService.putString("IVES_DJANAH_COMMUNICATION_MODE.", "",true);
            mConfigurationService.putStringSet("IVES_DJANAH_COMMUNICATION_MODE_LIST.", new HashSet<String>() , true);

            mConfigurationService.putString("IVES_EMERGENCY_NUM.", "",true);

            CallHistoryRepository chh = new CallHistoryRepository(getActivity().getApplicationContext());

            // Local call history is removed along with the history hash values cleared above.
            chh.clearCallHistory();
            mConfigurationService.remove("speakers_state", true);

            try{
                // The token service is started first; the server-side registration is then deleted
                // separately.
                Intent i = new Intent(getActivity().getApplicationContext(), DeleteTokenService.class);
                getActivity().startService(i);
                
                //Delete push notification registration from API
                RestNotificationService apiService = RetrofitClient.getRetrofitInstance().create(RestNotificationService.class);
                String mRegistrationToken = mConfigurationService!=null ? mConfigurationService.getString("IVES_FCM_TOKEN", "") : "";
                // The server request is sent only when both the token and the hash are non-empty,
                // and its result is only logged.
                if((!TextUtils.isEmpty(mRegistrationToken)) && (!TextUtils.isEmpty(hashTemp))) {
                    Call<APIBasicResponse> call = apiService.deleteRegistration(mRegistrationToken, "android", hashTemp);

                    call.enqueue(new Callback<APIBasicResponse>() {
                        @Override
                        public void onResponse(Call<APIBasicResponse> call, retrofit2.Response<APIBasicResponse> response) {
                            Log.d(TAG, "Delete push notification token REST request url: " + call.request().url().toString());
                            if (!response.isSuccessful()) {
                                Log.d(TAG, "Delete push notification token: API returned Error code: " + response.code());

                            }
                        }

                        @Override
                        public void onFailure(Call<APIBasicResponse> call, Throwable t) {
                            Log.d(TAG, "Delete push notification token: onFailure: " + t.getMessage());
                            Log.d(TAG, "REST request url: " + call.request().url().toString());

                        }
                    });
                }
            }catch (Exception e){
                Log.e(TAG, "Error deleting push notification registration: " + e.getMessage());
            }
            // On Android 9 (API 28) and up, the background-restriction warning flag is reset so
            // the warning can be shown again after the next sign-in.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Reset the flag (displayed or not) for showing the 'background restriction' warning
                mConfigurationService.putBoolean("IVES_BACKGROUND_RESTRICTED_WARNING_DISPLAYED", false, true);
            }
        }
    }
}
