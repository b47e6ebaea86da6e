/*
 * Shows the stored new-message count in the tab's text. The count is read again on every resume,
 * so a value updated while the tab was hidden appears on return. The tab-bar header fragment is
 * tagged with the MESSAGING screen type.
 */
package org.fenvavia.imsdroid.Screens;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import fr.drasatra.canvrs.R;
import fr.drasatra.screen.BaseScreen;

/**
 * Video-mail tab with the tab bar: how many new video messages the polling found
 * (IVES_VIDEO_MESSAGES_NUMBER.).
 */
public class ScreenTabMessaging extends AppCompatBaseScreen {
    private static final String TAG = ScreenTabMessaging.class.getCanonicalName();

    public ScreenTabMessaging() {
        super(BaseScreen.SCREEN_TYPE.TAB_MESSAGING, TAG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_tab_messaging);
        Log.d(TAG, "onCreate");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A missing setting shows 0.
        String count = getEngine().getConfigurationService().getString("IVES_VIDEO_MESSAGES_NUMBER.", "0");
        ((TextView) findViewById(R.id.screen_tab_messaging_count)).setText(getString(R.string.messaging_new_count, count));
    }

    @Override
    public void onAttachFragment(@NonNull Fragment childFragment) {
        super.onAttachFragment(childFragment);
        // The tab bar marks the video-mail tab.
        if (childFragment.getId() == R.id.header) {
            Bundle args = new Bundle();
            args.putString("SCREEN_TYPE", "MESSAGING");
            childFragment.setArguments(args);
        }
    }
}
