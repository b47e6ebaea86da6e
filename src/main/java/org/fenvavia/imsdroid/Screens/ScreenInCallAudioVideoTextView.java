/*
 * Builds and drives the in-call screen for audio, video and T.140 real-time text sessions: the
 * constructor inflates one view tree, finds its widgets and wires click listeners, and
 * loadInCallView later attaches that tree to the model's main layout, starts remote and local
 * video and applies the first mute and speaker state. User actions go either to the controller
 * (hang up, mute, camera, text) or straight to the model's AV session. The show and hide methods
 * for chat and dialpad share the isChatDisplayed, isDialpadDisplayed and mIsChatSliderOpened
 * flags, and they change which hang-up and chat buttons the fields point at. Touches on the screen
 * either drag the local preview or are counted as taps, which a delayed timer turns into opening
 * the mute slider or toggling full screen. The inner ChatManager links the local text field to the
 * controller and redraws the chat history, and onDestroy tears the tree down and clears the
 * references, so nothing should use this view afterwards.
 */
package org.fenvavia.imsdroid.Screens;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import fr.drasatra.canvrs.R;
import fr.drasatra.engine.Engine;

import java.util.ArrayList;
import java.util.Arrays;

import org.fenvavia.imsdroid.Utils.AnimationIvesUtils;
import org.fenvavia.imsdroid.Utils.DrawableUtils;
import org.fenvavia.imsdroid.Utils.ScreenChatAdapter;
import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.events.NgnSignalLevelEventTypes;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.sip.NgnInviteSession;
import org.fenvavia.ngn.utils.NgnStringUtils;
import org.fenvavia.ngn.utils.NgnUriUtils;
import org.fenvavia.tinyWRAP.tmedia_t140_data_type_t;

public class ScreenInCallAudioVideoTextView extends CScreenInCallView {
	

	private static final String TAG = ScreenInCallAudioVideoTextView.class .getCanonicalName();
	/**
	 * Root of the inflated layout; every widget field below is looked up inside it, and
	 * loadInCallView adds it to the model's main layout.
	 */
	private View mViewInCallVideo = null;
	/**
	 * Built in the constructor on the same root, so it finds its text field and history list in
	 * this tree.
	 */
	private ChatManager mChatManager = null;

	/**
	 * Speaker toggle: checked means the speaker is off. updateHandsFreeSliderBtn follows this
	 * meaning, and a click stores it as "speakers_state".
	 */
	private ToggleButton mHands_FreeSliderBtn = null;
	/**
	 * Microphone toggle: checked means the microphone is muted, mirroring isMicrophoneMute.
	 */
	private ToggleButton mHands_micMuteSliderBtn = null;
	private ToggleButton mHands_camMuteSliderBtn = null;
	private ToggleButton mHands_camSwitcheSliderBtn = null;
	private ToggleButton mHands_fullScreenSliderBtn = null;
	private ToggleButton mHands_keypadSliderBtn = null;
	private ToggleButton mHands_takePictureBtn = null;
	/**
	 * Points at whichever hang-up button is currently shown: the footer one, or an overlay one
	 * after showChat, showDialpad or makePlaceForChatOrDialpad. removePlaceForChatOrDialpad points
	 * both button fields back at the footer buttons.
	 */
	private Button mHands_hangUpBtn = null;
	/**
	 * True while the tablet side panel is open. makePlaceForChatOrDialpad sets it and
	 * removePlaceForChatOrDialpad clears it, and neither runs on a phone, so it stays false there.
	 */
	private boolean mIsChatSliderOpened = false;
	/**
	 * Starts true, and slideMuterMenu flips it after each open or close.
	 */
	private boolean mIsmMuterSliderClosed = true;
	/**
	 * When showChat or showDialpad sets one of these two flags, it clears the other; hideChat and
	 * hideDialpad clear only their own flag.
	 */
	private boolean isChatDisplayed = false;
	private boolean isDialpadDisplayed = false;

	private FrameLayout mViewLocalVideoPreview = null;
	private FrameLayout mViewRemoteVideo = null;
	private FrameLayout mLocal_video_container = null;
	/**
	 * Local preview view currently placed in mViewLocalVideoPreview, or null when video is not
	 * being sent; seePreview acts only while it is set.
	 */
	private View mLocalPreview = null;

	private Button mChatSliderBtn = null;
	/**
	 * Blinking background of the chat button; onChatEvent starts it and showChat stops it.
	 */
	private AnimationDrawable mBlinkOnChatInput= null;
	private LinearLayout mMuterSlider = null;
	/**
	 * True between loadInCallView and UnloadInCallView; while it is false, onTouchEvent and the
	 * tap timer do nothing.
	 */
	private boolean mMuterAnimationValid = false;
	/**
	 * True once a drag of the local preview has begun; every down or up event resets it.
	 */
	private boolean mMove = false;
	/**
	 * Event time of the previous touch event, used to measure the gap to the next one.
	 */
	private long mLastEvtime = 0;
	/**
	 * Counts move events that may start a drag; a drag needs at least EVENT_CLICK_EQUAL_MOVE of
	 * them.
	 */
	private int mEventByClick = 0;
	/**
	 * Screen point where a possible drag began; a drag starts only if this point lies inside the
	 * local preview.
	 */
	private int mClickX = 0;
	private int mClickY = 0;
	/**
	 * Number of down and up events counted since the tap timer was armed; mTimerTaskTick reads it
	 * and resets it.
	 */
	private int mClickCount = 0;

	/**
	 * Item ids shared by createOptionsMenu and onOptionsItemSelected.
	 */
	private static final int MENU_PICKUP = 0;
	private static final int MENU_HANGUP = 1;
	private static final int MENU_HOLD_RESUME = 2;
	private static final int MENU_SEND_STOP_VIDEO = 3;
	private static final int MENU_SHARE_CONTENT = 4;
	private static final int MENU_SPEAKER = 5;
	private static final int MENU_MAKE_PICTURE = 6;
	private RelativeLayout mChatSlider= null;
	private RelativeLayout mKeypadSlider= null;
	private LinearLayout mIncallFooterSlider= null;
	/**
	 * All four animations are built in the constructor with the isTablet flag.
	 */
	private AnimationIvesUtils.KeypadSliderAnimation mKeypadAnimation= null;
	private AnimationIvesUtils.ChatSliderAnimationTablet mChatAnimation= null;
	private AnimationIvesUtils.MuterSliderAnimation mMuterAnimation= null;
	private AnimationIvesUtils.DefaultButtonsBottomLeftAnimation mDefaultButtonsBottomLeftAnimation= null;
	/**
	 * True when either configuration flag allows taking pictures; loadInCallView recomputes it and
	 * hides the picture button when it is false.
	 */
	boolean mPictureAutorised = false;
	/* call duration display */
	private TextView mChronoDisplay = null;
	/* true when the tablet layout is used */
	private boolean isTablet=false;
	/* background color (ARGB) of the chat list container */
	private long mChatBackground;
	/**
	 * In milliseconds: a gap longer than this between touch events resets the tap count and ends a
	 * possible drag sequence.
	 */
	private static final int EVENT_CLICK_TIME_MAX = 800;
	/**
	 * Number of move events needed before a touch that started inside the preview becomes a drag.
	 */
	private static final int EVENT_CLICK_EQUAL_MOVE = 2;

