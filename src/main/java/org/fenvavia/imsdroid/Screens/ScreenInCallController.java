/*
 * Keeps one in-call view object for each ViewMode except ViewLast and a current view chosen from
 * the model's media type when the controller is built. Keys, touch, menus, signal level and
 * load/unload go only to the current view, while timer, chat, orientation, update, preview, bell
 * and destroy events go to every view. Call, audio, video and text actions asked for by the views
 * are passed on to the ScreenAV manager. Typed text becomes T.140 traffic: onTextChanged sorts
 * each edit, and manageSoftInput compares the new text with the model's local RTT text to send
 * backspaces and return the new tail.
 */
package org.fenvavia.imsdroid.Screens;

import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import fr.drasatra.engine.Engine;
import fr.drasatra.screen.IScreenService;

import org.fenvavia.imsdroid.Utils.AppConfigurationSingleton;
import org.fenvavia.ngn.events.NgnSignalLevelEventTypes;
import org.fenvavia.tinyWRAP.tmedia_t140_data_type_t;
import org.fenvavia.tinyWRAP.twrap_media_direction_t;

public class ScreenInCallController implements ScreenInCallInterface {
    /**
     * Ordinals index mScreenInCallViews; ViewLast only gives the array its size.
     */
    public enum ViewMode {
        ViewAudio,
        ViewAudioVideo,
        ViewText,
        ViewAudioText,
        ViewLast,
    }

    /**
     * Next and Previous step through the audio, audio-video and text views; View picks the slot
     * given by a ViewMode.
     */
    public enum SwicthMode {
        Next,
        Previous,
        View,
    }

    private static final String TAG = ScreenInCallController.class.getCanonicalName();
    private CScreenInCallView mCurrentScreenInCallView = null;
    /**
     * Four slots, one per ViewMode before ViewLast, all filled by the constructor, so the
     * broadcast loops below reach every slot.
     */
    private final CScreenInCallView mScreenInCallViews[] = new CScreenInCallView[ViewMode.ViewLast.ordinal()];
    private ScreenAV mManager = null;
    /**
     * One-shot flag: when set, the next onTextChanged call clears it and ignores that edit.
     */
    private boolean mIgnoreTextChange = false;
    private final boolean mOnlyAudioVideoView;

    /**
     * Desired speaker state held for the views; starts false and changes only through
     * setSpeakerDesiredState.
     */
    private boolean speakerState;
    private final IScreenService mScreenService;
    public IScreenService getmScreenService()  {
        return this.mScreenService;
    }


    /**
     * Builds all four views up front against the same model, then picks the current one; it does
     * not call loadInCallView, so the caller must load the first view.
     */
    public ScreenInCallController(final ScreenAV manager, final ScreenInCallModel Model) {
        this.mOnlyAudioVideoView = false;
        this.mScreenService = Engine.getInstance().getScreenService();
        this.mManager = manager;

        this.mScreenInCallViews[ViewMode.ViewAudio.ordinal()] = new ScreenInCallViewAudio(this, Model);
        this.mScreenInCallViews[ViewMode.ViewAudioVideo.ordinal()] = new ScreenInCallAudioVideoTextView(this, Model);
        // Both branches build the same text view; only the audio-plus-text slot differs, taking
        // the audio-bubble variant when the configuration allows it.
        if (AppConfigurationSingleton.getInstance().isAudioBubbleAllowed()) {
            this.mScreenInCallViews[ViewMode.ViewText.ordinal()] = new ScreenInCallTextView(this, Model);
            this.mScreenInCallViews[ViewMode.ViewAudioText.ordinal()] = new ScreenInCallAudioTextViewAudioBubble(this, Model);
        } else {
            this.mScreenInCallViews[ViewMode.ViewText.ordinal()] = new ScreenInCallTextView(this, Model);
            this.mScreenInCallViews[ViewMode.ViewAudioText.ordinal()] = new ScreenInCallAudioTextView(this, Model);
        }

        // Audio maps to the audio view, AudioT140 to audio-plus-text, T140 and Chat to the text
        // view, and any other media type to the audio-video view.
        switch (Model.getMediaType()) {
            case Audio: {
                this.mCurrentScreenInCallView = this.mScreenInCallViews[ViewMode.ViewAudio.ordinal()];
                break;
            }
            case AudioT140: {
                this.mCurrentScreenInCallView = this.mScreenInCallViews[ViewMode.ViewAudioText.ordinal()];
                break;
            }
            case T140:
            case Chat: {
                //Mute Mic and HP
                this.MuteMic();
                // Text-only sessions have microphone and speaker muted through the manager before
                // any view is shown.
                this.MuteHP();
                this.mCurrentScreenInCallView = this.mScreenInCallViews[ViewMode.ViewText.ordinal()];
                break;
            }
            default:
                this.mCurrentScreenInCallView = this.mScreenInCallViews[ViewMode.ViewAudioVideo.ordinal()];
        }
        speakerState= false;
    }


