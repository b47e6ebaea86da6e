package org.fenvavia.imsdroid.Screens;

/**
 * Audio + text call view of the flavours that allow the audio bubble
 * (AppConfigurationSingleton.isAudioBubbleAllowed(), false here, so ScreenInCallController never
 * builds it). It adds nothing to the plain audio + text view.
 */
public class ScreenInCallAudioTextViewAudioBubble extends ScreenInCallAudioTextView {
    private static final String TAG = ScreenInCallAudioTextViewAudioBubble.class.getCanonicalName();

    public ScreenInCallAudioTextViewAudioBubble(final ScreenInCallController controller, final ScreenInCallModel model) {
        super(controller, model);
    }
}