	private final INgnConfigurationService mConfigurationService;

	/* sound indicator*/
	private ProgressBar mRemoteProgressBar = null;
	/**
	 * Local meter; mRemoteProgressBar shows the remote party's level.
	 */
	private ProgressBar mLocalProgressBar = null;
	private RelativeLayout mRemoteProgressBarContainer = null;
	private RelativeLayout mLocalProgressBarContainer = null;
	/**
	 * Last level sent to each meter, so the next animation starts where the previous one ended.
	 */
	private long mPreviousRemoteSignalLevel = 0;
	private long mPreviousLocalSignalLevel = 0;
	/**
	 * Music stream volume saved before the click sound plays, or -1 when no volume is saved.
	 */
	private int mClickPhotoVolume = -1;

	/**
	 * Runs in order: it inflates the tree, finds every widget, builds ChatManager and the
	 * animations, applies the sound meter setting, hands the root to the base class and only then
	 * attaches the listeners in LoadSlider.
	 */
	public ScreenInCallAudioVideoTextView(final ScreenInCallController controller, final ScreenInCallModel model){
		super(controller, model);
		mConfigurationService  = NgnEngine.getInstance().getConfigurationService();
		mViewInCallVideo = mModel.getInflater().inflate(R.layout.view_call_incall_video, null);
		mViewLocalVideoPreview =  (FrameLayout) mViewInCallVideo.findViewById(R.id.view_call_incall_video_FrameLayout_local_video);
		mViewRemoteVideo = (FrameLayout) mViewInCallVideo.findViewById(R.id.view_call_incall_video_FrameLayout_remote_video);
		mLocal_video_container= (FrameLayout) mViewInCallVideo.findViewById(R.id.view_call_incall_video_container_FrameLayout_local_video);
		mChatSliderBtn= (Button) mViewInCallVideo.findViewById(R.id.incall_video_chatslider_rounded_btn);
		mChatManager = new ChatManager(mViewInCallVideo);
		mChatSlider=(RelativeLayout) mViewInCallVideo.findViewById(R.id.call_incall_video_chat_slider);
		mKeypadSlider=(RelativeLayout) mViewInCallVideo.findViewById(R.id.call_incall_video_keypad_slider);
		mIncallFooterSlider=(LinearLayout) mViewInCallVideo.findViewById(R.id.call_incall_video_footer);
		mHands_FreeSliderBtn= (ToggleButton) mViewInCallVideo.findViewById(R.id.hands_muter);
		mHands_micMuteSliderBtn = (ToggleButton) mViewInCallVideo.findViewById(R.id.mic_muter);	
		mHands_camMuteSliderBtn = (ToggleButton) mViewInCallVideo.findViewById(R.id.cam_muter);
		mHands_camSwitcheSliderBtn = (ToggleButton) mViewInCallVideo.findViewById(R.id.cam_switcher);
		mHands_fullScreenSliderBtn = (ToggleButton) mViewInCallVideo.findViewById(R.id.full_screen_switcher);
		mHands_keypadSliderBtn = (ToggleButton) mViewInCallVideo.findViewById(R.id.keypad_switcher);
		mHands_takePictureBtn = (ToggleButton) mViewInCallVideo.findViewById(R.id.take_picture);
		mHands_hangUpBtn = (Button) mViewInCallVideo.findViewById(R.id.widget_videocall_footer_button_hang_up);
		mMuterSlider = (LinearLayout)mViewInCallVideo.findViewById(R.id.call_incall_video_mute_slider);
		// Kept as a number; showChat turns it into a "#"-prefixed hex string for Color.parseColor.
		mChatBackground= 1625877743L;
		mChronoDisplay = (TextView) mViewInCallVideo.findViewById(R.id.widget_videocall_footer_chrono_text);
		// Decided once here; every later layout branch depends on this value.
		isTablet = mController.getmScreenService().isTablet(mModel.getMainContext());
		mLocal_video_container.setBackgroundColor(mModel.getMainContext().getResources().getColor(R.color.transparent));
		// Either configuration key enables taking pictures, and both default to false.
		mPictureAutorised = mModel.getConfigurationService().getBoolean("SU_MODE.", false) || mModel.getConfigurationService().getBoolean("TAKE_PICTURE.", false);
		
		/*init slider animation tablet */
		mKeypadAnimation= new AnimationIvesUtils().new KeypadSliderAnimation(mModel.getMainContext(), isTablet);
		mChatAnimation= new AnimationIvesUtils().new ChatSliderAnimationTablet(mModel.getMainContext(), isTablet);
		mMuterAnimation= new AnimationIvesUtils().new MuterSliderAnimation(mModel.getMainContext(), isTablet);
		mDefaultButtonsBottomLeftAnimation=  new AnimationIvesUtils().new DefaultButtonsBottomLeftAnimation(mModel.getMainContext(), isTablet);

		/* sound indicator*/
		mRemoteProgressBar = (ProgressBar) mViewInCallVideo.findViewById(R.id.sound_progressbar_remote);
		mLocalProgressBar = (ProgressBar) mViewInCallVideo.findViewById(R.id.sound_progressbar_local);		
		mRemoteProgressBarContainer = (RelativeLayout) mViewInCallVideo.findViewById(R.id.sound_progressbar_remote_container);
		mLocalProgressBarContainer = (RelativeLayout) mViewInCallVideo.findViewById(R.id.sound_progressbar_local_container);
		// OnSignalLevel reads this same key again and skips its animations while it is set.
		boolean bHideSoundMeter = mConfigurationService.getBoolean("IVES_HIDE_SOUND_METER.", false);
		mRemoteProgressBarContainer.setVisibility(bHideSoundMeter ? View.GONE : View.VISIBLE);
		mLocalProgressBarContainer.setVisibility(bHideSoundMeter ? View.GONE : View.VISIBLE);
		// Receives the same root, after all fields are assigned.
		super.loadKeyboard(mViewInCallVideo);
		/*load slider */
		LoadSlider();
	}