    /**
     * Unloads the current view, picks the next one, then loads it; viewMode is read only in View
     * mode. Next goes audio, audio-video, text, and from any other view back to audio. Previous
     * goes audio to text, audio-video to audio, and any other view to audio-video. The checks
     * compare exact classes, so a subclass of either view class takes the last branch.
     */
    public void SwitchScreen(final ScreenInCallController.SwicthMode swicthMode, final ScreenInCallController.ViewMode viewMode) {

        // The old view is unloaded before mCurrentScreenInCallView is replaced, since afterwards
        // it can no longer be reached through that field.
        this.UnloadInCallView();

        if (swicthMode == SwicthMode.Next) {
            if (this.mCurrentScreenInCallView.getClass().equals(ScreenInCallViewAudio.class)) {
                this.mCurrentScreenInCallView = this.mScreenInCallViews[ViewMode.ViewAudioVideo.ordinal()];
            } else if (this.mCurrentScreenInCallView.getClass().equals(ScreenInCallAudioVideoTextView.class)) {
                this.mCurrentScreenInCallView = this.mScreenInCallViews[ViewMode.ViewText.ordinal()];
            } else {
                this.mCurrentScreenInCallView = this.mScreenInCallViews[ViewMode.ViewAudio.ordinal()];
            }

        } else if (swicthMode == SwicthMode.Previous) {
            if (this.mCurrentScreenInCallView.getClass().equals(ScreenInCallViewAudio.class)) {
                this.mCurrentScreenInCallView = this.mScreenInCallViews[ViewMode.ViewText.ordinal()];
            } else if (this.mCurrentScreenInCallView.getClass().equals(ScreenInCallAudioVideoTextView.class)) {
                this.mCurrentScreenInCallView = this.mScreenInCallViews[ViewMode.ViewAudio.ordinal()];
            } else {
                this.mCurrentScreenInCallView = this.mScreenInCallViews[ViewMode.ViewAudioVideo.ordinal()];
            }
        } else {
            //View mode case
            this.mCurrentScreenInCallView = this.mScreenInCallViews[viewMode.ordinal()];
        }

        this.loadInCallView();
    }


