/*
 * Builds the text-call layout once and swaps it into the model's main layout on each load, reusing
 * it until onDestroy clears every reference. Typed edits go from the EditText's TextWatcher
 * straight to the controller. Enter clears the field and sends a CR LF T.140 item. Chat events
 * come back through onChatEvent, which reloads the local line and rebuilds the history list.
 * Before every programmatic setText the controller's ignore-text-change flag is raised, because
 * setText fires onTextChanged, which forwards to the controller. mView doubles as the built flag:
 * callbacks arriving before loadInCallView or after onDestroy do nothing.
 */
package org.fenvavia.imsdroid.Screens;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.drasatra.canvrs.R;

import org.fenvavia.imsdroid.Utils.PopupWindowIvesUtils;
import org.fenvavia.imsdroid.Utils.ScreenChatAdapter;
import org.fenvavia.ngn.utils.NgnStringUtils;
import org.fenvavia.tinyWRAP.tmedia_t140_data_type_t;

/**
 * In-call view of a text call (T.140 without audio): the conversation, the real-time input line,
 * the call duration, hang up and a menu. Every edit of the input line is sent as it is typed;
 * Enter ends the line. The menu sends a bell; the audio-text subclass adds the microphone and
 * speaker rows.
 */
public class ScreenInCallTextView extends CScreenInCallView implements TextWatcher {
    private static final String TAG = ScreenInCallTextView.class.getCanonicalName();
    /**
     * Length of each half of the bell flash, fade down then back up: 600 ms in all.
     */
    private static final long BELL_FLASH_MS = 300;

    /**
     * Null until the first loadInCallView and again after onDestroy; the other methods check it to
     * know whether the layout exists.
     */
    private View mView = null;
    private EditText mLocalRtEditText = null;
    private ListView mLvHistory = null;
    private TextView mChronoDisplay = null;
    private View mMenuBtn = null;
    private PopupWindowIvesUtils mPopupMenu = null;
    private InputMethodManager mKeyboardManager = null;

    public ScreenInCallTextView(final ScreenInCallController controller, final ScreenInCallModel model) {
        super(controller, model);
    }

    /**
     * True when the call carries audio, which the menu then lets the user mute.
     */
    protected boolean hasAudio() {
        return false;
    }

