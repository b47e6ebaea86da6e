/*
 * Binds a screen's shared header and tab bar, marks the tab for the current screen type, and sends
 * clicks to the screen service so it can show the matching screen. The constructor or init(screen)
 * stores the screen, its screen service and a configuration service, then calls bindWidgets. Only
 * init registers the object on the default EventBus. Its subscriber methods react to posted events
 * by re-reading values from configuration, and then refresh the message badge or the call-center
 * availability badge. The display methods fill popup views in the same way, from configuration
 * keys.
 */
package org.fenvavia.imsdroid.Screens;

import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.drasatra.canvrs.R;
import fr.drasatra.djanah.MyEventBusIndex;
import fr.drasatra.engine.Engine;
import fr.drasatra.screen.BaseScreen;
import fr.drasatra.screen.IScreenService;

import org.fenvavia.imsdroid.Utils.DrawableUtils;
import org.fenvavia.imsdroid.Utils.EventBusEvents.HideStatusEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.UpdateStatusEvent;
import org.fenvavia.imsdroid.Utils.EventBusEvents.UpdateVMEvent;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * header layout: Back  / Settings
 * tabbar layout: dialpad/ contact book/ Phone List
 */

public class ScreenWidgets {
    /**
     * Log tag for every message written by this class.
     */
    private static String TAG = ScreenWidgets.class.getCanonicalName();

    /**
     * Milliseconds that a tapped tab or the settings button stays disabled after it asks for a
     * screen, so a fast second tap is ignored.
     */
    private static final int CLICK_LISTENER_DELAY = 500;

    private Button mIbBack;
    private ImageButton mIbSettings;

    private ImageView mDialpadSelectorIV;
    private ImageView mContactsSelectorIV;
    private ImageView mHistorySelectorIV;
    private ImageView mMessagingSelectorIV;

    private RelativeLayout mDialpadIconContainer;
    private RelativeLayout mContactsIconContainer;
    private RelativeLayout mHistoryIconContainer;
    private RelativeLayout mVideoMailIconContainer;
    private ImageView mCallCenterAvailabilityIV;
    private TextView mCallCenterAvailabilityTV;
    private TextView mMessageNumberBadge;

    private ImageView mCallCenterCompetenceIV;
    private TextView mCallCenterCompetenceTV;
    private TextView mCallCenterNbAppelantTV;
    private TextView mCallCenterScheduleTV;
    private TextView mCallCenterStatusTV;

    private PopupWindow popupWindowCallCenter;
    private View layoutPopup;

    /**
     * Screen whose layout supplies every bound view; it stays null on the singleton until init is
     * called.
     */
    private AppCompatBaseScreen mScreen = null;

    EventBus eventBus = EventBus.builder()
            .addIndex(new MyEventBusIndex())
            .build();

    protected IScreenService mScreenService;

    private INgnConfigurationService mConfigurationService;

    /**
     * Used by the holder to build the singleton, which has no screen, service or views until
     * init(screen) is called.
     */
    private ScreenWidgets() {
    }

    public ScreenWidgets(AppCompatBaseScreen p_screen) {
        mScreen = p_screen;
        mScreenService = p_screen.mScreenService;
        mConfigurationService = mScreen.getEngine().getConfigurationService();
        bindWidgets();
    }

    /**
     * Lazy holder idiom: the JVM creates the instance once, on the first call, when
     * ScreenWidgetsHolder is initialized, with no explicit locking.
     */
    public static ScreenWidgets getInstance() {
        return ScreenWidgetsHolder.instance;
    }

    /**
     * Rebinds the shared singleton to a new screen; the configuration service comes from the
     * Engine singleton rather than from the screen. Unregistering before registering keeps a
     * single registration across repeated init calls, because EventBus.register throws if the
     * subscriber is already registered.
     */
    public void init(AppCompatBaseScreen p_screen) {
        mScreen = p_screen;
        mScreenService = p_screen.mScreenService;
        mConfigurationService = Engine.getInstance().getConfigurationService();
        bindWidgets();
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        EventBus.getDefault().register(this);

    }

    private static class ScreenWidgetsHolder {
        private static final ScreenWidgets instance = new ScreenWidgets();
    }

