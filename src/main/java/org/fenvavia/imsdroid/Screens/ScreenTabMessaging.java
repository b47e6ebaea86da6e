package org.fenvavia.imsdroid.Screens;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import fr.drasatra.canvrs.R;
import fr.drasatra.screen.BaseScreen;

/**
 * Video-mail tab with the tab bar.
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
        // TODO(skeleton): list of the user's video messages (RequestType GET_MESSAGING_CONTENT,
        // service API not in the project) with play and delete; the unread count is
        // IVES_VIDEO_MESSAGES_NUMBER. (ObservablesHelper:93-99, badge in ScreenWidgetFragment).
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