    /**
     * Parameters follow the TextWatcher pattern: at p_start, p_before old chars were replaced by
     * p_count new ones. Example: removing a single char at index 0 gives start 0, before 1, count
     * 0, and one backspace is sent.
     */
    public void onTextChanged(final CharSequence p_charSeq, final int p_start, final int p_before, final int p_count) {

        String currentRTTToSend;

        try {
            Log.d(TAG, "[t140] onTextChanged input text[" + p_charSeq + "] start [" + p_start + "] before [" + p_before + "] count [" + p_count + "]");
            /*
             *  setIgnoreTextChange (true) has been called.
             *  So do no take care about this input text change
             */
            if (getIgnoreTextChange()) {
                // Clears the flag so that only one edit after setIgnoreTextChange(true) is
                // skipped.
                setIgnoreTextChange(false);
                return;
            }
            // Any other edit with count 0 at start 0 lands in the next branch, which only logs a
            // CR LF and sends nothing.
            if ((p_count == 0) && (p_start == 0) && (p_before == 1)) {
                //In this case user does an input delete
                Log.v(TAG,"[t140]\u00a0onTextChanged: Input Char  =>  DEL New Char to send : <tmedia_t140_data_type_backspace>");
                sendT140Data(tmedia_t140_data_type_t.tmedia_t140_data_type_backspace);
            } else if ((p_count == 0) && (p_start == 0)) {
                //In this case user does an input Carriage Return
                Log.v(TAG,"[t140]\u00a0 onTextChanged Input Char : CR LF => " +
                        "New Char to send : <tmedia_t140_data_type_cr_lf>");
            } else {
                //In this case the text change could result form a user input or
                //a delete within the existing sequence
                //Text is like this one: previousText Px + delY + Px + newCharZ
                Log.d(TAG,"[t140]\u00a0 onTextChanged Input CharSequence needs to be determined");
                // Every other edit is found by diffing against the local RTT text; manageSoftInput
                // may already have sent backspaces before this string goes out.
                currentRTTToSend = manageSoftInput(p_charSeq,p_start,p_before,p_count);
                sendT140Data(currentRTTToSend);

            }
        }
        catch (Exception e) {
            // Errors are logged and swallowed, so the caller of onTextChanged never sees an
            // exception.
            Log.e(TAG,"[t140]\u00a0 onTextChanged error Exception:" + e.getMessage());
        }
    }

    /**
     * Returns the text still to be sent and, as a side effect, sends backspaces for every local
     * char after the first difference. p_start, p_before and p_count are only logged. If the model
     * has no local RTT text yet, the whole sequence is returned.
     */
    private String manageSoftInput(final CharSequence p_charSeq, final int p_start, final int p_before, final int p_count) {

        ScreenInCallModel m = mManager.getModel();
        boolean noCharsAdded= false;
        String newChar = null;

        Log.d(TAG,"[t140] manageSoftInput Current send [" + m.getLocalRTT() +"] recv: charSeq[" + p_charSeq + "] p_start[" + p_start +"] p_before[" + p_before + "] p_count[" + p_count + "]");

        if (m.getLocalRTT() != null) {
            int currentLen = m.getLocalRTT().length();
            int newLen = p_charSeq.length();

            // Growth case. Example: local "abc", new "abXc": mismatch at i=2, one backspace (3-2),
            // returns "Xc". Append only, "abc" to "abcd": no mismatch, returns "d".
            if ((newLen - currentLen) > 0 ) {
                // New ChAR(s) added
                Log.v(TAG,"[t140] manageSoftInput  Char(s) added from :<" + m.getLocalRTT() + "> to :<" + p_charSeq + ">");

                // Scans only the old length, which is shorter than the new one here, so both
                // charAt calls stay in range.
                for (int i = 0; i < currentLen; i++) {

                    if (p_charSeq.charAt(i) == m.getLocalRTT().charAt(i)) {
                        continue;
                    } else {
                        // this means that some new Chars have been added to existing text
                        // between existing chars.
                        int nBDel =0;

                        for (int j = i; j < currentLen; j++) {
                            //delete all existing chars
                            sendT140Data(tmedia_t140_data_type_t.tmedia_t140_data_type_backspace);
                            nBDel++;
                        }
                        newChar = p_charSeq.subSequence(i, newLen).toString();
                        Log.v(TAG,"[t140] manageSoftInput  Char to delete  within existing char sequence from index[" + i + "] Nb Delete[" + nBDel + "] newIpnut[" + newChar + "]");
                        // Set when a mismatch was found, so the append-only branch below is
                        // skipped.
                        noCharsAdded = true;
                        break;
                    }
                }
                if (!noCharsAdded) {
                    // and new char(s) has been added to existing text
                    Log.v(TAG,"[t140] manageSoftInput Char added without mofification within existing char sequence");
                    newChar = p_charSeq.subSequence(currentLen, newLen).toString();
                    Log.v(TAG,"Char added is :<" + newChar + ">");
                    // The replacement yields the same single space, so the returned value does not
                    // change.
                    if (newChar.equals(" ")) {
                        Log.v(TAG,"[t140] manageSoftInput Char added is SPACE");
                        newChar = String.valueOf(' ');
                    }
                }

            } else {

                //In this case, some of the input char has been removed
                int nBDel =0;
                Log.v(TAG,"[t140] manageSoftInput - Already inputed text deleted/modified from :<" + m.getLocalRTT() + "> to :<" + p_charSeq + ">");
                // k ends as the length of the shared prefix; the scan covers newLen chars, which
                // is at most currentLen here. Example: local "hello", new "help": k=3, two
                // backspaces, returns "p". Identical text gives no backspaces and an empty string.
                int k=0;
                for (int i = k; i < newLen; i++) {
                    Log.v(TAG,"[t140] manageSoftInput checking char :<" + p_charSeq.charAt(i) + ">");
                    if (p_charSeq.charAt(i) == m.getLocalRTT().charAt(i))
                        k=i+1;
                    else {
                        break;
                    }
                }
                for (int j=k;j<currentLen;j++) {
                    //delete all follownig previous text
                    sendT140Data(tmedia_t140_data_type_t.tmedia_t140_data_type_backspace);
                    nBDel++;
                }
                newChar = p_charSeq.subSequence(k, newLen).toString();
                Log.v(TAG,"[t140] manageSoftInput  Char to delete from index[" + k + "] Nb Delete[" + nBDel + "] newIpnut[" + newChar + "]");
            }
        } else {

            // With no earlier local text, the whole sequence counts as new input.
            newChar = p_charSeq.toString();
        }
        Log.v(TAG,"[t140] manageSoftInput New Char(s) to send : <" + newChar + ">");
        return newChar;
    }



