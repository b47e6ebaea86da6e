/*
 * A bottom tab bar fragment with entries for settings, dialer, contacts, history and messaging, a
 * message-count badge and a call-center availability indicator. On every onResume, setComponents
 * rebinds the views and hooks each entry to the screen service. It also highlights the tab named
 * by the "SCREEN_TYPE" argument and refreshes the badge. The fragment is registered on the default
 * EventBus from onCreate until onDetach, and each event re-reads values from the configuration
 * service to update the badge or the availability indicator. Both indicators stay untouched until
 * setComponents has bound their views.
 */
package org.fenvavia.imsdroid.Fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.drasatra.canvrs.R;
import fr.drasatra.djanah.MyEventBusIndex;
import fr.drasatra.engine.Engine;
import fr.drasatra.screen.IScreenService;

import org.fenvavia.imsdroid.Screens.AppCompatBaseScreen;
import org.fenvavia.imsdroid.Screens.ScreenPreferencesV3;
import org.fenvavia.imsdroid.Screens.ScreenTabContacts;
import org.fenvavia.imsdroid.Screens.ScreenTabDialer;
import org.fenvavia.imsdroid.Screens.ScreenTabHistorySync;
import org.fenvavia.imsdroid.Screens.ScreenTabMessaging;
import org.fenvavia.imsdroid.Utils.EventBusEvents.HideStatusEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.SetSkillEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.UpdateStatusEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.UpdateVMEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.UserSkillReceivedEvent;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ScreenWidgetFragment extends Fragment {

    private static String TAG = ScreenWidgetFragment.class.getCanonicalName();

    /**
     * Built in onCreate with the generated subscriber index; the fragment's own subscription goes
     * to EventBus.getDefault(), not to this instance.
     */
    private EventBus eventBus;

    /**
     * These views are re-found in setComponents on each onResume and are null before the first
     * one, which is why the update methods check for null.
     */
    RelativeLayout mIbSettingsContainer;
    RelativeLayout mDialpadIconContainer;
    RelativeLayout mContactsIconContainer;
    RelativeLayout mHistoryIconContainer;
    RelativeLayout mVideoMailIconContainer;

    ImageView mDialpadSelectorIV;
    ImageView mContactsSelectorIV;
    ImageView mHistorySelectorIV;
    ImageView mMessagingSelectorIV;

    TextView mMessageNumberBadge;

    ImageView mCallCenterAvailabilityIV;
    TextView mCallCenterAvailabilityTV;


    private INgnConfigurationService mConfigurationService;
    private IScreenService mScreenService;


    private View viewFragment;

    /**
     * Refreshed from configuration in setComponents and handleSetSkill, with an empty string when
     * nothing is stored.
     */
    private String competenceUser;

    public ScreenWidgetFragment() {

    }

    /**
     * Sets no arguments, so no tab is highlighted unless the caller supplies a SCREEN_TYPE bundle.
     */
    public static ScreenWidgetFragment newInstance() {
        return new ScreenWidgetFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        eventBus = EventBus.builder().addIndex(new MyEventBusIndex()).build();

        // EventBus throws if the same subscriber registers twice, so the call is guarded.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }


        // The host activity must be an AppCompatBaseScreen, or this cast throws
        // ClassCastException.
        mConfigurationService = ((AppCompatBaseScreen)getActivity()).getEngine().getConfigurationService();
        mScreenService = Engine.getInstance().getScreenService();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout

        viewFragment = inflater.inflate(R.layout.fragment_screen_widget, container, false);


        return viewFragment;
    }


    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume: ");

        // Rebinding on every resume resets the selectors, reattaches the click listeners and
        // refreshes the badge count.
        setComponents(viewFragment);
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d(TAG, "onPause: ");

        // hideProgressBar has an empty body, so this call has no effect.
        hideProgressBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.d(TAG, "onStop: ");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Log.d(TAG, "onDestroyView: ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: ");
    }


    @Override
    public void onDetach() {
        super.onDetach();

        Log.d(TAG, "onDetach: ");

        // Pairs with the registration in onCreate; after this point, no more events reach the
        // fragment.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    // METHODS ----------------------------------------------------------------------
    private void setComponents(View view) {

        mIbSettingsContainer = view.findViewById(R.id.settings_icon_container);
        mDialpadIconContainer = view.findViewById(R.id.dialpad_icon_container);
        mContactsIconContainer = view.findViewById(R.id.contacts_icon_container);
        mHistoryIconContainer = view.findViewById(R.id.history_icon_container);
        mVideoMailIconContainer = view.findViewById(R.id.videomail_icon_container);

        mDialpadSelectorIV = view.findViewById(R.id.tabbar_dialpad_button_selector);
        mContactsSelectorIV = view.findViewById(R.id.tabbar_contacts_button_selector);
        mHistorySelectorIV = view.findViewById(R.id.tabbar_history_button_selector);
        mMessagingSelectorIV = view.findViewById(R.id.tabbar_messaging_button_selector);

        // All selectors are hidden first, so at most one stays visible once the switch below shows
        // the active tab.
        mDialpadSelectorIV.setVisibility(View.GONE);
        mContactsSelectorIV.setVisibility(View.GONE);
        mHistorySelectorIV.setVisibility(View.GONE);
        mMessagingSelectorIV.setVisibility(View.GONE);

        mCallCenterAvailabilityIV = view.findViewById(R.id.call_center_availability_badge);
        mCallCenterAvailabilityTV = view.findViewById(R.id.call_center_waiting_users_count);

        mMessageNumberBadge = view.findViewById(R.id.widget_tab_bar_badge_textview);
        updateMessagesNumber();

        // Each container opens its screen through the screen service; the videomail container
        // opens ScreenTabMessaging.
        mIbSettingsContainer.setOnClickListener(v -> {
            Log.v(TAG, "Settings clicked");
            mScreenService.show(ScreenPreferencesV3.class);
        });

        mDialpadIconContainer.setOnClickListener(v -> {
            Log.d(TAG, "Dialpad clicked");
            mScreenService.show(ScreenTabDialer.class);
        });

        mContactsIconContainer.setOnClickListener(v -> {
            Log.d(TAG, "Contacts clicked");
            mScreenService.show(ScreenTabContacts.class);
        });

        mHistoryIconContainer.setOnClickListener(v -> {
            Log.d(TAG, "History clicked");
            mScreenService.show(ScreenTabHistorySync.class);
        });

        mVideoMailIconContainer.setOnClickListener(v -> {
            Log.d(TAG, "Videomail clicked");
            mScreenService.show(ScreenTabMessaging.class);
        });

        competenceUser = mConfigurationService.getString("IVES_DJANAH_COMMUNICATION_MODE.", "");
        Log.d(TAG, "setComponents: competenceUser= " + competenceUser);


        Bundle bundleArgument = getArguments();
        if (bundleArgument != null) {
            // When arguments exist, they must hold a String under SCREEN_TYPE; switching on a null
            // string throws NullPointerException.
            String screenTypeStr = (String) bundleArgument.get("SCREEN_TYPE");

            switch (screenTypeStr) {
                case "DIALER": {
                    Log.d(TAG, "setComponents: ActiveTAB = DIALER");
                    mDialpadIconContainer.setSelected(true);
                    mDialpadSelectorIV.setVisibility(View.VISIBLE);
                    break;
                }
                case "CONTACTS": {
                    Log.d(TAG, "setComponents: ActiveTAB = CONTACTS");
                    mContactsIconContainer.setSelected(true);
                    mContactsSelectorIV.setVisibility(View.VISIBLE);
                    break;
                }
                case "HISTORY": {
                    Log.d(TAG, "setComponents: ActiveTAB = HISTORY");
                    mHistoryIconContainer.setSelected(true);
                    mHistorySelectorIV.setVisibility(View.VISIBLE);
                    break;
                }
                case "MESSAGING": {
                    Log.d(TAG, "setComponents: ActiveTAB = MESSAGING");
                    mVideoMailIconContainer.setSelected(true);
                    mMessagingSelectorIV.setVisibility(View.VISIBLE);
                    break;
                }
                // An unknown value leaves every selector hidden and no container selected.
                default: {
                    Log.d(TAG, "setComponents: ActiveTAB = invalid");
                }
            }

        }
    }

    /**
     * With no threadMode, EventBus calls these handlers on the thread that posted the event. This
     * handler re-reads competenceUser, and both outcome branches are empty.
     */
    @Subscribe
    public void handleSetSkill(SetSkillEvent PushEvent) {
        competenceUser = mConfigurationService.getString("IVES_DJANAH_COMMUNICATION_MODE.", "");
        Log.d(TAG, "handleSetSkill: competenceUser= " + competenceUser);
        if (PushEvent.setSkill.equals("event-set-skill-request-success")) {
        } else if (PushEvent.setSkill.equals("event-set-skill-request-error") ) {
        }

    }

    @Subscribe
    public void updateMessageEvent(UpdateVMEvent PushEvent) {
        // The badge text is set through runOnUiThread, so posting this event from a background
        // thread is acceptable.
        updateMessagesNumber();
    }

    @Subscribe
    public void updateCallCenterAvailabilityEvent(UpdateStatusEvent PushEvent) {
        // updateCallCenterAvailability changes views directly, with no hop to the UI thread, so
        // this event must be posted from the main thread.
        updateCallCenterAvailability();
    }

    @Subscribe
    public void hideCallCenterAvailabilityEvent(HideStatusEvent PushEvent) {
        hideCallCenterAvailability();
    }

    @Subscribe
    public void ReceiveUserSkill(UserSkillReceivedEvent Event) {
        Log.d(TAG, "ReceiveUserSkill: "+ Event.competence);
    }

    public void updateMessagesNumber(){
        try {
            // The count is read as a string and defaults to "0"; any exception is logged and the
            // badge is left as it was.
            final String displayNumber = mConfigurationService.getString("IVES_VIDEO_MESSAGES_NUMBER.", "0");

            // Skipped until setComponents has bound the badge view.
            if(mMessageNumberBadge != null) {
                mScreenService.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mMessageNumberBadge.setText(displayNumber);
                    }
                });
            }
        }catch(Exception e){
            Log.e(TAG, "updateMessagesNumber: Exception= "+e.getMessage() );
        }
    }

    public void updateCallCenterAvailability(){

        if(mCallCenterAvailabilityIV != null && mCallCenterAvailabilityTV != null ){

            // Both views are made visible first, and the switch then hides the text where it does
            // not apply.
            showCallCenterAvailability();

            // Status 0, 1 and 2 give a red, orange and green background. Example: status 1 with 3
            // waiting shows orange and "3"; with 0 waiting, the text is hidden. Any other status
            // keeps the previous background and leaves the text visible.
            int callCenterAvailabilityStatus = mConfigurationService.getInt("IVES_CALL_CENTER_AVAILABILITY.", 0);
            int callCenterWaitingUsersCount = mConfigurationService.getInt("IVES_CALL_CENTER_WAITING_USERS.", 0);

            switch (callCenterAvailabilityStatus){
                case 0: {
                    mCallCenterAvailabilityIV.setBackgroundResource(R.drawable.shape_call_center_availability_red);
                    mCallCenterAvailabilityTV.setText(String.valueOf(callCenterWaitingUsersCount));
                    mCallCenterAvailabilityTV.setVisibility(View.GONE);
                    break;
                }
                case 1: {
                    mCallCenterAvailabilityIV.setBackgroundResource(R.drawable.shape_call_center_availability_orange);
                    mCallCenterAvailabilityTV.setText(String.valueOf(callCenterWaitingUsersCount));
                    if(callCenterWaitingUsersCount >= 1){
                        mCallCenterAvailabilityTV.setVisibility(View.VISIBLE);
                    }else{
                        mCallCenterAvailabilityTV.setVisibility(View.GONE);
                    }
                    break;
                }
                case 2: {
                    mCallCenterAvailabilityIV.setBackgroundResource(R.drawable.shape_call_center_availability_green);
                    mCallCenterAvailabilityTV.setText(String.valueOf(callCenterWaitingUsersCount));
                    mCallCenterAvailabilityTV.setVisibility(View.GONE);
                    break;
                }
            }

        }
    }

    public void hideCallCenterAvailability(){
        // Only the icon is null-checked; the text view is bound next to it in setComponents.
        if(mCallCenterAvailabilityIV != null){
            mCallCenterAvailabilityIV.setVisibility(View.GONE);
            mCallCenterAvailabilityTV.setVisibility(View.GONE);
        }
    }

    public void showCallCenterAvailability(){
        if(mCallCenterAvailabilityIV != null){
            mCallCenterAvailabilityIV.setVisibility(View.VISIBLE);
            mCallCenterAvailabilityTV.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both progress-bar methods have empty bodies, so calling them changes nothing.
     */
    private void showProgressBar() {

    }

    private void hideProgressBar() {

    }
}
