/*
 * Builds the audio-call layout on the first load and reuses it, replacing whatever the model's
 * main layout held. Button presses go to the controller for speaker, microphone and hang up.
 * updateView then copies the model's audio session state back into the two toggles. The keypad
 * starts hidden, is flipped by its switcher and is hidden again on unload. onDestroy detaches the
 * listeners and nulls the views, so the next load rebuilds them.
 */
package org.fenvavia.imsdroid.Screens;

import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import fr.drasatra.canvrs.R;

/**
 * In-call view of an audio-only call: remote party, call duration, speaker and microphone
 * toggles, a keypad sending DTMF, and hang up. A checked speaker toggle means the sound is off, a
 * checked microphone toggle means the microphone is muted.
 */
public class ScreenInCallViewAudio extends CScreenInCallView {
    private static final String TAG = ScreenInCallViewAudio.class.getCanonicalName();

    /**
     * Null until the first loadInCallView and after onDestroy; updateView and onDestroy check it.
     */
    private View mView = null;
    private TextView mChronoDisplay = null;
    private ToggleButton mSpeakerBtn = null;
    private ToggleButton mMicBtn = null;
    private View mKeypad = null;

    public ScreenInCallViewAudio(final ScreenInCallController controller, final ScreenInCallModel model) {
        super(controller, model);
    }

    private void buildView() {
        mView = mModel.getInflater().inflate(R.layout.view_call_incall_audio, null);
        mChronoDisplay = (TextView) mView.findViewById(R.id.widget_videocall_footer_chrono_text);
        mSpeakerBtn = (ToggleButton) mView.findViewById(R.id.hands_muter);
        mMicBtn = (ToggleButton) mView.findViewById(R.id.mic_muter);
        mKeypad = mView.findViewById(R.id.call_incall_video_keypad_slider);
        ((TextView) mView.findViewById(R.id.view_call_trying_textView_remote)).setText(mModel.getRemoteURI());

        mSpeakerBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mController.toggleHp();
            }
        });
        mMicBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mController.toggleMic();
            }
        });
        mView.findViewById(R.id.keypad_switcher).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each tap flips the keypad between VISIBLE and GONE; GONE also frees its space in
                // the layout.
                mKeypad.setVisibility(mKeypad.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        mView.findViewById(R.id.widget_videocall_footer_button_hang_up).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mController.hangUpCall();
            }
        });
        mKeypad.setVisibility(View.GONE);
        super.loadKeyboard(mView);
    }

    @Override
    public void loadInCallView() {
        Log.d(TAG, "loadInCallView");
        if (mView == null) {
            buildView();
        }
        mModel.getMainLayout().removeAllViews();
        mModel.getMainLayout().addView(mView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // StartHP runs before updateView, so the toggles show the speaker state after it.
        mController.StartHP();
        updateView();
        onTimerEvent();
    }

    @Override
    public void UnloadInCallView() {
        // Resets the keypad so the next load shows it closed; the field is null before the first
        // build.
        if (mKeypad != null) {
            mKeypad.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateView() {
        // Without a view or an audio session there is nothing to reflect.
        if (mView == null || mModel.getAVSession() == null) {
            return;
        }
        // Inverted: an active speaker leaves the toggle unchecked, and an inactive one checks it.
        mSpeakerBtn.setChecked(!mModel.getAVSession().isAudioHPActivated());
        mMicBtn.setChecked(mModel.getAVSession().isMicrophoneMute());
    }

    @Override
    public void onTimerEvent() {
        if (mChronoDisplay != null) {
            mChronoDisplay.setText(mModel.getCallTimer());
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (mView != null) {
            mSpeakerBtn.setOnClickListener(null);
            mMicBtn.setOnClickListener(null);
            mView.findViewById(R.id.keypad_switcher).setOnClickListener(null);
            mView.findViewById(R.id.widget_videocall_footer_button_hang_up).setOnClickListener(null);
        }
        mView = null;
        mChronoDisplay = null;
        mSpeakerBtn = null;
        mMicBtn = null;
        mKeypad = null;
    }
}
