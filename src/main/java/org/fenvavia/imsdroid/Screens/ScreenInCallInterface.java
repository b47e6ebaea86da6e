package org.fenvavia.imsdroid.Screens;

import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import org.fenvavia.ngn.events.NgnSignalLevelEventTypes;

/**
 * What the call screen asks of an in-call view, and of the controller that forwards to the views.
 */
public interface ScreenInCallInterface {
    void loadInCallView();

    void UnloadInCallView();

    boolean onKeyDown(int keyCode, KeyEvent event);

    void onDestroy();

    boolean onOptionsItemSelected(MenuItem item);

    boolean createOptionsMenu(Menu menu);

    boolean hasMenu();

    void updateView();

    boolean onTouchEvent(MotionEvent event);

    void onOrientationChanged(int orient, int terminalOrient);

    void onTimerEvent();

    void notifyBell();

    void seePreview(boolean bSee);

    void OnSignalLevel(long level, NgnSignalLevelEventTypes levelType);

    void onChatEvent(int type);
}