    //
    //  CScreenInCall
    //

    public void onTimerEvent() {
        // Broadcast to every view, hidden ones included, so each stays current for a later
        // SwitchScreen.
        int i = 0;
        for (i = 0; i < this.mScreenInCallViews.length; i++) {
            this.mScreenInCallViews[i].onTimerEvent();
        }
    }

    public void onChatEvent(int type) {
        int i = 0;
        for (i = 0; i < this.mScreenInCallViews.length; i++) {
            this.mScreenInCallViews[i].onChatEvent(type);
        }
    }

    public void onOrientationChanged(int orient, int terminalOrient) {
        int i = 0;
        for (i = 0; i < this.mScreenInCallViews.length; i++) {
            this.mScreenInCallViews[i].onOrientationChanged(orient, terminalOrient);
        }
    }

    /**
     * Only the current view is loaded or unloaded; SwitchScreen relies on this pairing.
     */
    public void loadInCallView() {
        this.mCurrentScreenInCallView.loadInCallView();
    }

    public void updateView() {
        int i = 0;
        for (i = 0; i < this.mScreenInCallViews.length; i++) {
            this.mScreenInCallViews[i].updateView();
        }
    }

    public void UnloadInCallView() {
        this.mCurrentScreenInCallView.UnloadInCallView();
    }

    /**
     * Input and menu handling go to the current view, whose return value is passed back to the
     * caller.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return this.mCurrentScreenInCallView.onKeyDown(keyCode, event);
    }

    public boolean onTouchEvent(MotionEvent event) {
        return this.mCurrentScreenInCallView.onTouchEvent(event);
    }

    public void OnSignalLevel(long level, NgnSignalLevelEventTypes levelType) {
        this.mCurrentScreenInCallView.OnSignalLevel(level, levelType);
    }

    /**
     * Every view is destroyed, not just the current one, because all were built in the
     * constructor.
     */
    public void onDestroy() {
        int i = 0;
        for (i = 0; i < this.mScreenInCallViews.length; i++) {
            this.mScreenInCallViews[i].onDestroy();
        }

    }

