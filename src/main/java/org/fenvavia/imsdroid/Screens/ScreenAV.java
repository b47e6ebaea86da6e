package org.fenvavia.imsdroid.Screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.drasatra.canvrs.R;
import fr.drasatra.engine.Engine;
import fr.drasatra.screen.BaseScreen;
import fr.drasatra.screen.IScreenService;
import fr.drasatra.screen.ScreenServiceModule;

import java.util.ArrayList;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventArgs;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.impl.NgnExtCmdService;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.sip.NgnInviteSession;
import org.fenvavia.ngn.utils.NgnUriUtils;
import org.fenvavia.tinyWRAP.tmedia_t140_data_type_t;
import org.fenvavia.tinyWRAP.twrap_media_direction_t;

/**
 * Call screen, hosted in Main by the screen service with the session id as screen id. Before the
 * call is connected it shows the outgoing or incoming state (accept / hang up); once connected it
 * builds the call model and the in-call controller, which shows the view matching the media type.
 * It owns the session: call actions of the views end here, and the call's events (state, one
 * second timer, received text) are passed on to the controller.
 */
public class ScreenAV extends AppCompatBaseScreen {
    private static final String TAG = ScreenAV.class.getCanonicalName();
    /**
     * Request code of the content chosen to share during a call.
     */
    private static final int SELECT_CONTENT = 1001;
    /**
     * Bit 0 of a chat event: the local line changed and the input field must be reloaded.
     */
    private static final int CHAT_EVENT_LOCAL_LINE = 1;
    private static final long CLOSE_DELAY_MS = 1500;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private NgnAVSession mAVSession;
    private ScreenInCallModel mModel;
    private ScreenInCallController mController;
    private RelativeLayout mMainLayout;
    private View mViewTrying;
    private View mLocalPreview;
    private long mCallStartTime = 0;
    private boolean mTerminated = false;
    private boolean mReceiverRegistered = false;
    /**
     * Index in the history of the remote line being received, -1 when none.
     */
    private int mRemoteLineIndex = -1;

    public ScreenAV() {
        super(BaseScreen.SCREEN_TYPE.AV_T, TAG);
    }

    //
    // Starting calls
    //

