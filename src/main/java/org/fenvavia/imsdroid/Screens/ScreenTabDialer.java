/*
 * A dialer screen. Keypad taps edit a number field, and the call button dials what was typed
 * through ScreenAV.makeCall unless the text is a super-user command. A coloured status banner
 * reflects SIP state. onResume sets it by comparing the state saved in onPause with the current
 * one, and the network broadcast receiver updates it whenever network or registration events
 * arrive. A skill switch and EventBus exchange the user's communication mode in both directions.
 * On each resume the screen may also start the location flow and show a one-time
 * background-restriction dialog. mHandler and mRunnableCode are shared by the colour setters and
 * onPause to hide the green banner after five seconds.
 */
package org.fenvavia.imsdroid.Screens;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import fr.drasatra.canvrs.R;
import fr.drasatra.djanah.MyEventBusIndex;
import fr.drasatra.djanah.djanah;
import fr.drasatra.engine.Engine;
import fr.drasatra.screen.BaseScreen;

import java.lang.ref.WeakReference;

import org.fenvavia.imsdroid.Fragments.HeadlessRuntimePermissionFragment;
import org.fenvavia.imsdroid.Utils.CustomDialogFragment;
import org.fenvavia.imsdroid.Utils.DialerUtils;
import org.fenvavia.imsdroid.Utils.EventBusEvents.CompetenceEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.StoreCommunicationEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.UserSkillReceivedEvent;
import org.fenvavia.imsdroid.Utils.UtilsNetworkBroadcast;
import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnNetworkEventArgs;
import org.fenvavia.ngn.events.NgnNetworkEventTypes;
import org.fenvavia.ngn.events.NgnRegistrationEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventTypes;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.services.impl.NgnLocationService;
import org.fenvavia.ngn.utils.NgnStringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ScreenTabDialer extends AppCompatBaseScreen implements CustomDialogFragment.CustomDialogFragmentListener {
    private static String TAG = ScreenTabDialer.class.getCanonicalName();
    /**
     * Request code for the ScreenLocation activity; onActivityResult matches it to record that the
     * location screen has already been shown.
     */
    private static final int SCREEN_LOCATION_REQUEST_CODE = 555;

    /**
     * Background-restriction dialog; null until onResume creates it, and dismissed by onStop and
     * by each of the three dialog callbacks.
     */
    private CustomDialogFragment backgroundRestrictedFragement;
    /**
     * Communication mode read from configuration each time the switch changes; only tested for the
     * substring "VCO".
     */
    private String competenceUser;

    /**
     * Indexed bus instance, but the one post site calls the static getDefault through it, so
     * events actually go to the default bus.
     */
    EventBus eventBus = EventBus.builder().addIndex(new MyEventBusIndex()).build();
    /**
     * mInputType is private and only ever set to Numbers, so the text watcher's check always
     * passes.
     */
    enum PhoneInputType{
        Numbers,
        Text
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById below, or every view lookup returns
        // null.
        setContentView(R.layout.screen_tab_dialer_v3);

        this.mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Subscribing before the post means ReceiveUserSkill gets every UserSkillReceivedEvent
        // posted from here on; onDestroy unregisters to balance it.
        EventBus.getDefault().register(this);
        EventBus.getDefault().post(new CompetenceEvent(true));
        if(mNetwokBroadcastRecv!= null){
            mNetwokBroadcastRecv.setContext(this);
        }
        this.mEtNumber = (EditText)this.findViewById(R.id.dialer_input);
        this.mIbBodyCall = (Button)this.findViewById(R.id.body_call_btn);
        this.mIbDeleteInput = (ImageView)this.findViewById(R.id.dialer_input_del_btn);
        this.mDialerStatusTV = (TextView) findViewById(R.id.dialer_textview_status);

        // digits
        DialerUtils.setDialerTextButton(this, R.id.keypad_btn_0, "0", "+", 0, this.mOnDialerClick);
        DialerUtils.setDialerTextButton(this, R.id.keypad_btn_1, "1", "", 1, this.mOnDialerClick);
        DialerUtils.setDialerTextButton(this, R.id.keypad_btn_2, "2", "ABC", 2, this.mOnDialerClick);
        DialerUtils.setDialerTextButton(this, R.id.keypad_btn_3, "3", "DEF", 3, this.mOnDialerClick);
        DialerUtils.setDialerTextButton(this, R.id.keypad_btn_4, "4", "GHI", 4, this.mOnDialerClick);
        DialerUtils.setDialerTextButton(this, R.id.keypad_btn_5, "5", "JKL", 5, this.mOnDialerClick);
        DialerUtils.setDialerTextButton(this, R.id.keypad_btn_6, "6", "MNO", 6, this.mOnDialerClick);
        DialerUtils.setDialerTextButton(this, R.id.keypad_btn_7, "7", "PQRS", 7, this.mOnDialerClick);
        DialerUtils.setDialerTextButton(this, R.id.keypad_btn_8, "8", "TUV", 8, this.mOnDialerClick);
        DialerUtils.setDialerTextButton(this, R.id.keypad_btn_9, "9", "WXYZ", 9, this.mOnDialerClick);
        DialerUtils.setDialerTextButton(this, R.id.keypad_btn_star, "*", "", 10, this.mOnDialerClick);
        DialerUtils.setDialerTextButton(this, R.id.keypad_btn_sharp, "#", "", 11, this.mOnDialerClick);

        // Call button
        this.mIbBodyCall.setTag(14/* body*/);
        this.mIbBodyCall.setOnClickListener(this.mOnDialerClick);

        // delete last digit button
        this.mIbDeleteInput.setTag(15/* delete button */);
        this.mIbDeleteInput.setOnClickListener(this.mOnDialerClick);


        // setShowSoftInputOnFocus exists only from API 21; below that the keyboard is hidden in
        // onResume instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Disable on-screen keyboard
            mEtNumber.setShowSoftInputOnFocus(false);
        }
        mEtNumber.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        this.mEtNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The field can take focus only while it holds text, so touching an empty field
                // does nothing; clearing the text makes it unfocusable again.
                if(mInputType == PhoneInputType.Numbers){
                    // the input is only focusable while it holds text
                    boolean hasText = mEtNumber.getText().toString().length() > 0;
                    mEtNumber.setFocusableInTouchMode(hasText);
                    mEtNumber.setFocusable(hasText);
                }
            }
        });
        // long click on 0 key => '+'
        this.findViewById(R.id.keypad_btn_0).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ScreenTabDialer.this.appendText("+");
                return true;
            }
        });

        // Both states start as Initial so the first onResume sees a change and can show the green
        // banner.
        mNewState = netWorkState.Initial;
        mPreviousState = netWorkState.Initial;
        skillsSwitch = (Switch)findViewById(R.id.switch_skill);

        mHeadlessRuntimePermissionFragment = new HeadlessRuntimePermissionFragment();
        getFragmentManager().beginTransaction().add(mHeadlessRuntimePermissionFragment, HeadlessRuntimePermissionFragment.class.getSimpleName()).commit();
        // Runs right after commit is scheduled, on the same fragment instance that was just added.
        mHeadlessRuntimePermissionFragment.checkRuntimePermission();
    }

    @Override
    public void onAttachFragment(@NonNull Fragment childFragment) {
        super.onAttachFragment(childFragment);
        // The tab bar marks the dialer tab.
        if (childFragment.getId() == R.id.header) {
            Bundle args = new Bundle();
            args.putString("SCREEN_TYPE", "DIALER");
            childFragment.setArguments(args);
        }
    }

    @Override
    protected void onStart() {
        // The screen service is told to lock this screen before the platform start runs; onResume
        // does the same again.
        this.mScreenService.lockScreen(this);
        super.onStart();

    }

    @Override
    protected void onResume() {
        this.mScreenService.lockScreen(this);
        // hide the soft keyboard
        this.mInputMethodManager.hideSoftInputFromWindow(mEtNumber.getWindowToken(), 0);
        super.onResume();
        Log.d(TAG, "onResume");
        if(skillsSwitch != null){
            skillsSwitch.setOnCheckedChangeListener(mCheckedChangeListener);
        }
        // Focus is reset on every resume even if the field holds text; the text watcher restores
        // it on the next edit.
        mEtNumber.setFocusableInTouchMode(false);
        mEtNumber.setFocusable(false);

        if(mNetwokBroadcastRecv!= null){
            mNetwokBroadcastRecv.start();
        }
        // With previous Initial and current Valid, the banner turns green for five seconds. Valid
        // after Valid shows nothing, because onPause already hid it. Invalid always shows red, and
        // Invalid followed by Valid shows green again.
        mNewState = getNetworkState();
        if(mNewState == netWorkState.Invalid){
            setRedStatus(R.string.communication_service_unavailable);
        }else if (mNewState != mPreviousState) {
            setGreenStatus(R.string.sip_register);
        }

        String emergencyNum = mConfigurationService.getString("IVES_EMERGENCY_NUM.", "");
        // The location flow runs only when an emergency number is configured.
        if (emergencyNum != null && emergencyNum.length() > 0) {
            boolean locationAlreadyChecked = mConfigurationService.getBoolean("IVES_LOCATION_REQUESTED.", false);
            Log.d(TAG, "onResume: locationAlreadyChecked= " + locationAlreadyChecked);
            // The permission check uses the engine's main activity as its context, not this
            // screen.
            if (ContextCompat.checkSelfPermission(Engine.getInstance().getMainActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "onResume: Location permission not granted");
                // ScreenLocation opens at most once, because onActivityResult sets the requested
                // flag on both OK and cancel.
                if (!locationAlreadyChecked) {
                    Intent intent = new Intent(getApplicationContext(), ScreenLocation.class);
                    startActivityForResult(intent, SCREEN_LOCATION_REQUEST_CODE);
                }
            } else if (!isMyServiceRunning(NgnLocationService.class)) {
                startLocationService(NgnLocationService.LOCATION_CHECK_AVAILABILITY_REQUEST);
            }
        }

        // isBackgroundRestricted exists only from API 28. The navigate flag is cleared on every
        // resume here and set again just before settings are opened in onDialogPositiveClick.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            djanah.setNavigateIntent(false);
            boolean isBackgroundRestricted = ((ActivityManager)getSystemService(ACTIVITY_SERVICE)).isBackgroundRestricted();
            boolean hasBeenDisplayed = mConfigurationService.getBoolean("IVES_BACKGROUND_RESTRICTED_WARNING_DISPLAYED", false);
            Log.d(TAG, "onResume: isBackgroundRestricted: " + isBackgroundRestricted + " / hasBeenDisplayed: " + hasBeenDisplayed);
            // The warning shows once per installation: the flag is saved as soon as the dialog is
            // shown, whichever button the user picks later.
            if (isBackgroundRestricted && !hasBeenDisplayed) {
                backgroundRestrictedFragement = new CustomDialogFragment(null, getString(R.string.background_restricted_message), getString(R.string.Enable), getString(R.string.Close), null);
                backgroundRestrictedFragement.show(getSupportFragmentManager(),"backgroundRestrictedFragement");
                mConfigurationService.putBoolean("IVES_BACKGROUND_RESTRICTED_WARNING_DISPLAYED", true, true);
            }
        }
    }
    /**
     * Depends only on the SIP service's validity, so it never returns Initial.
     */
    private netWorkState getNetworkState(){
        if(this.mSipService.isValid()){
            return netWorkState.Valid;
        }else{
            return netWorkState.Invalid;
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Saved here so the next onResume can tell whether the state changed while the screen was
        // hidden.
        mPreviousState = getNetworkState();
        Log.d(TAG,"mPreviousState: " + mPreviousState);
        if(mPreviousState == netWorkState.Valid){
        	// A valid state means the green banner has done its job, so it is hidden now rather
        	// than left for the runnable.
        	this.mDialerStatusTV.setVisibility(View.GONE);
        }
        // Cancels a pending hide so the runnable cannot fire on a paused screen.
        if(mHandler != null && mRunnableCode != null){
            mHandler.removeCallbacks(mRunnableCode);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        if(mNetwokBroadcastRecv!= null){
            mNetwokBroadcastRecv.stop();
        }

        // The dialog is not kept across a stop; onResume decides again from the saved flag whether
        // it should appear.
        if (backgroundRestrictedFragement != null && backgroundRestrictedFragement.isAdded()) {
            backgroundRestrictedFragement.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "OnDestroy");
        // Balances the register call in onCreate.
        EventBus.getDefault().unregister(this);
        if (mHeadlessRuntimePermissionFragment != null) {
            mHeadlessRuntimePermissionFragment = null;
        }
        super.onDestroy();
    }

    // Returns true for the commands recognised in super-user mode
    protected boolean isCmd(String p_number) {
        if (mConfigurationService.getBoolean("SU_MODE.", false)) {
            if (p_number.equals("settings")) {
            }
            else if (p_number.equals("codec")) {
            }
            else if (p_number.equals("status")) {
            }
            else {
                return false;
            }
            return true;
        }

        return false;
    }

    /**
     * Current network state, refreshed on each resume.
     */
    private netWorkState mNewState;
    /**
     * State saved in onPause, compared on the next resume to decide whether to show the green
     * banner.
     */
    private netWorkState mPreviousState;
    private enum netWorkState{
        Initial,
        Valid,
        Invalid
    }

    @Subscribe
    public void ReceiveUserSkill(UserSkillReceivedEvent event){
        // "LSQ" or "LSQ_VCO", in any letter case, checks the switch; any other value unchecks it.
        boolean checked = event.competence.equalsIgnoreCase("LSQ") || event.competence.equalsIgnoreCase("LSQ_VCO");
        setSkillSwitchStatus(checked);
    }

    private void setSkillSwitchStatus(final boolean p_checked) {
        if (skillsSwitch != null) {
            // EventBus subscribers run on the posting thread by default, so the view change is
            // sent to the UI thread. Once onResume has installed the listener, a setChecked that
            // changes the state also fires it and posts a StoreCommunicationEvent.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    skillsSwitch.setChecked(p_checked);
                }
            });
        }
    }

    /**
     * Maps the switch state and the stored mode to a skill: checked with VCO gives LSQ_VCO,
     * checked alone gives LSQ, unchecked with VCO gives ASL_VCO, and unchecked alone gives ASL. A
     * missing mode reads as "", which contains no VCO.
     */
    private CompoundButton.OnCheckedChangeListener mCheckedChangeListener =  new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            competenceUser = mConfigurationService.getString("IVES_DJANAH_COMMUNICATION_MODE.", "");
            if(isChecked==true){
                Log.d(TAG, "isChecked -> LSQ");
                String skill="LSQ";
                if(competenceUser.contains("VCO")){
                    Log.d(TAG,"competence + VCO");
                    skill="LSQ_VCO";
                }else{
                    Log.d(TAG,"competence seule");

                }
                // getDefault is static, so this posts on the default bus, the same one the screen
                // registers on.
                eventBus.getDefault().post(new StoreCommunicationEvent(skill));
            }else {
                Log.d(TAG, "notChecked -> ASL");
                String skill = "ASL";
                if (competenceUser.contains("VCO")) {
                    Log.d(TAG, "competence + VCO");
                    skill = "ASL_VCO";
                } else {
                    Log.d(TAG, "competence seule");

                }
                eventBus.getDefault().post(new StoreCommunicationEvent(skill));
            }

        }
    };

    /**
     * Posted with a five-second delay by setGreenStatus; the orange and red setters and onPause
     * cancel it.
     */
    private Runnable mRunnableCode = new Runnable() {
        @Override       // hides the status banner once the delay posted on the handler has elapsed
        public void run() {
            mDialerStatusTV.setVisibility(View.GONE);
        }
    };


    @Override
    public boolean hasMenu(){
        return false;
    }
    
    @Override
    public boolean back() {
        Log.d(TAG,"back");
        this.mScreenService.destroy(getId());
        return true;
    }


    /**
     * Inserts at the cursor, then moves the cursor to the end. For "123" with the cursor at 1,
     * inserting "9" gives "1923" with the cursor at 4. The cursor is not put back at the insertion
     * point.
     */
    private void appendText(String p_text) {
        final int selectionStart = ScreenTabDialer.this.mEtNumber.getSelectionStart();
        final StringBuffer newText = new StringBuffer( ScreenTabDialer.this.mEtNumber.getText().toString());
        newText.insert(selectionStart, p_text);
        ScreenTabDialer.this.mEtNumber.setText(newText.toString());
        ScreenTabDialer.this.mEtNumber.setSelection( ScreenTabDialer.this.mEtNumber.getText().length());
    }

    /**
     * Green is the only colour that enables calling and auto-hides the banner after five seconds.
     */
    private void setGreenStatus(int p_resid) {
        this.mDialerStatusTV.setBackgroundColor(getResources().getColor(R.color.green));
        this.mDialerStatusTV.setText(p_resid);
        this.mDialerStatusTV.setVisibility(View.VISIBLE);
        this.mHandler.postDelayed(mRunnableCode, 5*1000L);
        this.mIbBodyCall.setEnabled(true);
    }

    /**
     * Orange means registration is in progress: the pending hide is cancelled, so the banner stays
     * up, and calling is disabled.
     */
    private void setOrangeStatus(int p_resid) {
        this.mHandler.removeCallbacks(mRunnableCode);
        this.mDialerStatusTV.setBackgroundColor(getResources().getColor(R.color.orange));
        this.mDialerStatusTV.setText(p_resid);
        this.mDialerStatusTV.setVisibility(View.VISIBLE);
        this.mIbBodyCall.setEnabled(false);
    }

    /**
     * Red means the service is unavailable: the banner stays visible and the call button is
     * disabled until a green status.
     */
    private void setRedStatus(int p_resid){
        this.mHandler.removeCallbacks(mRunnableCode);
        this.mDialerStatusTV.setBackgroundColor(getResources().getColor(R.color.red));
        this.mDialerStatusTV.setText(p_resid);
        this.mDialerStatusTV.setVisibility(View.VISIBLE);
        this.mIbBodyCall.setEnabled(false);
    }

    private final View.OnClickListener mOnDialerClick = new View.OnClickListener() {
        public void onClick(View v) {
            // Every clickable view must carry an integer tag, because the value is parsed from its
            // string form.
            final int dialerButton =  Integer.parseInt(v.getTag().toString());
            final String phoneNumber = ScreenTabDialer.this.mEtNumber.getText().toString();

            // Code 12 clears the field, but only while the SIP service is valid; otherwise it
            // shows the no-network message.
            if(dialerButton == 12/* btn clear */)
            {
                if (! mSipService.isValid()) {
                    showNoNetworkMsg();
                }
                else if(!NgnStringUtils.isNullOrEmpty(phoneNumber)){
                    ScreenTabDialer.this.mEtNumber.setText(NgnStringUtils.emptyValue());
                }
                
            }
            else if(dialerButton == 15/*back button */){
            	// For "1234" with the cursor at 2, index 1 is removed, giving "134" with the
            	// cursor at 1. At position 0 nothing happens.
            	final int start = ScreenTabDialer.this.mEtNumber.getSelectionStart();
            	if(start > 0){
            		final StringBuffer newText = new StringBuffer(phoneNumber);
                	newText.delete(start-1,start);
                    ScreenTabDialer.this.mEtNumber.setText(newText.toString());
                    ScreenTabDialer.this.mEtNumber.setSelection(start-1);
            	}
            }
            else if(dialerButton == 14/* Body Call*/)
            {
                if (! mSipService.isValid()) {
                    showNoNetworkMsg();
                }
                else if(!NgnStringUtils.isNullOrEmpty(phoneNumber)){
                    // Commands are not dialled, but the field is cleared either way.
                    if(!isCmd(phoneNumber)){
                        ScreenAV.makeCall(phoneNumber);
                    }
                    ScreenTabDialer.this.mEtNumber.setText(NgnStringUtils.emptyValue());
                }

            }
            else if(dialerButton == 13/* Audio Call*/)
            {
                if (! mSipService.isValid()) {
                    showNoNetworkMsg();
                }
                else if(!NgnStringUtils.isNullOrEmpty(phoneNumber)){

                    // When callRequest returns false, the call goes straight through
                    // ScreenAV.makeCall; the field is cleared in both cases.
                    if(!mScreenService.callRequest(phoneNumber, NgnMediaType.AudioT140)){
                        ScreenAV.makeCall(phoneNumber);
                    }
                    ScreenTabDialer.this.mEtNumber.setText(NgnStringUtils.emptyValue());
                }
            }
            else if(dialerButton == 16/* Audio/Video call*/){

                if (! mSipService.isValid()) {
                    showNoNetworkMsg();
                }
                else {
                    // This branch ignores the typed text and always uses the fixed number "9999",
                    // even when the field is empty.
                    if(!mScreenService.callRequest("9999", NgnMediaType.AudioVideoT140)){
                        ScreenAV.makeCall("9999");
                    }
                    ScreenTabDialer.this.mEtNumber.setText(NgnStringUtils.emptyValue());
                }
            }
            // digits
            else{
                // Any code not matched above ends up here and is typed as text.
                String number;
                if(dialerButton == 10){
                    number  = "*";
                }else if(dialerButton == 11){
                    number = "#";
                }
                else{
                    number = Integer.toString(dialerButton);
                }
                appendText(number);
            }
        }
    };
    
    @Override
    public boolean hasBack() {
        return true;
    }

    private Button mIbBodyCall;
    private Switch skillsSwitch; 
    private InputMethodManager mInputMethodManager;
    private ImageView mIbDeleteInput;
    private EditText mEtNumber;
    private TextView mDialerStatusTV;
    /**
     * Created while the activity is constructed on the main thread, so the delayed banner hide
     * runs there.
     */
    private final Handler mHandler = new Handler();
    private PhoneInputType mInputType = PhoneInputType.Numbers;
    /**
     * Both services are fetched once from the engine in the constructor and stay fixed for the
     * screen's lifetime.
     */
    private final INgnSipService mSipService;
    private final INgnConfigurationService mConfigurationService;
    private  HeadlessRuntimePermissionFragment mHeadlessRuntimePermissionFragment;

    /**
     * Started in onResume and stopped in onStop, so status events reach the screen only while it
     * is visible.
     */
    private UtilsNetworkBroadcast mNetwokBroadcastRecv = new MyUtilsNetworkBroadcast();
    public ScreenTabDialer() {
        // Registers this screen with the base class as the dialer type, using TAG as its
        // identifier.
        super(BaseScreen.SCREEN_TYPE.DIALER_T, TAG);
        this.mSipService = getEngine().getSipService();
        this.mConfigurationService = getEngine().getConfigurationService();
    }

    /**
     * A network disconnect turns the banner red and locks the skill switch. Registration OK turns
     * it green and unlocks the switch, and registration in progress turns it orange. Other event
     * types are ignored. The two action checks are separate ifs, so a missing payload returns
     * early from whichever branch matched.
     */
    private class MyUtilsNetworkBroadcast extends UtilsNetworkBroadcast{
        @Override
        public void handleNetworkEvent(Intent intent){
            final String action = intent.getAction();
            if(NgnNetworkEventArgs.ACTION_NETWORK_EVENT.equals(action)){
                final NgnNetworkEventArgs args = intent.getParcelableExtra(NgnNetworkEventArgs.EXTRA_EMBEDDED);
                if(args == null){
                    Log.e(TAG, "Invalid event args");
                    return;
                }

                final NgnNetworkEventTypes eventType = args.getEventType();
                Log.d(TAG, "BroadcastReceiver onReceive network event "+" action["+action+"] event["+eventType+"] ");
                switch(eventType){
                    case NETWORK_DISCONNECTED:{
                        setRedStatus(R.string.communication_service_unavailable);
                        skillsSwitch.setClickable(false);
                        break;
                    }
                }
            }
            if(ACTION_REGISTRATION_CHANGED.equals(action)){
                // Registration payloads are read with NgnEventArgs' embedded-extra key.
                final NgnRegistrationEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
                if(args == null){
                    Log.e(TAG, "Invalid event args");
                    return;
                }

                final NgnRegistrationEventTypes eventType = args.getEventType();
                Log.d(TAG, "BroadcastReceiver onReceive registration event "+" action["+action+"] event["+eventType+"] ");
                switch(eventType){
                    case REGISTRATION_OK:{
                        setGreenStatus(R.string.sip_register);
                        if(skillsSwitch.isClickable() == false){
                            skillsSwitch.setClickable(true);
                        }
                        break;
                    }
                    case REGISTRATION_INPROGRESS:{
                        setOrangeStatus(R.string.trying_contact_communication_server);
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG,"onActivityResult("+requestCode+","+resultCode+")");

        switch (requestCode) {
            case NgnLocationService.REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Log.d(TAG,"Activity.RESULT_OK");
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.d(TAG,"User didn't activate location settings.");
                        break;
                }
                break;
            case SCREEN_LOCATION_REQUEST_CODE:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Log.d(TAG, "onActivityResult: LOCATION ACTIVATED");
                        mConfigurationService.putBoolean("IVES_LOCATION_REQUESTED.", true, true);
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.d(TAG, "onActivityResult: LOCATION NOT ACTIVATED");
                        mConfigurationService.putBoolean("IVES_LOCATION_REQUESTED.", true, true);
                        break;
                }
                break;
        }
    }

    /**
     * Every request carries the action code. An availability check also carries a Messenger for
     * the reply, and an IP lookup carries the geolocation URL from the screen service. Other codes
     * send the action alone.
     */
    private void startLocationService(int p_requestType) {
        Log.d(TAG,"startLocationService p_requestType: "+p_requestType);
        Intent intent = new Intent(this, NgnLocationService.class);
        intent.putExtra("locationAction", p_requestType);
        if (p_requestType ==  NgnLocationService.LOCATION_CHECK_AVAILABILITY_REQUEST) {
            LocationHandler locationHandler = new LocationHandler(this);
            intent.putExtra("messager", new Messenger(locationHandler));
        }
        else if (p_requestType ==  NgnLocationService.IP_LOCATION) {
            intent.putExtra("url", Engine.getInstance().getScreenService().getGeolocUrl());
        }
        startService(intent);
    }

    /**
     * Static and holding only a weak reference, so a late reply does not keep a destroyed screen
     * alive; it is then dropped.
     */
    private static class LocationHandler extends Handler {
        private final WeakReference<ScreenTabDialer> mActivity;

        public LocationHandler(ScreenTabDialer activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle answer = msg.getData();
            // A missing key reads as false, which also skips the update request.
            boolean locationAvailable = answer.getBoolean("locationAvailable");
            ScreenTabDialer activity = mActivity.get();
            if (locationAvailable && activity != null) {
                Log.d(TAG,"handleMessage locationAvailable, starting NgnLocationService with action = 2");
                activity.startLocationService(NgnLocationService.LOCATION_GET_UPDATES_REQUEST);
            }

        }
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialogFragment) {
        Log.d(TAG, "onDialogPositiveClick: ");
        if (backgroundRestrictedFragement.isAdded()) {
            backgroundRestrictedFragement.dismiss();
        }
        djanah.setNavigateIntent(true);
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        startActivity(intent);

    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialogFragment) {
        if (backgroundRestrictedFragement.isAdded()) {
            backgroundRestrictedFragement.dismiss();
        }
    }

    @Override
    public void onDialogNeutralClick(DialogFragment dialogFragment) {
        if (backgroundRestrictedFragement.isAdded()) {
            backgroundRestrictedFragement.dismiss();
        }
    }
}