    public boolean hasMenu() {
        return this.mCurrentScreenInCallView.hasMenu();
    }

    public boolean createOptionsMenu(Menu menu) {
        return this.mCurrentScreenInCallView.createOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return this.mCurrentScreenInCallView.onOptionsItemSelected(item);
    }

    public void seePreview(boolean bSee) {
        int i = 0;
        for (i = 0; i < this.mScreenInCallViews.length; i++) {
            this.mScreenInCallViews[i].seePreview(bSee);
        }
    }

    public void notifyBell() {
        int i = 0;
        for (i = 0; i < this.mScreenInCallViews.length; i++) {
            this.mScreenInCallViews[i].notifyBell();
        }
    }


    //
    //	ScreenAV
    //
    public void hangUpCall() {
        // From here on, each method passes the call straight to the ScreenAV manager with no logic
        // of its own.
        this.mManager.hangUpCall();
    }

    public void StartHP() {
        this.mManager.StartHP();
    }

    public void toggleHp() {
        this.mManager.toggleHp();
    }

    public void MuteHP() {
        this.mManager.MuteHp();
    }

    public void MuteMic() {
        this.mManager.MuteMic();
    }

    public void toggleMic() {
        this.mManager.toggleMic();
    }

    public void toggleCamera() {
        this.mManager.toggleCamera();
    }

    public void setSendingVideo(boolean bStart) {
        this.mManager.setSendingVideo(bStart);
    }

    public void cancelBlankPacket() {
        this.mManager.cancelBlankPacket();
    }

    public View startVideoProducerPreview() {
        return this.mManager.startVideoProducerPreview();
    }

    public View startVideoConsumerPreview() {
        return this.mManager.startVideoConsumerPreview();
    }

    public void runOnUiThread(Runnable action) {

        this.mManager.runOnUiThread(action);
    }

    public void setPreviewPos(int width, int height) {

        this.mManager.setPreviewPos(width, height);

    }

    public void acceptCall() {
        this.mManager.acceptCall();
    }

    public void resumeCall() {
        this.mManager.resumeCall();
    }

    public void holdCall() {
        this.mManager.holdCall();
    }

    public void makePicture(String pictureName) {

        this.mManager.makePicture(pictureName);

    }

    /**
     * This overload sends a T.140 control code such as backspace; the String overload below sends
     * text.
     */
    public void sendT140Data(tmedia_t140_data_type_t t140Data) {
        mManager.sendT140Data(t140Data);
    }

    public void sendT140Data(String t140Data) {
        mManager.sendT140Data(t140Data);
    }

    /**
     * Maps to the manager's sendT140Draft; p_erase is passed through unchanged.
     */
    public void sendTextDraft(boolean p_erase) {
        mManager.sendT140Draft(p_erase);
    }

    public String getDraftText() {
        return mManager.getDraftText();
    }

    /**
     * Getter and setter share the object lock, so the flag set by one thread is seen by the thread
     * running onTextChanged.
     */
    public synchronized void setIgnoreTextChange(boolean v) {
        this.mIgnoreTextChange = v;
    }

    public synchronized boolean getIgnoreTextChange() {
        return this.mIgnoreTextChange;
    }

    /**
     * Only records the wish; nothing in this class acts on it.
     */
    public void setSpeakerDesiredState(boolean state) {
        speakerState=state;
    }

    public boolean getSpeakerDesiredState() {
        return speakerState;
    }

    public twrap_media_direction_t getAudioDirection() {
        return mManager.getAudioDirection();
    }
    public twrap_media_direction_t getVideoDirection() {
        return mManager.getVideoDirection();
    }
    public twrap_media_direction_t getT140Direction() {
        return mManager.getT140Direction();
    }
}