    /**
     * Looks each view up by id in the current screen's layout. The back and settings buttons, the
     * four selectors and the four icon containers are used without null checks, so the layout must
     * contain them. The badge views are null-checked later, in the methods that use them.
     */
    private void bindWidgets() {
        Log.d(TAG, "bindWidgets");
        BaseScreen.SCREEN_TYPE type = mScreen.getType();

        mIbBack = (Button)mScreen.findViewById(R.id.header_back);
        mIbSettings = (ImageButton)mScreen.findViewById(R.id.header_settings);

        // Back is hidden on every screen; its listener below only fires if other code makes it
        // visible again.
        mIbBack.setVisibility(View.GONE);

        mDialpadSelectorIV = (ImageView)mScreen.findViewById(R.id.tabbar_dialpad_button_selector);
        mContactsSelectorIV = (ImageView)mScreen.findViewById(R.id.tabbar_contacts_button_selector);
        mHistorySelectorIV = (ImageView)mScreen.findViewById(R.id.tabbar_history_button_selector);
        mMessagingSelectorIV = (ImageView)mScreen.findViewById(R.id.tabbar_messaging_button_selector);

        mDialpadIconContainer = (RelativeLayout)mScreen.findViewById(R.id.dialpad_icon_container);
        mContactsIconContainer  = (RelativeLayout)mScreen.findViewById(R.id.contacts_icon_container);
        mHistoryIconContainer = (RelativeLayout)mScreen.findViewById(R.id.history_icon_container);
        mVideoMailIconContainer = (RelativeLayout)mScreen.findViewById(R.id.videomail_icon_container);
        mCallCenterAvailabilityIV = (ImageView)mScreen.findViewById(R.id.call_center_availability_badge);
        mCallCenterAvailabilityTV = (TextView) mScreen.findViewById(R.id.call_center_waiting_users_count);

        // All four selectors are hidden first so that at most one ends up visible. For example,
        // with type TAB_HISTORY_T only the history container is selected and only its selector is
        // shown.
        mDialpadSelectorIV.setVisibility(View.GONE);
        mContactsSelectorIV.setVisibility(View.GONE);
        mHistorySelectorIV.setVisibility(View.GONE);
        mMessagingSelectorIV.setVisibility(View.GONE);

        mMessageNumberBadge = (TextView)mScreen.findViewById(R.id.widget_tab_bar_badge_textview);
        // Fills the badge from configuration right away instead of waiting for the next
        // UpdateVMEvent.
        updateMessagesNumber();
        // Screen types not listed leave every tab unselected and every selector hidden.
        switch (type) {
            case TAB_CONTACTS_T:
                mContactsIconContainer.setSelected(true);
                mContactsSelectorIV.setVisibility(View.VISIBLE);
                break;
            case TAB_HISTORY_T:
                mHistoryIconContainer.setSelected(true);
                mHistorySelectorIV.setVisibility(View.VISIBLE);
                break;
            case DIALER_T:
                mDialpadIconContainer.setSelected(true);
                mDialpadSelectorIV.setVisibility(View.VISIBLE);
                break;
            case TAB_MESSAGING:
                mVideoMailIconContainer.setSelected(true );
                mMessagingSelectorIV.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        // Each tab listener follows the same pattern: ask the service for the screen, disable the
        // view, and post a runnable to that view that re-enables it after CLICK_LISTENER_DELAY on
        // the UI thread.
        mDialpadIconContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "Input type clicked");
                mScreenService.show(ScreenTabDialer.class);
                mDialpadIconContainer.setEnabled(false);
                mDialpadIconContainer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mDialpadIconContainer.setEnabled(true);
                    }
                }, CLICK_LISTENER_DELAY);

            }
        });

        // Back is not debounced: each tap calls back() on the screen service.
        mIbBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "Back clicked");
                mScreenService.back();
            }
        });

        mContactsIconContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "Contacts clicked");
                mScreenService.show(ScreenTabContacts.class);
                mContactsIconContainer.setEnabled(false);
                mContactsIconContainer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mContactsIconContainer.setEnabled(true);
                    }
                }, CLICK_LISTENER_DELAY);
            }
        });

        mHistoryIconContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "History clicked");
                mScreenService.show(ScreenTabHistorySync.class);
                mHistoryIconContainer.setEnabled(false);
                mHistoryIconContainer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mHistoryIconContainer.setEnabled(true);
                    }
                }, CLICK_LISTENER_DELAY);
            }
        });

        mIbSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "Settings clicked");
                mScreenService.show(ScreenPreferencesV3.class);
                mIbSettings.setEnabled(false);
                mIbSettings.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mIbSettings.setEnabled(true);
                    }
                }, CLICK_LISTENER_DELAY);
            }
        });

        // The video mail container opens the messaging screen; it is also the container marked
        // selected for TAB_MESSAGING.
        mVideoMailIconContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "Messaging clicked");
                mScreenService.show(ScreenTabMessaging.class);
                mVideoMailIconContainer.setEnabled(false);
                mVideoMailIconContainer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mVideoMailIconContainer.setEnabled(true);
                    }
                }, CLICK_LISTENER_DELAY);
            }
        });

    }

    /**
     * Subscriber methods are declared with no thread mode, so EventBus calls them on the posting
     * thread. Because they touch views, the events should be posted from the main thread. The
     * event objects themselves are not read.
     */
    @Subscribe
    public void updateMessageEvent(UpdateVMEvent vmEvent){
        updateMessagesNumber();
    }

    @Subscribe
    public void updateCallCenterAvailabilityEvent(UpdateStatusEvent usEvent){
        updateCallCenterAvailability();
    }

    @Subscribe
    public void hideCallCenterAvailabilityEvent(HideStatusEvent hsEvent){
        hideCallCenterAvailability();
    }

    /**
     * Reads the count as a string with "0" as the default. Any exception is swallowed, which
     * leaves the badge text as it was.
     */
    public void updateMessagesNumber(){
        try {
            String messagesNumber =  mConfigurationService.getString("IVES_VIDEO_MESSAGES_NUMBER.", "0");
            if (mMessageNumberBadge != null) {
                mMessageNumberBadge.setText(messagesNumber);
            }
        } catch (Exception e){

        }
    }

    /**
     * Both views are made visible first, and then the switch may hide the count again. Example:
     * availability 1 with 3 waiting users gives an orange badge showing "3"; availability 1 with 0
     * users gives an orange badge with the count hidden. A value other than 0, 1 or 2 leaves the
     * old background and text but keeps both views visible.
     */
    public void updateCallCenterAvailability(){
        if(mCallCenterAvailabilityIV!=null && mCallCenterAvailabilityTV!=null) {

            showCallCenterAvailability();
            int availability = mConfigurationService.getInt("IVES_CALL_CENTER_AVAILABILITY.", 0);
            int waitingUsers  = mConfigurationService.getInt("IVES_CALL_CENTER_WAITING_USERS.", 0);

            switch (availability) {
                case 0: //CLOSED
                    mCallCenterAvailabilityIV.setBackgroundResource(R.drawable.shape_call_center_availability_red);
                    mCallCenterAvailabilityTV.setText(String.valueOf(waitingUsers));
                    mCallCenterAvailabilityTV.setVisibility(View.GONE);
                    break;
                case 1: //WAITING
                    mCallCenterAvailabilityIV.setBackgroundResource(R.drawable.shape_call_center_availability_orange);
                    mCallCenterAvailabilityTV.setText(String.valueOf(waitingUsers));
                    if (waitingUsers >= 1) // Display only if there is waiting users
                        mCallCenterAvailabilityTV.setVisibility(View.VISIBLE);
                    else
                        mCallCenterAvailabilityTV.setVisibility(View.GONE);
                    break;

                case 2: //AVAILABLE
                    mCallCenterAvailabilityIV.setBackgroundResource(R.drawable.shape_call_center_availability_green);
                    mCallCenterAvailabilityTV.setText(String.valueOf(waitingUsers));
                    mCallCenterAvailabilityTV.setVisibility(View.GONE);
                    break;

            }
        }
    }

    public void updatePrepaid(){

    }

    /**
     * Only the badge is null-checked; the count view is expected to be bound whenever the badge
     * is, as bindWidgets looks both up together.
     */
    public void hideCallCenterAvailability(){
        if (mCallCenterAvailabilityIV != null) {
            mCallCenterAvailabilityIV.setVisibility(View.GONE);
            mCallCenterAvailabilityTV.setVisibility(View.GONE);
        }
    }

    public void showCallCenterAvailability(){
        if (mCallCenterAvailabilityIV != null) {
            mCallCenterAvailabilityIV.setVisibility(View.VISIBLE);
            mCallCenterAvailabilityTV.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the size to wrap content and makes the window focusable and closable by touches outside
     * it. It then shows the window below the anchor and fills the agent image and competence
     * views.
     */
    private void displayCallCenterPopupWindow(View p_anchorView){

        popupWindowCallCenter.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
        popupWindowCallCenter.setWidth(RelativeLayout.LayoutParams.WRAP_CONTENT);
        popupWindowCallCenter.setOutsideTouchable(true);
        popupWindowCallCenter.setFocusable(true);

        popupWindowCallCenter.setBackgroundDrawable(new BitmapDrawable());

        popupWindowCallCenter.showAsDropDown(p_anchorView);



        displayCallCenterInterpImage();
        displayCallCenterCompetence();

    }

    /**
     * Works only when both configuration strings are non-empty. The first is parsed as a JSON
     * object that maps each mode to an object holding an "agent" name, and the name is prefixed
     * and resolved to a drawable id. Example: mode "M" with images {"M":{"agent":"a"}} looks up
     * the drawable "elioz_a".
     */
    public void displayCallCenterInterpImage(){
        if(mCallCenterCompetenceIV!=null){

            // Get the agent image name
            try {
                String strCommunicationModeImages = mConfigurationService.getString("IVES_DJANAH_COMMUNICATION_MODE_IMAGES.", "");
                String strCommunuicationMode = mConfigurationService.getString("IVES_DJANAH_COMMUNICATION_MODE.", "");

                if(strCommunicationModeImages.length() > 0 && strCommunuicationMode.length() > 0) {
                    JSONObject json = new JSONObject(strCommunicationModeImages);
                    JSONObject imagesMap = (JSONObject) json.get(strCommunuicationMode);
                    String strCommunicationAgentImage = "elioz_"+imagesMap.getString("agent");
                    Log.d(TAG,"ImageAgent= " + strCommunicationAgentImage);
                    int id = DrawableUtils.getDrawable(mScreen.getApplicationContext(), strCommunicationAgentImage);
                    mCallCenterCompetenceIV.setImageResource(id);
                }
            }
            catch (JSONException e)
            {
                Log.e(TAG, "Error: " + e.toString());
            }

        }
    }

    /**
     * The text changes only when a mode is configured; otherwise the earlier text stays. Tapping
     * the text opens the preferences screen and then dismisses the popup.
     */
    public void displayCallCenterCompetence(){
        if(mCallCenterCompetenceTV!=null) {

            String strCommunicationMode = mConfigurationService.getString("IVES_DJANAH_COMMUNICATION_MODE.", "");

            if(strCommunicationMode.length() > 0){
                mCallCenterCompetenceTV.setText(strCommunicationMode);

            }

            mCallCenterCompetenceTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mScreenService.show(ScreenPreferencesV3.class);
                    popupWindowCallCenter.dismiss();
                }
            });
        }
    }

    /**
     * An empty schedule value leaves the view's current text unchanged.
     */
    public void displayCallCenterSchedule(){
        if(mCallCenterScheduleTV!=null) {

            String strCallCenterSchedule = mConfigurationService.getString("IVES_DJANAH_CALL_CENTER_SCHEDULE.", "");

            if(strCallCenterSchedule.length() > 0){
                mCallCenterScheduleTV.setText(strCallCenterSchedule);

            }

        }
    }

    /**
     * Only availability 0 reads as Closed in red; any other value, including 1 (waiting), is shown
     * as Open in green.
     */
    public void displayCallCenterStatus(){
        if(mCallCenterStatusTV!=null) {

            int availability = mConfigurationService.getInt("IVES_CALL_CENTER_AVAILABILITY.", 0);

            String strCallCenterStatus;
            if(availability==0) {
                strCallCenterStatus = mScreen.getApplicationContext().getResources().getString(R.string.Closed);
                mCallCenterStatusTV.setTextColor(mScreen.getApplicationContext().getResources().getColor(R.color.red));
            } else {
                strCallCenterStatus = mScreen.getApplicationContext().getResources().getString(R.string.Open);
                mCallCenterStatusTV.setTextColor(mScreen.getApplicationContext().getResources().getColor(R.color.green));
            }

            mCallCenterStatusTV.setText(strCallCenterStatus);

        }
    }

    /**
     * A trailing space is appended to the count, so 4 waiting users are shown as "4 ".
     */
    public void displayCallCenterAwaitingUsers(){
        if(mCallCenterNbAppelantTV!=null) {

            int intNumberWaitingUsers = mConfigurationService.getInt("IVES_CALL_CENTER_WAITING_USERS.", 0);
            String strAwaitingUsers = Integer.toString(intNumberWaitingUsers) + " ";
            mCallCenterNbAppelantTV.setText(strAwaitingUsers);
        }
    }
}