    /**
     * Inflates the layout and wires every listener. It is called only from loadInCallView while
     * mView is null, so listeners are attached once per built view.
     */
    private void buildView() {
        mView = mModel.getInflater().inflate(R.layout.view_call_incall_text, null);
        mKeyboardManager = (InputMethodManager) mModel.getSystemService(Context.INPUT_METHOD_SERVICE);
        mLvHistory = (ListView) mView.findViewById(R.id.screen_chat_listView);
        mChronoDisplay = (TextView) mView.findViewById(R.id.widget_videocall_footer_chrono_text);
        mLocalRtEditText = (EditText) mView.findViewById(R.id.chat_local_realtime_text);
        // Typed text is 1.25 times the configured chat size, as in the video call view.
        mLocalRtEditText.setTextSize(mModel.getConfigurationService().getFloat("IVES_TCHAT_FONT_SIZE.", 14.0f) * 1.25f);
        // Registering this object as the watcher makes every change reach onTextChanged, including
        // programmatic setText calls.
        mLocalRtEditText.addTextChangedListener(this);
        mLocalRtEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Other keys return false, so the EditText handles them as usual.
                if (keyCode != KeyEvent.KEYCODE_ENTER) {
                    return false;
                }
                // One line per key press: only the down event sends.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    sendLine();
                }
                // Both the down and the up Enter events are consumed, so no newline is ever
                // inserted into the field.
                return true;
            }
        });
        mView.findViewById(R.id.widget_videocall_footer_button_hang_up).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mController.hangUpCall();
            }
        });

        final View popupContent = mModel.getInflater().inflate(R.layout.popup_window_incall_text, null);
        mPopupMenu = new PopupWindowIvesUtils(mModel, mController, popupContent);
        // hasAudio is overridable and is read only here, at the first build, so the microphone and
        // speaker rows are added once. The fourth row is added in every case.
        if (hasAudio()) {
            mPopupMenu.addViewToContent(popupContent.findViewById(R.id.popup_window_first_row));
            mPopupMenu.addViewToContent(popupContent.findViewById(R.id.popup_window_second_row));
        }
        mPopupMenu.addViewToContent(popupContent.findViewById(R.id.popup_window_fourth_row));
        mMenuBtn = mView.findViewById(R.id.view_call_incall_text_menu_btn);
        mMenuBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The same button opens and closes the menu, anchored just below it.
                if (mPopupMenu.isDisplayed()) {
                    mPopupMenu.dismiss();
                } else {
                    mPopupMenu.showAsDropDown(mMenuBtn, 0, 0);
                }
            }
        });
    }

    @Override
    public void loadInCallView() {
        Log.d(TAG, "loadInCallView");
        if (mView == null) {
            buildView();
        }
        // Any other in-call view is removed first, so only this layout fills the main layout.
        mModel.getMainLayout().removeAllViews();
        mModel.getMainLayout().addView(mView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // The local line is restored before the history refresh, and the timer is drawn at once
        // instead of waiting for the next tick.
        reloadLocalLine();
        refresh();
        onTimerEvent();
        mLocalRtEditText.requestFocus();
    }

    /**
     * Puts the model's local line in the input field without sending it again.
     */
    private void reloadLocalLine() {
        // Raised before setText, which fires onTextChanged and would otherwise forward the
        // reloaded text to the controller like a fresh edit.
        mController.setIgnoreTextChange(true);
        mLocalRtEditText.setText(mModel.getLocalRTT());
        // Puts the cursor at the end so typing continues the line; for a stored line of 5
        // characters the selection is 5.
        mLocalRtEditText.setSelection(mLocalRtEditText.getText().length());
    }

    /**
     * Empties the field before the CR LF item is sent, then rebuilds the history from the model.
     */
    private void sendLine() {
        mController.setIgnoreTextChange(true);
        mLocalRtEditText.setText(NgnStringUtils.emptyValue());
        mController.sendT140Data(tmedia_t140_data_type_t.tmedia_t140_data_type_cr_lf);
        refresh();
    }

    private void refresh() {
        // A new adapter is built over the model's history on every call rather than updating the
        // old one. Always-scroll mode and selecting the last index keep the newest entry visible,
        // e.g. index 9 for 10 entries.
        mLvHistory.setAdapter(new ScreenChatAdapter(mModel, mModel.getHistoryRTT()));
        mLvHistory.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        mLvHistory.setSelection(mLvHistory.getAdapter().getCount() - 1);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each change is forwarded with the EditText's own arguments: typing "a" after "hi" gives
        // start 2, before 0, count 1.
        mController.onTextChanged(s, start, before, count);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onChatEvent(int type) {
        // Chat events can arrive before the view is built or after onDestroy; they are dropped
        // then.
        if (mView == null) {
            return;
        }
        // Bit 0 of type marks a change of the local line: type 1 or 3 reloads the field, type 2
        // only rebuilds the history.
        if ((type & 1) != 0) {
            reloadLocalLine();
        }
        refresh();
    }

    /**
     * A bell from the peer briefly dims the conversation.
     */
    @Override
    public void notifyBell() {
        // Null before the first build and after onDestroy.
        if (mLvHistory == null) {
            return;
        }
        mLvHistory.animate().alpha(0.3f).setDuration(BELL_FLASH_MS).withEndAction(new Runnable() {
            @Override
            public void run() {
                // Checked again because onDestroy may clear the field while the first fade runs.
                if (mLvHistory != null) {
                    mLvHistory.animate().alpha(1.0f).setDuration(BELL_FLASH_MS);
                }
            }
        });
    }

    @Override
    public void onTimerEvent() {
        // Timer ticks before the first build or after onDestroy find no display and are ignored.
        if (mChronoDisplay != null) {
            mChronoDisplay.setText(mModel.getCallTimer());
        }
    }

    @Override
    public void UnloadInCallView() {
        // Nothing to dismiss or hide when the view was never built.
        if (mView == null) {
            return;
        }
        if (mPopupMenu.isDisplayed()) {
            mPopupMenu.dismiss();
        }
        // Hiding the keyboard is best effort: an exception is only logged, so unloading continues.
        try {
            mKeyboardManager.hideSoftInputFromWindow(mLocalRtEditText.getWindowToken(), 0);
        } catch (Exception e) {
            Log.e(TAG, "UnloadInCallView: hide keyboard failed " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Listeners are detached only when the view exists. Every reference is then cleared, so a
        // later loadInCallView builds a fresh view.
        if (mView != null) {
            if (mPopupMenu.isDisplayed()) {
                mPopupMenu.dismiss();
            }
            mLocalRtEditText.removeTextChangedListener(this);
            mLocalRtEditText.setOnKeyListener(null);
            mMenuBtn.setOnClickListener(null);
            mView.findViewById(R.id.widget_videocall_footer_button_hang_up).setOnClickListener(null);
        }
        mView = null;
        mLocalRtEditText = null;
        mLvHistory = null;
        mChronoDisplay = null;
        mMenuBtn = null;
        mPopupMenu = null;
        mKeyboardManager = null;
    }
}