	/* load slider onclick-listeners */
	private void LoadSlider(){
		// The footer keypad button opens the dialpad when it is hidden and closes it otherwise.
		mHands_keypadSliderBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!isDialpadDisplayed){
					showDialpad();
				}else{
					hideDialpad();
				}
			}
		});	

		// On a phone mIsChatSliderOpened stays false, so this footer button always calls showChat
		// there.
		mChatSliderBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!mIsChatSliderOpened){
					showChat();
				}else{
					hideChat();
				}
			}
		});

		// Hang-up button as wired at construction; later methods may attach the same action to
		// overlay buttons.
		mHands_hangUpBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mController.hangUpCall();
			}
		});

		// toggleHp runs first. The button's checked state, already flipped by the click, then
		// decides the stored "speakers_state": checked stores OFF, unchecked stores ON, and
		// loadInCallView reads it back on the next load.
		mHands_FreeSliderBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mController.toggleHp();
				if (mHands_FreeSliderBtn.isChecked()){
					mConfigurationService.putString("speakers_state", "OFF", true);
				} else {
					mConfigurationService.putString("speakers_state", "ON", true);
				}

			}
		});

		mHands_micMuteSliderBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mController.toggleMic();
			}
		});	

		// Decides start or stop from the session's sending state, not from the button's checked
		// state.
		mHands_camMuteSliderBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startStopVideo(!mModel.getAVSession().isSendingVideo());
			}
		});	

		mHands_camSwitcheSliderBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mController.toggleCamera();
			}
		});	

		mHands_fullScreenSliderBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mModel.getAVSession().toggleFullScreen();
			}
		});	

		// Asks the session for a picture of the remote party, then plays the shutter sound.
		mHands_takePictureBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mModel.getAVSession().takeRemotePicture(mModel.getAVSession().getRemotePartyDisplayName());
				playClickPhoto();	
			}
		});
		// Shows the secure icon when the session reports a secure call. Any exception is logged
		// and ignored, and the listeners set above stay in place.
		try {
			mViewInCallVideo.findViewById(R.id.view_call_incall_video_imageView_secure).setVisibility(mModel.getAVSession().isSecure()? View.VISIBLE: View.INVISIBLE);
		} catch (Exception e) {
			Log.e(TAG, "LoadSlider error :"+e.getMessage());
		}

	}

	/* Show/Hide Chat Slider  LISTENERS */
	private void showChat(){
		// Stops a blink that onChatEvent started and restores the plain background, because the
		// chat is now opening.
		if(mBlinkOnChatInput!=null){
			mBlinkOnChatInput.stop();
			mChatSliderBtn.setBackgroundResource(R.drawable.shape_rounded_videocall_chat_slider_btn); 	
		}
		// Phone path: the chat panel replaces the footer and the keypad background is hidden.
		if(!isTablet){
			mChatSlider.setVisibility(View.VISIBLE);
			mIncallFooterSlider.setVisibility(View.GONE);
			// The hex string built from mChatBackground must be a form Color.parseColor accepts,
			// or parseColor throws.
			mViewInCallVideo.findViewById(R.id.linearLayout_container_listview_chat).setBackgroundColor(Color.parseColor("#"+Long.toHexString(mChatBackground)));
			mViewInCallVideo.findViewById(R.id.linearLayout_container_listview_chat).setVisibility(View.VISIBLE);
			mViewInCallVideo.findViewById(R.id.chat_local_realtime_container).setVisibility(View.VISIBLE);
			mViewInCallVideo.findViewById(R.id.call_incall_video_keypad_slider_background).setVisibility(View.GONE);
			// From here on the fields point at the overlay buttons, and only these get the new
			// listeners; later code such as onDestroy acts on these overlay buttons.
			mHands_hangUpBtn=(Button) mViewInCallVideo.findViewById(R.id.widget_videocall_footer_button_hang_up_overlayed);
			mChatSliderBtn= (Button) mViewInCallVideo.findViewById(R.id.incall_video_chatslider_rounded_btn_overlayed);
			mChatSliderBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// Closes the chat when it is shown, or switches from the dialpad to the chat;
					// with neither shown it does nothing.
					if(isChatDisplayed){
						hideChat();
					}else if(isDialpadDisplayed){
						hideDialpad();
						showChat();
					}
				}
			});

			mHands_hangUpBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mController.hangUpCall();
				}
			});

		}else{
			// On a tablet the side panel is laid out only once; when it is already open, the chat
			// simply takes the dialpad's place inside it.
			if(!mIsChatSliderOpened && isTablet){
				makePlaceForChatOrDialpad();	
			}
		}
		mViewInCallVideo.findViewById(R.id.view_call_incall_chat_slider).setVisibility(View.VISIBLE);
		// Focuses the text field and asks for the soft keyboard.
		mChatManager.showKeypad();
		isChatDisplayed=true;
		isDialpadDisplayed=false;
	}

	/* Show/Hide Chat Slider  LISTENERS */
	private void hideChat(){
		// Makes the footer chat button current again before either branch runs.
		mChatSliderBtn=(Button) mViewInCallVideo.findViewById(R.id.incall_video_chatslider_rounded_btn);
		if(!isTablet){
			mChatSlider.setVisibility(View.GONE);	
			mIncallFooterSlider.setVisibility(View.VISIBLE);		
		}else{
			// With the dialpad not shown, the side panel closes; otherwise showDialpad runs again
			// so the panel stays open with the dialpad in it.
			if(!isDialpadDisplayed && isTablet){
				removePlaceForChatOrDialpad();
			}else{
				showDialpad();
			}
		}

		mChatManager.hideKeypad();
		isChatDisplayed=false;
	}

	/* Show Dial Pad  LISTENERS */
	private void showDialpad(){
		// Phone path: shows the keypad background and switches the fields to the keypad overlay
		// buttons before wiring them.
		if(!isTablet){
			mViewInCallVideo.findViewById(R.id.call_incall_video_keypad_slider_background).setVisibility(View.VISIBLE);
			mHands_hangUpBtn=(Button) mViewInCallVideo.findViewById(R.id.widget_videocall_footer_button_hang_up_overlayed_keypad);
			mChatSliderBtn=(Button) mViewInCallVideo.findViewById(R.id.incall_video_chatslider_rounded_btn_overlayed_keypad);
			mIncallFooterSlider.setVisibility(View.GONE);
			mChatSliderBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(isChatDisplayed){
						hideChat();
					}else if(isDialpadDisplayed){
						hideDialpad();
						showChat();
					}
				}
			});
			mHands_hangUpBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mController.hangUpCall();
				}
			});

		}
		// On a tablet, opens the side panel first if it is not open yet.
		if(!mIsChatSliderOpened && isTablet){
			makePlaceForChatOrDialpad();	
		}

		// Shared by both layouts: the keypad slides in, and the chat panel and soft keyboard are
		// hidden.
		mKeypadSlider.setVisibility(View.VISIBLE);
		mKeypadSlider.startAnimation(mKeypadAnimation.getOpener());
		mViewInCallVideo.findViewById(R.id.view_call_incall_chat_slider).setVisibility(View.GONE);
		mChatManager.hideKeypad();
		isDialpadDisplayed=true;
		isChatDisplayed=false;
	}

	/* Hide Dial Pad  LISTENERS */
	private void hideDialpad(){		
		// On a phone, only the keypad background is hidden and the footer shown again.
		if(!isTablet){
			mViewInCallVideo.findViewById(R.id.call_incall_video_keypad_slider_background).setVisibility(View.GONE);
			mIncallFooterSlider.setVisibility(View.VISIBLE);
		}
		else{
			mKeypadSlider.setVisibility(View.GONE);
			mKeypadSlider.startAnimation(mKeypadAnimation.getCloser());
			// If the chat flag is still set, the chat comes back in the same side panel; otherwise
			// the side panel closes.
			if(isChatDisplayed){
				//show chat
				mViewInCallVideo.findViewById(R.id.view_call_incall_chat_slider).setVisibility(View.VISIBLE);
				mChatManager.showKeypad();
			}else{
				if(isTablet){
					removePlaceForChatOrDialpad();
				}
			}		
		}
		isDialpadDisplayed=false;
	}

	/* make place for chat/keypad#space*/
	private void makePlaceForChatOrDialpad(){
		// Hides the footer buttons and slides in the side panel together with its own hang-up and
		// chat buttons.
		mIncallFooterSlider.setVisibility(View.GONE);
		mChatSlider.setVisibility(View.VISIBLE);
		mChatSlider.startAnimation(mChatAnimation.getOpener());
		View buttonsContainer = mViewInCallVideo.findViewById(R.id.incall_video_chat_slider_hangup_and_chat_button_layout);
		buttonsContainer.setVisibility(View.VISIBLE);
		mHands_hangUpBtn=(Button) mViewInCallVideo.findViewById(R.id.widget_videocall_footer_button_hang_up_overlayed);
		// The overlay buttons become current, and their listeners replace any set earlier.
		mChatSliderBtn=(Button) mViewInCallVideo.findViewById(R.id.incall_video_chatslider_rounded_btn_overlayed);
		mChatSliderBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both branches also require the panel to be open, so a click after it closes does
				// nothing.
				if(mIsChatSliderOpened && isChatDisplayed){
					hideChat();
				}else if(mIsChatSliderOpened && isDialpadDisplayed){
					hideDialpad();
					showChat();
				}
			}
		});
		mHands_hangUpBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mController.hangUpCall();
			}
		});
		/* button at bottomleft of the sceen will be remove */
		mIncallFooterSlider.startAnimation(mDefaultButtonsBottomLeftAnimation.getCloser());
		buttonsContainer.startAnimation(mChatAnimation.getOpener());
		/* slider takes a quarter of the screen width */
		int width = DrawableUtils.getScreenWidth(mModel.getMainContext());
		ViewGroup.LayoutParams lp = mChatSlider.getLayoutParams();
		double percent = Math.ceil((width*25)/100);
		lp.width = DrawableUtils.getSizeInPx(mModel.getMainContext(), percent);	
		mChatSlider.setLayoutParams(lp);
		RelativeLayout.LayoutParams lpReal = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// In left-to-right layouts, a right margin leaves room for the slider; otherwise the end
		// margin is used, which RelativeLayout resolves against the layout direction.
		if(Engine.getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
			lpReal.setMargins(0, 0, DrawableUtils.getSizeInPx(mModel.getMainContext(), percent), 0);
		} else {
			lpReal.setMargins(0, 0, 0, 0);
			lpReal.setMarginEnd(DrawableUtils.getSizeInPx(mModel.getMainContext(), percent)); 
		}
		mViewInCallVideo.findViewById(R.id.view_tablet_land_left).setLayoutParams(lpReal);
		mIsChatSliderOpened=true;
	}
	
	/* remove place for chat/keypad */
	private void removePlaceForChatOrDialpad(){
		// Reverses makePlaceForChatOrDialpad: the panel and its buttons are hidden, the footer is
		// shown and the flag is cleared.
		mChatSlider.setVisibility(View.GONE);
		mChatSlider.startAnimation(mChatAnimation.getCloser());
		mIncallFooterSlider.setVisibility(View.VISIBLE);		
		mIsChatSliderOpened=false;
		mViewInCallVideo.findViewById(R.id.incall_video_chat_slider_hangup_and_chat_button_layout).setVisibility(View.GONE);

		if(isTablet){
			/* reset the margins of the main view */
			RelativeLayout.LayoutParams lpReal = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			lpReal.setMargins(0, 0, 0, 0);
			View standardView = mViewInCallVideo.findViewById(R.id.view_tablet_land_left);
			// Resets the margin only when the view exists in this layout.
			if (standardView != null) {
				standardView.setLayoutParams(lpReal);
			}
		}


		// Points both button fields back at the footer buttons, matching the now visible footer.
		mHands_hangUpBtn=(Button) mViewInCallVideo.findViewById(R.id.widget_videocall_footer_button_hang_up);
		mChatSliderBtn=(Button) mViewInCallVideo.findViewById(R.id.incall_video_chatslider_rounded_btn);
	}
	
	/* sync the speaker and mic toggles with the session state */
	private void updateHandsFreeSliderBtn(){
		// Checked means the speaker is off, so the value is the opposite of isAudioHPActivated;
		// the microphone toggle follows isMicrophoneMute directly.
		if(mHands_FreeSliderBtn != null){
			mHands_FreeSliderBtn.setChecked(!mModel.getAVSession().isAudioHPActivated());
		}
		
		if (mHands_micMuteSliderBtn != null){
			mHands_micMuteSliderBtn.setChecked(mModel.getAVSession().isMicrophoneMute());
		}
	}

	/**
	 * Start/Stop Video producer.
	 * 
	 * @input bStart, actione start video or not.
	 * 
	 * @note Open and close the video producer
	 */
	public void startStopVideo(boolean bStart){
			Log.d(TAG, "startStopVideo(" + bStart + ")");
			// Does nothing for calls the model does not mark as video.
			if(!mModel.getIsVideoCall()) return;

			mController.setSendingVideo(bStart);

			// The frame is always emptied first, so stopping leaves it empty and starting never
			// stacks two previews.
			if (mViewLocalVideoPreview != null) {
				mViewLocalVideoPreview.removeAllViews();
				mLocalPreview = null;

				if (bStart) {
					// cancelBlankPacket runs before the producer preview is started.
					mController.cancelBlankPacket();
					View localPreview = mController.startVideoProducerPreview();

					if(localPreview != null){
						// A View can have only one parent, and addView below throws if the preview
						// is still attached somewhere else.
						ViewParent parent = localPreview.getParent();
						if(parent!=null && parent instanceof ViewGroup){
							((ViewGroup)parent).removeView(localPreview);
						}

						// Draws the local surface above the other surfaces in the window, so the
						// small preview stays visible.
						if(localPreview instanceof SurfaceView){
							((SurfaceView)localPreview).setZOrderOnTop(true);
						}
	
						mViewLocalVideoPreview.addView(localPreview);
						mViewLocalVideoPreview.bringChildToFront(localPreview);
						mLocalPreview = localPreview; // backup
						localPreview = null;
					}
					else{
						Log.e(TAG, "startStopVideo:Av session not have local video preview!");
					}	
				}
				
				// The container is made transparent, and the preview frame is visible only while
				// video is being sent.
				mLocal_video_container.setBackgroundColor(mModel.getMainContext().getResources().getColor(R.color.transparent));
				mViewLocalVideoPreview.setVisibility(bStart?View.VISIBLE: View.GONE);
			}
			else{
				Log.e(TAG, "startStopVideo:No local video preview!");
			}
		
	}

	/**
	 * Hide local video preview
	 */
	private void hideLoopback(){
		// Does nothing for calls that are not video; otherwise it empties the preview and hides
		// both the container and the frame.
		if(!mModel.getIsVideoCall()) return;

		if (mViewLocalVideoPreview != null) {
			mViewLocalVideoPreview.removeAllViews();
			mLocal_video_container.setVisibility(View.GONE);
			mViewLocalVideoPreview.setVisibility(View.GONE);
		}
	}

	/**
	 * Load video preview
	 */
	private void loadVideoPreview(){
		// The remote frame is cleared before the consumer preview is attached, so repeated loads
		// never stack remote views.
		mViewRemoteVideo.removeAllViews();
		//-----------------------------------------------------------------
		// Video preview
		//-----------------------------------------------------------------
		final View remotePreview = mController.startVideoConsumerPreview();			
		// A null preview is only logged, and the remote frame stays empty.
		if(remotePreview!=null){
			ViewParent parent = remotePreview.getParent();
			if(parent!=null && parent instanceof ViewGroup){
				((ViewGroup)parent).removeView(remotePreview);
			}
			mViewRemoteVideo.addView(remotePreview);
		}
		else{
			Log.d(TAG, " loadVideoPreview:No remote preview !");
		}
	}

	/* open or close the mute buttons slider */
	private void slideMuterMenu(){
    	Log.d(TAG, "flipScrollMenu"+mIsmMuterSliderClosed);
    	// Opens the slider when it is closed and closes it when it is open; the flag flips after
    	// the animation starts.
    	if(mIsmMuterSliderClosed){
    		mMuterSlider.setVisibility(View.VISIBLE);
    		mMuterSlider.startAnimation(mMuterAnimation.getOpener());	
    	}else{    		
    		mMuterSlider.setVisibility(View.GONE);    
    		mMuterSlider.startAnimation(mMuterAnimation.getCloser());	
    	}
    	mIsmMuterSliderClosed=!mIsmMuterSliderClosed;
    }


	
	/**
     * playClickPhoto.
     * 
     * @output void.
     * 
     * @desc play click sound
     */
	void playClickPhoto(){
		Log.d(TAG, "playClickPhoto start.");
		// Raises the music stream to half of its maximum for the shutter sound and restores the
		// saved level when playback completes.
		final AudioManager audioManager = NgnApplication.getAudioManager();
		// Reuses a volume saved by an earlier click that has not finished, so a second quick click
		// restores the user's level and not the half level set by the first click.
		int volume = mClickPhotoVolume >= 0 ? mClickPhotoVolume : audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		mClickPhotoVolume = volume;
		// Example: with a maximum of 15, the music stream is set to 15/2 = 7 while the sound
		// plays.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)/2, 0);
		MediaPlayer mediaPlayer = MediaPlayer.create(mModel.getMainContext(), R.raw.click_photo);
		final int tempVol = volume; // because need final variable to use into the listener 
		// On completion the player is released, the saved volume is restored and the saved value
		// is reset to -1.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer arg0) {
				Log.d(TAG, "playClickPhoto end.");
				arg0.release();
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,tempVol, 0);
				mClickPhotoVolume = -1;
			}
		});	
		mediaPlayer.start();
	}
	
	@Override
	public void seePreview(boolean bSee) {
		Log.d(TAG, "seePreview("+ bSee + ")");

		if(!mModel.getIsVideoCall()) return;

		// Only shows or hides the stored preview view; INVISIBLE keeps its space in the layout.
		if (mViewLocalVideoPreview != null && mLocalPreview != null) {
			mLocalPreview.setVisibility(bSee ? View.VISIBLE : View.INVISIBLE);
		}
		else{
			Log.e(TAG, "seePreview::No local video preview!");
		}
	}

	@Override
	public void onChatEvent(int type){
		if (mChatManager != null){
			// The button blinks only when the tablet panel is closed, the remote text is not empty
			// and the chat is not shown. On a phone mIsChatSliderOpened stays false, so only the
			// last two conditions matter there.
			if (!mIsChatSliderOpened
					&& mModel.getRemoteRTT().length() > 0
					&& !isChatDisplayed){
				mChatSliderBtn.setBackgroundResource(R.drawable.anim_incall_chaticon_rounded_blink); 
				// The background set just above is cast to AnimationDrawable and started only if
				// it is not already running.
				mBlinkOnChatInput= (AnimationDrawable)mChatSliderBtn.getBackground();
				if(!mBlinkOnChatInput.isRunning()){
					mBlinkOnChatInput.start();
				}
			}
			// The chat content is updated for every event, whether the button blinks or not.
			mChatManager.onChatEvent(type);
		}
	}

	@Override
	public void onOrientationChanged(int newOrientation, int lastOrientation) {
		try {
			// Any exception from the base class is logged and not passed on.
			super.onOrientationChanged(newOrientation, lastOrientation);
		} catch (Exception exception ) {
			Log.d(TAG, "Received Screen Orientation  failed :"+exception.getMessage());	
			exception.printStackTrace();
		}
	}

	@Override
	public void notifyBell() {
	}

	@Override
	public void OnSignalLevel(final long signalLevel, NgnSignalLevelEventTypes signalLevelType) {
		// The setting is read again on every event, matching the check in the constructor.
		boolean bHideSoundMeter = mConfigurationService.getBoolean("IVES_HIDE_SOUND_METER.", false);
		if (!bHideSoundMeter) {
			switch (signalLevelType) {
			case SIGNAL_LEVEL_REMOTE:
				// Animates from the previous remote level to the new one. The stored level is
				// updated at once, so the next event starts from this target even if this
				// animation has not run yet.
				final AnimationIvesUtils.ProgressBarAnimation animRemote = new AnimationIvesUtils().new ProgressBarAnimation(mRemoteProgressBar,mPreviousRemoteSignalLevel, signalLevel);
				mPreviousRemoteSignalLevel = signalLevel;
				animRemote.setDuration(100);
				// The animation is built on the calling thread but started on the UI thread, where
				// view animations must run.
				mController.runOnUiThread(new Runnable() {
					public void run() {
						mRemoteProgressBar.startAnimation(animRemote);
					}
				});
				break;
			case SIGNAL_LEVEL_LOCAL:
				// Same handling for the local level, using its own stored previous value.
				final AnimationIvesUtils.ProgressBarAnimation animLocal = new AnimationIvesUtils().new ProgressBarAnimation(mLocalProgressBar,mPreviousLocalSignalLevel, signalLevel);
				mPreviousLocalSignalLevel = signalLevel;
				animLocal.setDuration(100);
				mController.runOnUiThread(new Runnable() {
					public void run() {
						mLocalProgressBar.startAnimation(animLocal);
					}
				});
				break;
			}
		}
	}
	
	@Override
	public void updateView() {
		updateHandsFreeSliderBtn();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back only closes the chat, and the menu key opens or closes the mute slider. false is
		// returned in every case, so the key is never reported as consumed.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(isChatDisplayed){
				hideChat();
			}
		}else if(keyCode == KeyEvent.KEYCODE_MENU){
			slideMuterMenu();
		}

		return false;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		// Listeners and backgrounds are cleared on the buttons the fields point at when this runs;
		// if showChat or showDialpad switched a field to an overlay button, that overlay button is
		// the one cleared.
		mHands_hangUpBtn.setOnClickListener(null);
		mHands_hangUpBtn.destroyDrawingCache();
		mHands_hangUpBtn.setBackground(null);
		mHands_FreeSliderBtn.setOnClickListener(null);
		mHands_FreeSliderBtn.destroyDrawingCache();
		mHands_FreeSliderBtn.setBackground(null);
		mHands_micMuteSliderBtn.setOnClickListener(null);
		mHands_micMuteSliderBtn.destroyDrawingCache();
		mHands_micMuteSliderBtn.setBackground(null);
		mHands_camMuteSliderBtn.setOnClickListener(null);
		mHands_camMuteSliderBtn.destroyDrawingCache();
		mHands_camMuteSliderBtn.setBackground(null);
		mHands_camSwitcheSliderBtn.setOnClickListener(null);
		mHands_camSwitcheSliderBtn.destroyDrawingCache();
		mHands_camSwitcheSliderBtn.setBackground(null);
		mHands_fullScreenSliderBtn.setOnClickListener(null);
		mHands_fullScreenSliderBtn.destroyDrawingCache();
		mHands_fullScreenSliderBtn.setBackground(null);
		mHands_takePictureBtn.setOnClickListener(null);
		mHands_takePictureBtn.destroyDrawingCache();
		mHands_takePictureBtn.setBackground(null);

		// Clears drawable callbacks across the mute slider subtree, then removes every child of
		// the root.
		unbindDrawables(mViewInCallVideo.findViewById(R.id.call_incall_video_mute_slider));
		((ViewGroup)mViewInCallVideo).removeAllViews();
		// onTouchEvent and the tap timer check the preview and container for null and then do
		// nothing; other methods here use the fields without checks and must not run after this.
		mViewInCallVideo=null;
		mViewLocalVideoPreview = null;
		mViewRemoteVideo = null;
		mLocal_video_container= null;
		mChatSliderBtn= null;
		mChatManager = null;
		mChatSlider= null;
		mKeypadSlider= null;
		mIncallFooterSlider= null;
		mKeypadAnimation= null;
		mChatAnimation= null;
		mHands_FreeSliderBtn = null;
		mHands_micMuteSliderBtn= null;	
		mHands_camMuteSliderBtn= null;
		mHands_camSwitcheSliderBtn= null;
		mHands_fullScreenSliderBtn= null;
		mHands_keypadSliderBtn= null;
		mHands_takePictureBtn= null;
		mHands_hangUpBtn= null;
		mMuterSlider= null;
		mMuterAnimation= null;
		mChronoDisplay = null;
		mDefaultButtonsBottomLeftAnimation= null;

		// Both calls only ask the runtime to collect garbage; neither guarantees that a collection
		// happens.
		System.gc();
		Runtime.getRuntime().gc();
	}

	/**
	 * Works depth first: each background's callback is cleared so the drawable no longer refers to
	 * its view, and children are handled before their parent is emptied. AdapterView is skipped
	 * because its removeAllViews throws.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			for (int i = 0; i <((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Outside a loaded and live video view, every event is swallowed by returning true.
		if(!mMuterAnimationValid || mViewLocalVideoPreview==null || mLocal_video_container==null) return true;
		int eventX = (int) event.getRawX();
		int eventY = (int) event.getRawY();
		// Gap to the previous touch event of any kind. The stored time is updated before the
		// switch, so every branch sees the gap to the event before this one.
		long duration= event.getEventTime()- mLastEvtime;
		mLastEvtime = event.getEventTime();


		// Index 0 holds the preview's x position on screen and index 1 its y position; videoL is
		// the height.
		int videoContainerX []= new int[2];
		mViewLocalVideoPreview.getLocationOnScreen(videoContainerX);
		int videoW= mViewLocalVideoPreview.getWidth();
		int videoL= mViewLocalVideoPreview.getHeight();

		switch (event.getAction()){
		case MotionEvent.ACTION_MOVE:
			if (mMove) {
				mEventByClick = 0;
			} else{
				// Example: the first move after a press records the start point and makes the
				// count 1; if it comes within 800 ms of the press, the count becomes 2, which
				// already meets EVENT_CLICK_EQUAL_MOVE.
				if(mEventByClick==0){
					mClickX = eventX;
					mClickY = eventY;
					mEventByClick++;
				}
				if(duration< EVENT_CLICK_TIME_MAX){
					mEventByClick++;
				} else{
					// A slow move resets the tap count and cancels a pending tap timer.
					mClickCount=0;
					mTimerTick.removeCallbacks(mTimerTaskTick);
				}
			}
			if(!mMove){
				// Before a drag, the move is ignored unless enough moves were counted and the
				// start point lies strictly inside the local preview.
				if(mEventByClick< EVENT_CLICK_EQUAL_MOVE
						|| (!(mClickX > videoContainerX[0]
								&& mClickX < videoContainerX[0] + videoW
								&& mClickY > videoContainerX[1]
										&& mClickY < videoContainerX[1] + videoL)))
				{
					break;
				}
			}

			// Centers the preview on the finger by sending the touch point minus half the
			// preview's width and height. Example: a touch at (500, 300) with a 200x150 preview
			// gives (400, 225).
			int eventX_ = eventX - videoW/2;
			int eventY_ = eventY - videoL/2;
			mController.setPreviewPos(eventX_, eventY_);
			mMove = true;
			break;
		case MotionEvent.ACTION_DOWN:
			// A press more than 800 ms after the previous event starts a new tap count. There is
			// no break, so the press is then counted like a release below.
			if (duration>EVENT_CLICK_TIME_MAX) {
				mClickCount=0;
			}
			// a press is counted like a release
		case MotionEvent.ACTION_UP:
			// Because down and up both reach this code, a still tap adds 2 to mClickCount. Only
			// the first counted event that lands outside the preview arms the timer; events inside
			// the preview still add to the count.
			if (!mMove) {
				if (!(eventX > videoContainerX[0]
						&& eventX < videoContainerX[0] + videoW
						&& eventY > videoContainerX[1]
						&& eventY < videoContainerX[1] + videoL))
				{
					if(mClickCount==0){
						// After 500 ms mTimerTaskTick reads the count: one tap (2) opens or closes
						// the mute slider, and two taps (4) toggle full screen.
						mTimerTick.postDelayed(mTimerTaskTick, 500);
					}
				}
				mClickCount++;
			}
			mMove = false;
			mEventByClick = 0;
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public void UnloadInCallView() {
		// Hides the soft keyboard and turns off touch handling until the next loadInCallView.
		mChatManager.hideKeypad();
		mMuterAnimationValid=false;
	}

	@Override
	public void loadInCallView() {
		Log.d(TAG, "loadInCallVideoView() video:" + mModel.getAVSession().isSendingVideo());
		// Turns on touch and tap handling, then syncs the buttons with the session before the view
		// is attached.
		mMuterAnimationValid = true;
		mPictureAutorised = mModel.getConfigurationService().getBoolean("SU_MODE.", false) ||mModel.getConfigurationService().getBoolean("TAKE_PICTURE.", false);
		// The camera button is checked when video is not being sent; the full-screen button
		// mirrors the session.
		mHands_camMuteSliderBtn.setChecked(!mModel.getAVSession().isSendingVideo());		
		mHands_fullScreenSliderBtn.setChecked(mModel.getAVSession().isFullScreen());
		if(!mPictureAutorised){
			mHands_takePictureBtn.setVisibility(View.GONE);
		}
		NgnMediaType mediaType = mModel.getAVSession().getMediaType();
		Log.d(TAG, "loadInCallVideoView mediaType: " + mediaType);

		// The chat button stays visible only for media types that carry T.140 text; for all others
		// it is hidden.
		if((mediaType == NgnMediaType.AudioVideoT140)||(mediaType == NgnMediaType.VideoT140)||(mediaType == NgnMediaType.AudioT140)){
			// activate chat button only for t140 
		}else{
			mChatSliderBtn.setVisibility(View.GONE);
		}
		// Order: remote video, then local video, then hideChat resets the chat state before the
		// tree is attached.
		loadVideoPreview();
		startStopVideo(mModel.getAVSession().isSendingVideo());
		hideChat();
		mController.setIgnoreTextChange(true);
		// The main layout is emptied so that only this tree is shown in it.
		mModel.getMainLayout().removeAllViews();
		mChatManager.refresh();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		mModel.getMainLayout().addView(mViewInCallVideo, lp);

		// When the remote URI equals this fixed string, the dialpad opens right away.
		if (mModel.getRemoteURI() != null && mModel.getRemoteURI().equals("9999") ){
			showDialpad();
		}

		// The speaker is started for every call before the rules below may mute it again.
		mController.StartHP();
		// VideoT140: mute mic and toggle the speakerphone
		if (mediaType== NgnMediaType.VideoT140) {
			// For this media type, the microphone is muted and the speakerphone toggled, and
			// tablets also mute the speaker; both toggles are checked to match. The rules below
			// may still mute again.
			Log.d(TAG, "loadInCallView: NgnMediaType= VideoT140");
			mController.MuteMic();
			mModel.getAVSession().toggleSpeakerphone();
			// tablets also mute the speakers
			if (isTablet)
			{
				mController.MuteHP();
			}
			mHands_micMuteSliderBtn.setChecked(true);
			mHands_FreeSliderBtn.setChecked(true);
		}

		// Flag to check if VCO is activated.
		boolean isVCOActivated = mConfigurationService.getBoolean("settings_vco_activation", false);
		// Check if VCO is activated
		Log.d(TAG, "isVCOActivated : " + isVCOActivated);

		// Check if it is an emergency outgoing call
		if (isEmergencyCall(NgnUriUtils.getValidPhoneNumber(mModel.getAVSession().getRemotePartyUri())) && !isVCOActivated) {
			// This is an emergency call and VCO is not activated.
			Log.d(TAG, "Emergency call: Do NOT mute MIC nor SPEAKER.");
		} else if (!mModel.getAVSession().getCallLabel().equals("(null)") && mModel.getAVSession().getCallLabel().equals("emergency") && !isVCOActivated) {
			// This is an emergency callback and VCO is not activated.
			Log.d(TAG, "Emergency callback From VI: Do NOT mute MIC nor SPEAKER.");
		} else {
			// Reached for calls that are not emergencies, or whenever VCO is on. A stored
			// speakers_state of ON leaves the speaker on, OFF mutes it, and with nothing stored
			// the speaker is muted only when VCO is off; the microphone is muted whenever VCO is
			// off.
			Log.d(TAG, "Not an emergency call or VCO is activated.");
			if (mConfigurationService.getString("speakers_state", "").equals("ON") ){
				mHands_FreeSliderBtn.setChecked(false);
			} else if (mConfigurationService.getString("speakers_state", "").equals("OFF") ){
				Log.d(TAG, "Muter speakers");
				mController.MuteHP();
				mHands_FreeSliderBtn.setChecked(true);
			} else if (!isVCOActivated) {
				// Mute SPEAKER because VCO is not activated
				Log.d(TAG, "Muter speakers");
				mController.MuteHP();
				mHands_FreeSliderBtn.setChecked(true);
			}

			// Mute MIC because VCO is not activated
			if (!isVCOActivated) {
				Log.d(TAG, "Muter micro");
				mController.MuteMic();
				mHands_micMuteSliderBtn.setChecked(true);
			}
		}
	}

	/**
	 * This method will check the remote number and will compare it with the emergency numbers configs.
	 * If the number is matching the emergency numbers, it will return true; otherwise false.
	 *
	 * @param p_phoneNumber
	 * @return true if the number is an emergency number
	 */
	private boolean isEmergencyCall(final String p_phoneNumber)
	{
		// The configured list is split on commas and each entry compared exactly, with no
		// trimming: with "112, 911" the second entry is " 911", which does not equal "911". An
		// empty or missing list means no number counts as an emergency number.
		String emergencyNumberLists = mConfigurationService.getString("IVES_EMERGENCY_NUM.", "");
		if ((emergencyNumberLists != null) &&
				(emergencyNumberLists.length() > 0) &&
				(Arrays.asList(emergencyNumberLists.split(",")).contains(p_phoneNumber))) {
			return true;
		}
		return false;
	}

	@Override
	public boolean createOptionsMenu(Menu menu) {
		// Without a session no menu is shown. The answer item appears only while the call is
		// incoming, and the hold/resume and send/stop video labels follow the session's state.
		final NgnAVSession avSession = mModel.getAVSession();
		if (avSession == null) {
			return false;
		}
		if (avSession.getState() == NgnInviteSession.InviteState.INCOMING) {
			menu.add(0, MENU_PICKUP, 0, R.string.string_answer);
		}
		menu.add(0, MENU_HOLD_RESUME, 0, avSession.isLocalHeld() ? R.string.incall_menu_resume : R.string.incall_menu_hold);
		menu.add(0, MENU_SPEAKER, 0, R.string.incall_menu_speaker);
		menu.add(0, MENU_SEND_STOP_VIDEO, 0, avSession.isSendingVideo() ? R.string.incall_menu_stop_video : R.string.incall_menu_send_video);
		menu.add(0, MENU_MAKE_PICTURE, 0, R.string.incall_take_picture);
		menu.add(0, MENU_HANGUP, 0, R.string.incall_hang_up);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		NgnInviteSession.InviteState state;
		// With no session, every selection is reported as handled without any action.
		if(mModel.getAVSession() == null )
		{
			return true;
		}

		switch (item.getItemId()) {
		case MENU_PICKUP:	
			// Once the call is in progress this item toggles the camera; in any other state it
			// accepts the call.
			state = mModel.getAVSession().getState();
			if (state == NgnInviteSession.InviteState.INCALL) {
				mController.toggleCamera();
			} else {
				mController.acceptCall();
			}
			break;

		case MENU_HANGUP:
			mController.hangUpCall();
			break;

		case MENU_HOLD_RESUME:
			boolean isLocalHeld = mModel.getAVSession().isLocalHeld();
			if(isLocalHeld){
				mController.resumeCall();
			}else{
				mController.holdCall();
			}

			break;

		case MENU_SEND_STOP_VIDEO:
			startStopVideo(!mModel.getAVSession().isSendingVideo());
			break;

		case MENU_SHARE_CONTENT:
			Intent intent = new Intent();
			// Asks for any openable content; the result returns to the main activity under the
			// model's request code.
			intent.setType("*/*").addCategory(Intent.CATEGORY_OPENABLE).setAction(Intent.ACTION_GET_CONTENT);
			mModel.getMainActivity().startActivityForResult(Intent.createChooser(intent, "Select content"), mModel.getSelectContent());
			break;

		case MENU_SPEAKER:
			mModel.getAVSession().toggleSpeakerphone();
			break;

		case MENU_MAKE_PICTURE:
			mController.makePicture(null);
		}

		return true;
	}

	@Override
	public void onTimerEvent() {
		// Shows the model's call timer text while the view is alive.
		if(mChronoDisplay != null) {
			mChronoDisplay.setText(mModel.getCallTimer());
		}	
	}

	@Override
	public boolean hasMenu() {
		return true;
	}

	/**
	 * Links the local real-time text field to the controller: every edit goes through
	 * onTextChanged to the controller, Enter sends a line break, and refresh rebuilds the history
	 * list from the model. It works on views inside the root passed in, so it must be built after
	 * inflation.
	 */
	public class ChatManager implements TextWatcher{
		private View mView;
		private boolean mNeedClear;

		private InputMethodManager mKeyboardManager;
		private EditText mLocalRtEditText;
		private ScreenChatAdapter mAdapter;
		private ListView mLvHistoy;
		private float mFontSize;

		public ChatManager(final View mainView){
			mNeedClear=false;
			mKeyboardManager = null;
			mLocalRtEditText = null;
			mAdapter = null;
			mLvHistoy = null;

			mView = mainView;
			mKeyboardManager = (InputMethodManager) mModel.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Font size comes from configuration with a default of 14; the input field uses 1.25
			// times that, so 14 gives 17.5.
			mFontSize=  mConfigurationService.getFloat("IVES_TCHAT_FONT_SIZE.", 14.0f);
			mLocalRtEditText = (EditText) mView.findViewById(R.id.chat_local_realtime_text);
			mLocalRtEditText.setTextSize((float)(mFontSize*1.25));
			mLvHistoy= (ListView) mView.findViewById(R.id.screen_chat_listView);
			// Registered as its own TextWatcher, so every edit reaches mController.onTextChanged.
			mLocalRtEditText.addTextChangedListener(this);
			mLocalRtEditText.setMovementMethod(new ScrollingMovementMethod()); 	

			mLocalRtEditText.setOnKeyListener(new View.OnKeyListener() {					
				@Override
				public boolean onKey(final View p_v, final int p_keyCode, final KeyEvent p_event) {
					// Only key presses act; key releases are consumed so no other handler receives
					// them.
					if (p_event.getAction() == KeyEvent.ACTION_UP) {
						// ignore
						return true;
					}

					// Enter sends a line break instead of inserting one; other keys return false
					// so normal typing goes on.
					if (p_keyCode == KeyEvent.KEYCODE_ENTER) {
						sendMessage();
						Log.d(TAG, "[t140/ChatManager] onKey Carriage Return typed.");
						if (mLocalRtEditText.hasFocus()) {
							mLocalRtEditText.moveCursorToVisibleOffset();
						}
						return true;
					}
					return false;
				}
			});
			// Returning true consumes the long press, so the field's own long-press handling does
			// not run.
			mLocalRtEditText.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {	
					return true;
				}
			});

		}

		/**
		 * Clears the field with the ignore flag raised first, sends a CR-LF T.140 item and redraws
		 * the history. It always returns false, and the onKey caller does not use the result.
		 */
		private boolean sendMessage(){
			mController.setIgnoreTextChange(true);
			mLocalRtEditText.setText(NgnStringUtils.emptyValue());
			mController.sendT140Data(tmedia_t140_data_type_t.tmedia_t140_data_type_cr_lf);
			refresh();
			return false;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		@Override
		public void onTextChanged(CharSequence p_charSeq, int p_start, int p_before, int p_count) { 
			// Passes every edit to the controller with its original positions and counts.
			mController.onTextChanged(p_charSeq, p_start, p_before, p_count);
		}

		private void onChatEvent(final int type){
			Log.v(TAG,"[t140/onChatEvent]\u00A0onChatEvent received Chat line [" + type + "] ");
			// Bit 0 of type marks a change to the local text, and the field is then reloaded from
			// the model with the ignore flag raised first. The history is redrawn for every type.
			if((type & 1) != 0){	
				mController.setIgnoreTextChange(true);	
				mLocalRtEditText.setText(mModel.getLocalRTT());		
			}
			refresh();
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Clears the text when mNeedClear is set, then resets the flag so the next edit is
			// kept.
			if(this.mNeedClear){
				s.clear();
				this.mNeedClear = false;						
			} 			
		}
		public void showKeypad(){
			mLocalRtEditText.requestFocus();
			mKeyboardManager.showSoftInput(mLocalRtEditText, InputMethodManager.SHOW_IMPLICIT);
		}
		public void hideKeypad(){
			// Any exception from the input manager is logged and ignored, so hiding the keyboard
			// never fails the caller.
			try {
				mKeyboardManager.hideSoftInputFromWindow(mLocalRtEditText.getWindowToken(), 0);
			} catch (Exception e) {
				Log.e(TAG, "[t140/ChatManager] error hideKeypad "+e.getMessage());
			}
		}
		/**
		 * Builds a new adapter from the model's history on every call, then selects the last row;
		 * with an empty history that index is -1.
		 */
		private void refresh(){
			ArrayList<String> history = mModel.getHistoryRTT();
			mAdapter = new ScreenChatAdapter(mModel, history);
			mLvHistoy.setAdapter(mAdapter);
			mLvHistoy.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			mLvHistoy.setStackFromBottom(false);
			mLvHistoy.setSelection(mAdapter.getCount()-1);				
		}
	}

	/**
	 * Runs on the handler's thread and then moves to the UI thread. It acts only if the session
	 * exists and the view is loaded and not destroyed: fewer than 3 counted events open or close
	 * the mute slider, and 3 or more toggle full screen. The count is reset in every case.
	 */
	private Runnable mTimerTaskTick = new Runnable() {
		public void run() {
			Log.d(TAG, "mTimerTaskTick run :" + mClickCount);
			mController.runOnUiThread(
					new Runnable() {
						public void run() {
							if (mModel.getAVSession() != null
							&& mMuterAnimationValid
							&& mViewLocalVideoPreview != null
							&& mLocal_video_container != null)
							{
								if(mClickCount < 3){	
									slideMuterMenu();
								}else{								
									mModel.getAVSession().toggleFullScreen();
								}	
							}
							mClickCount = 0;
						}
					});
		}
	};

	/**
	 * Created during field initialization, so it uses the Looper of the thread that constructs
	 * this view.
	 */
	private final Handler mTimerTick = new Handler();
}
