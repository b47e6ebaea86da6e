package org.fenvavia.imsdroid.Screens;

/**
 * Audio + text call view of the flavours that allow the audio bubble
 * (AppConfigurationSingleton.isAudioBubbleAllowed(), false here, so ScreenInCallController:66
 * never builds it).
 */
public class ScreenInCallAudioTextViewAudioBubble extends ScreenInCallAudioTextView {
    private static final String TAG = ScreenInCallAudioTextViewAudioBubble.class.getCanonicalName();

    public ScreenInCallAudioTextViewAudioBubble(final ScreenInCallController controller, final ScreenInCallModel model) {
        super(controller, model);
        // TODO(skeleton): the audio bubble itself (its look and behaviour are not described by any
        // existing code); until then it behaves as the plain audio + text view.
    }
}
