package org.fenvavia.imsdroid.Screens;

/**
 * Audio + text call view of the flavours that allow the audio bubble
 * (AppConfigurationSingleton.isAudioBubbleAllowed(), false here, so ScreenInCallController:66
 * never builds it); no existing code describes the bubble, so it is the plain audio + text view.
 */
public class ScreenInCallAudioTextViewAudioBubble extends ScreenInCallAudioTextView {
    private static final String TAG = ScreenInCallAudioTextViewAudioBubble.class.getCanonicalName();

    public ScreenInCallAudioTextViewAudioBubble(final ScreenInCallController controller, final ScreenInCallModel model) {
        super(controller, model);
    }
}
