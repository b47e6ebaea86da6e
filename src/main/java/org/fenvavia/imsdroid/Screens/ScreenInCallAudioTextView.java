package org.fenvavia.imsdroid.Screens;

/**
 * In-call view of an audio + text call: the text call view with the call's sound on, and the
 * microphone and speaker in its menu.
 */
public class ScreenInCallAudioTextView extends ScreenInCallTextView {
    private static final String TAG = ScreenInCallAudioTextView.class.getCanonicalName();

    public ScreenInCallAudioTextView(final ScreenInCallController controller, final ScreenInCallModel model) {
        super(controller, model);
    }

    @Override
    protected boolean hasAudio() {
        return true;
    }

    @Override
    public void loadInCallView() {
        super.loadInCallView();
        mController.StartHP();
    }
}