    /**
     * Calls a number with the default media (audio, video and text), or the media type the
     * settings override it with. False when the call could not be started.
     */
    public static boolean makeCall(String p_number) {
        NgnMediaType mediaType = NgnMediaType.AudioVideoT140;
        String override = Engine.getInstance().getConfigurationService().getString("IVES_DJANAH_OVERRIDE_MEDIA_TYPE.", "");
        if (override.length() > 0) {
            try {
                mediaType = NgnMediaType.valueOf(override);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "makeCall: unknown media type " + override);
            }
        }
        return makeCall(p_number, mediaType);
    }

    /**
     * @param p_audioTextOnly true for an audio + text call (numbers with the TTA prefix)
     */
    public static boolean makeCall(String p_number, boolean p_audioTextOnly) {
        if (p_audioTextOnly) {
            return makeCall(p_number, NgnMediaType.AudioT140);
        }
        return makeCall(p_number);
    }

    private static boolean makeCall(String p_number, NgnMediaType p_mediaType) {
        final Engine engine = Engine.getInstance();
        final String remoteUri = makeValidSipUri(p_number, engine.getConfigurationService().getString("NETWORK_REALM.", ""));
        Log.d(TAG, "makeCall " + remoteUri + " " + p_mediaType);
        if (remoteUri == null) {
            return false;
        }
        // "Hide my number": for this call only (the setting is then reset) or for every call.
        final INgnConfigurationService config = engine.getConfigurationService();
        final boolean hideOnce = config.getBoolean("IVES_HIDE_NUMBER_ONCE.", false);
        final boolean hideNumber = hideOnce || config.getBoolean("IVES_HIDE_NUMBER_EVERYTIME.", false);
        final NgnAVSession avSession = NgnAVSession.createOutgoingSession(p_mediaType);
        if (avSession == null) {
            Log.e(TAG, "makeCall: no session");
            return false;
        }
        // Shown once the screen that places the call is shown, e.g. the login screen carrying out
        // an external command from its onResume, inside its own show. The screen reads the call's
        // state when created, then follows its events.
        new Handler(Looper.getMainLooper()).post(() -> engine.getScreenService().show(ScreenAV.class, Long.toString(avSession.getId())));
        if (hideOnce) {
            config.putBoolean("IVES_HIDE_NUMBER_ONCE.", false, true);
        }
        if (!avSession.makeCall(remoteUri, hideNumber)) {
            Log.e(TAG, "makeCall: INVITE to " + remoteUri + " failed");
            avSession.hangUpCall();
            return false;
        }
        // The external command that asked for this call is done: its out URL is opened and its
        // fields cleared, the URL info staying for the call.
        if (engine.getExtCmdService().getExtCmdOutCallNum().length() > 0) {
            engine.getExtCmdService().endOfExtCmd(engine.getMainActivity(), NgnExtCmdService.eExtCmdStatus.StatusTrue);
        }
        return true;
    }

    /**
     * "123" with realm "example.org" gives "sip:123@example.org"; a sip:/sips:/tel: URI or an
     * address with a host is kept. Null for an empty number or, without a host, an empty realm.
     */
    private static String makeValidSipUri(String p_number, String p_realm) {
        if (p_number == null || p_number.trim().length() == 0) {
            return null;
        }
        String number = p_number.trim();
        if (number.startsWith("sip:") || number.startsWith("sips:") || number.startsWith("tel:")) {
            return number;
        }
        if (number.contains("@")) {
            return "sip:" + number;
        }
        if (p_realm == null || p_realm.length() == 0) {
            return null;
        }
        return "sip:" + number.replaceAll("[\\s\\-.()]", "") + "@" + p_realm;
    }

    /**
     * An incoming call rings: Main is brought to the front and shows this screen for the session.
     */
    public static void receiveCall(NgnAVSession p_avSession) {
        Log.d(TAG, "receiveCall " + p_avSession.getId());
        showSession(p_avSession);
    }

    /**
     * The user answered a pushed call from its notification: the held session is shown and
     * accepted at once.
     */
    public static void receiveNotificationCall(NgnAVSession p_avSession) {
        Log.d(TAG, "receiveNotificationCall " + p_avSession.getId());
        p_avSession.acceptCall();
        showSession(p_avSession);
    }

    private static void showSession(NgnAVSession p_avSession) {
        final Engine engine = Engine.getInstance();
        final IScreenService screenService = engine.getScreenService();
        final String sessionId = Long.toString(p_avSession.getId());
        // Main, started or brought back with the "session-id" extra, shows the session itself
        // when it is not running yet.
        screenService.bringToFront(ScreenServiceModule.ACTION_NONE, sessionId, false);
        if (engine.getMainActivity() != null) {
            screenService.show(ScreenAV.class, sessionId);
        }
    }

    //
    // Activity
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_av);
        mMainLayout = (RelativeLayout) findViewById(R.id.screen_av_main_layout);

        final String id = getIntent().getStringExtra("id");
        if (id != null) {
            mId = id;
        }
        try {
            mAVSession = NgnAVSession.getSession(Long.parseLong(mId));
        } catch (NumberFormatException e) {
            Log.e(TAG, "onCreate: invalid session id " + mId);
        }
        if (mAVSession == null) {
            Log.e(TAG, "onCreate: no session " + mId);
            // Closed once the screen service has finished showing this screen.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    closeScreen();
                }
            });
            return;
        }

        IntentFilter filter = new IntentFilter(NgnInviteEventArgs.ACTION_INVITE_EVENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mInviteReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mInviteReceiver, filter);
        }
        mReceiverRegistered = true;
        mAVSession.setOnT140DataListener(new NgnAVSession.OnT140DataListener() {
            @Override
            public void onT140Data(tmedia_t140_data_type_t type, String text) {
                onT140DataReceived(type, text);
            }
        });

        final NgnInviteSession.InviteState state = mAVSession.getState();
        Log.d(TAG, "onCreate: session " + mId + " state " + state);
        if (state == NgnInviteSession.InviteState.INCALL) {
            loadInCallView();
        } else if (state == NgnInviteSession.InviteState.TERMINATING || state == NgnInviteSession.InviteState.TERMINATED) {
            onCallTerminated();
        } else {
            loadTryingView(state == NgnInviteSession.InviteState.INCOMING);
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy " + mId);
        mHandler.removeCallbacksAndMessages(null);
        if (mAVSession != null) {
            mAVSession.setOnT140DataListener(null);
        }
        if (mReceiverRegistered) {
            unregisterReceiver(mInviteReceiver);
            mReceiverRegistered = false;
        }
        releaseController();
        super.onDestroy();
    }

    private final BroadcastReceiver mInviteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final NgnInviteEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
            if (args == null || mAVSession == null || args.getSessionId() != mAVSession.getId()) {
                return;
            }
            Log.d(TAG, "invite event " + args.getEventType() + " session " + mId);
            switch (args.getEventType()) {
                case CONNECTED:
                    loadInCallView();
                    break;
                case TERMWAIT:
                case TERMINATED:
                    onCallTerminated();
                    break;
                default:
                    if (mController != null) {
                        mController.updateView();
                    } else if (mAVSession.isActive()) {
                        // e.g. the INVITE sent: the remote party is known
                        loadTryingView(mAVSession.getState() == NgnInviteSession.InviteState.INCOMING);
                    }
                    break;
            }
        }
    };

    /**
     * Outgoing (calling) or incoming (accept / decline) state before the call is connected.
     */
    private void loadTryingView(boolean p_incoming) {
        if (mViewTrying == null) {
            mViewTrying = getLayoutInflater().inflate(R.layout.view_call_trying, null);
        }
        final TextView info = (TextView) mViewTrying.findViewById(R.id.view_call_trying_textView_info);
        final TextView remote = (TextView) mViewTrying.findViewById(R.id.view_call_trying_textView_remote);
        final Button accept = (Button) mViewTrying.findViewById(R.id.view_call_trying_button_accept);
        final Button hangUp = (Button) mViewTrying.findViewById(R.id.view_call_trying_button_hangup);

        info.setText(p_incoming ? R.string.string_call_incoming_from : R.string.string_call_outgoing);
        final String displayName = mAVSession.getRemotePartyDisplayName();
        remote.setText(displayName != null && displayName.length() > 0 ? displayName
                : NgnUriUtils.getValidPhoneNumber(mAVSession.getRemotePartyUri()));
        accept.setVisibility(p_incoming ? View.VISIBLE : View.GONE);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptCall();
            }
        });
        hangUp.setVisibility(View.VISIBLE);
        hangUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hangUpCall();
            }
        });
        showInMainLayout(mViewTrying);
    }

    private void showInMainLayout(View p_view) {
        mMainLayout.removeAllViews();
        mMainLayout.addView(p_view, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * The call is connected: the in-call view of its media type replaces the trying view, and the
     * call duration starts.
     */
    private void loadInCallView() {
        if (mTerminated) {
            return;
        }
        if (mController == null) {
            mModel = new ScreenInCallModel(this, mAVSession, mMainLayout, SELECT_CONTENT);
            mController = new ScreenInCallController(this, mModel);
            mController.loadInCallView();
            // Consumes the "ignore the next text change" flag raised by the view's load, and shows
            // the current lines.
            mController.onChatEvent(CHAT_EVENT_LOCAL_LINE);
        } else {
            mController.updateView();
        }
        if (mCallStartTime == 0) {
            mCallStartTime = SystemClock.elapsedRealtime();
            mHandler.post(mTimerTick);
        }
    }

    private final Runnable mTimerTick = new Runnable() {
        @Override
        public void run() {
            if (mController == null || mModel == null) {
                return;
            }
            long seconds = (SystemClock.elapsedRealtime() - mCallStartTime) / 1000;
            mModel.setCallTimer(formatDuration(seconds));
            mController.onTimerEvent();
            mHandler.postDelayed(this, 1000);
        }
    };

    /**
     * 75 gives "01:15", 3675 gives "1:01:15".
     */
    static String formatDuration(long p_seconds) {
        long hours = p_seconds / 3600;
        long minutes = (p_seconds % 3600) / 60;
        long seconds = p_seconds % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * The views are unloaded and destroyed once; after a short "call ended" display the screen
     * service shows the screen matching the new state and this screen is destroyed.
     */
    private void onCallTerminated() {
        if (mTerminated) {
            return;
        }
        mTerminated = true;
        Log.d(TAG, "onCallTerminated " + mId);
        mHandler.removeCallbacks(mTimerTick);
        releaseController();
        if (mAVSession != null) {
            loadTryingView(false);
            ((TextView) mViewTrying.findViewById(R.id.view_call_trying_textView_info)).setText(R.string.string_call_terminated);
            mViewTrying.findViewById(R.id.view_call_trying_button_hangup).setVisibility(View.GONE);
        }
        mAVSession = null;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                closeScreen();
            }
        }, CLOSE_DELAY_MS);
    }

    private void releaseController() {
        if (mController != null) {
            mController.UnloadInCallView();
            mController.onDestroy();
            mController = null;
        }
        if (mModel != null) {
            mModel.setAVSession(null);
        }
    }

    private void closeScreen() {
        mScreenService.setCallEnded(true);
        mScreenService.return2screen();
        mScreenService.destroy(mId);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mController != null) {
            mController.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mController != null) {
            return mController.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        final int previous = getResources().getConfiguration().orientation;
        super.onConfigurationChanged(newConfig);
        if (mController != null) {
            mController.onOrientationChanged(newConfig.orientation, previous);
        }
    }

    @Override
    public boolean hasMenu() {
        return mController != null && mController.hasMenu();
    }

    /**
     * Built each time the menu opens, as its items follow the call (hold or resume...).
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (mController != null) {
            menu.clear();
            return mController.createOptionsMenu(menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mController != null) {
            return mController.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SELECT_CONTENT && resultCode == RESULT_OK && data != null) {
            // No file transfer exists in the engine (and the view's menu offers no share item).
            Log.d(TAG, "content to share: " + data.getData());
        }
    }

    /**
     * Volume keys change the call volume.
     */
    public boolean onVolumeChanged(boolean p_down) {
        final AudioManager audioManager = NgnApplication.getAudioManager();
        if (audioManager == null) {
            return false;
        }
        audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                p_down ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
        return true;
    }

    //
    // Call actions (from the controller)
    //

    public ScreenInCallModel getModel() {
        return mModel;
    }

    public void hangUpCall() {
        if (mAVSession != null) {
            mAVSession.hangUpCall();
        }
    }

    public void acceptCall() {
        if (mAVSession != null) {
            mAVSession.acceptCall();
        }
    }

    public void holdCall() {
        if (mAVSession != null && mAVSession.holdCall() && mController != null) {
            mController.seePreview(false);
        }
    }

    public void resumeCall() {
        if (mAVSession != null && mAVSession.resumeCall() && mController != null) {
            mController.seePreview(true);
        }
    }

    /**
     * HP: the call's sound output.
     */
    public void StartHP() {
        if (mAVSession != null) {
            mAVSession.setAudioHPActivated(true);
        }
    }

    public void MuteHp() {
        if (mAVSession != null) {
            mAVSession.setAudioHPActivated(false);
        }
    }

    public void toggleHp() {
        if (mAVSession != null) {
            mAVSession.setAudioHPActivated(!mAVSession.isAudioHPActivated());
        }
    }

    public void MuteMic() {
        if (mAVSession != null) {
            mAVSession.setMicrophoneMute(true);
        }
    }

    public void toggleMic() {
        if (mAVSession != null) {
            mAVSession.setMicrophoneMute(!mAVSession.isMicrophoneMute());
        }
    }

    public void toggleCamera() {
        if (mAVSession != null) {
            mAVSession.toggleCamera();
        }
    }

    public void setSendingVideo(boolean p_start) {
        if (mAVSession != null) {
            mAVSession.setSendingVideo(p_start);
        }
    }

    /**
     * No blank frames are sent here: without a camera no video is sent at all.
     */
    public void cancelBlankPacket() {
        Log.d(TAG, "cancelBlankPacket");
    }

    /**
     * View showing the local camera, null without one.
     */
    public View startVideoProducerPreview() {
        mLocalPreview = mAVSession != null ? mAVSession.startVideoProducerPreview() : null;
        return mLocalPreview;
    }

    /**
     * View showing the remote video, null without one.
     */
    public View startVideoConsumerPreview() {
        return mAVSession != null ? mAVSession.startVideoConsumerPreview() : null;
    }

    /**
     * Moves the local preview's frame so its top left corner is at (x, y) on the screen.
     */
    public void setPreviewPos(int p_x, int p_y) {
        if (mLocalPreview == null || !(mLocalPreview.getParent() instanceof View)) {
            return;
        }
        final View frame = (View) mLocalPreview.getParent();
        if (!(frame.getParent() instanceof ViewGroup)) {
            return;
        }
        final int[] origin = new int[2];
        ((View) frame.getParent()).getLocationOnScreen(origin);
        frame.setX(p_x - origin[0]);
        frame.setY(p_y - origin[1]);
    }

    /**
     * Saves a picture of the remote video; a null name takes the remote party's name.
     */
    public void makePicture(String p_pictureName) {
        if (mAVSession != null) {
            mAVSession.takeRemotePicture(p_pictureName != null ? p_pictureName : mAVSession.getRemotePartyDisplayName());
        }
    }

    //
    // Real-time text (T.140)
    //

    /**
     * Sends a control code and keeps the local line in step: backspace drops its last character,
     * CR LF moves it to the history; bell is only sent.
     */
    public void sendT140Data(tmedia_t140_data_type_t p_type) {
        if (mAVSession == null || mModel == null) {
            return;
        }
        mAVSession.sendT140Data(p_type);
        final String local = mModel.getLocalRTT() != null ? mModel.getLocalRTT() : "";
        if (p_type == tmedia_t140_data_type_t.tmedia_t140_data_type_backspace) {
            if (local.length() > 0) {
                mModel.setLocalRTT(local.substring(0, local.length() - 1));
            }
        } else if (p_type == tmedia_t140_data_type_t.tmedia_t140_data_type_cr_lf) {
            if (local.length() > 0) {
                mModel.getHistoryRTT().add(getString(R.string.chat_me).charAt(0) + local);
            }
            mModel.setLocalRTT("");
        }
    }

    /**
     * Sends typed characters and appends them to the local line; "" sends nothing.
     */
    public void sendT140Data(String p_text) {
        if (mAVSession == null || mModel == null || p_text == null || p_text.length() == 0) {
            return;
        }
        mAVSession.sendT140Data(p_text);
        mModel.setLocalRTT((mModel.getLocalRTT() != null ? mModel.getLocalRTT() : "") + p_text);
    }

    /**
     * Sends the text composed without real-time sending (none is kept, see getDraftText).
     */
    public void sendT140Draft(boolean p_erase) {
        sendT140Data(getDraftText());
    }

    /**
     * The text views send every character as it is typed, so no draft text is kept.
     */
    public String getDraftText() {
        return "";
    }

    /**
     * A received piece of text updates the remote line, which is kept as the history's last remote
     * entry while it is typed so the peer's text shows as it comes; CR LF ends the line.
     */
    private void onT140DataReceived(tmedia_t140_data_type_t p_type, String p_text) {
        if (mModel == null || mController == null) {
            return;
        }
        final ArrayList<String> history = mModel.getHistoryRTT();
        final char remoteMarker = getString(R.string.chat_you).charAt(0);
        String remote = mModel.getRemoteRTT();
        if (p_type == tmedia_t140_data_type_t.tmedia_t140_data_type_bell) {
            mController.notifyBell();
            return;
        } else if (p_type == tmedia_t140_data_type_t.tmedia_t140_data_type_cr_lf) {
            remote = "";
            mRemoteLineIndex = -1;
        } else if (p_type == tmedia_t140_data_type_t.tmedia_t140_data_type_backspace) {
            if (remote.length() > 0) {
                remote = remote.substring(0, remote.length() - 1);
            }
        } else if (p_text != null) {
            remote = remote + p_text;
        }
        mModel.setRemoteRTT(remote);
        if (mRemoteLineIndex >= 0) {
            if (remote.length() > 0) {
                history.set(mRemoteLineIndex, remoteMarker + remote);
            } else {
                history.remove(mRemoteLineIndex);
                mRemoteLineIndex = -1;
            }
        } else if (remote.length() > 0) {
            history.add(remoteMarker + remote);
            mRemoteLineIndex = history.size() - 1;
        }
        mController.onChatEvent(0);
    }

    /**
     * Negotiated direction of each medium, null when the call has none.
     */
    public twrap_media_direction_t getAudioDirection() {
        return mAVSession != null ? mAVSession.getMediaDirection("audio") : null;
    }

    public twrap_media_direction_t getVideoDirection() {
        return mAVSession != null ? mAVSession.getMediaDirection("video") : null;
    }

    public twrap_media_direction_t getT140Direction() {
        return mAVSession != null ? mAVSession.getMediaDirection("text") : null;
    }
}
