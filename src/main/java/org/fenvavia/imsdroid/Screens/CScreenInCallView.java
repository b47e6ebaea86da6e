/*
 * Base in-call view implementing ScreenInCallInterface. It holds the shared model and controller
 * and gives empty or fixed answers for keys, menus, touch, timer, signal and chat events.
 * loadInCallView, UnloadInCallView and onDestroy throw IllegalStateException, so a subclass that
 * is used must override them. Its one working behaviour is the DTMF keypad: loadKeyboard wires
 * twelve buttons to one click listener, which sends the button's code through the model's current
 * AV session.
 */
package org.fenvavia.imsdroid.Screens;

import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import fr.drasatra.canvrs.R;

import org.fenvavia.imsdroid.Utils.DialerUtils;
import org.fenvavia.ngn.events.NgnSignalLevelEventTypes;
import org.fenvavia.ngn.utils.NgnStringUtils;

public class CScreenInCallView implements ScreenInCallInterface{
    private static final String TAG = CScreenInCallView.class.getCanonicalName();

    protected ScreenInCallModel mModel = null;
    protected ScreenInCallController mController = null;

    public CScreenInCallView (ScreenInCallController mController, ScreenInCallModel mModel){
        this.mModel = mModel;
        this.mController = mController;
    }

    public void loadInCallView(){
        // Calling this version throws at once, so a view that lacks the override fails on its
        // first use.
        throw new IllegalStateException("You must implement loadInCallView");
    }

    public void UnloadInCallView(){
        throw new IllegalStateException("You must implement loadInCallView");
    }

    /**
     * Returning false leaves the key to the caller's own handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event){
        return false;
    }

    public void onDestroy(){
        throw new IllegalStateException("You must implement onDestroy");
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    public boolean createOptionsMenu(Menu menu){
        return false;
    };

    public boolean hasMenu(){
        return false;
    };

    public void updateView(){
    }

    /**
     * Reports every touch as consumed.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    public void onOrientationChanged(int orient, int terminalOrient) {
    }

    public void onTimerEvent(){
    }

    public void notifyBell() {
    }

    public void seePreview(boolean bPreviewed) {
    }

    /**
     * The button tag is parsed as a DTMF code from 0 to 11; a tag that does not parse becomes -1
     * and, like any code outside that range, is logged and dropped. Clicks are ignored while the
     * model has no AV session.
     */
    private View.OnClickListener mOnKeyboardClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mModel.getAVSession() != null) {
                int nDTMFTag = NgnStringUtils.parseInt(v.getTag().toString(), -1);
                if ( nDTMFTag < 0 || nDTMFTag > 11) { // invalid DTMF code.
                    Log.e(TAG, "Invalid Dtmf"+v.getTag().toString());
                } else {
                    Log.d(TAG, "Send Dtmf:"+nDTMFTag);
                    mModel.getAVSession().sendDTMF(nDTMFTag);
                }
            }
        }
    };

    public void loadKeyboard (View keyboardView){
        // The fourth argument is the key's code: 0 to 9 for digits, 10 for star and 11 for sharp,
        // which fits the 0 to 11 range the click listener accepts.
        DialerUtils.setDialerTextButton(keyboardView.findViewById(R.id.keypad_btn_0), "0", "+", 0, mOnKeyboardClickListener);
        DialerUtils.setDialerTextButton(keyboardView.findViewById(R.id.keypad_btn_1), "1", "", 1, mOnKeyboardClickListener);
        DialerUtils.setDialerTextButton(keyboardView.findViewById(R.id.keypad_btn_2), "2", "ABC",2, mOnKeyboardClickListener);
        DialerUtils.setDialerTextButton(keyboardView.findViewById(R.id.keypad_btn_3), "3", "DEF",3, mOnKeyboardClickListener);
        DialerUtils.setDialerTextButton(keyboardView.findViewById(R.id.keypad_btn_4), "4", "GHI",4, mOnKeyboardClickListener);
        DialerUtils.setDialerTextButton(keyboardView.findViewById(R.id.keypad_btn_5), "5", "JKL",5, mOnKeyboardClickListener);
        DialerUtils.setDialerTextButton(keyboardView.findViewById(R.id.keypad_btn_6), "6", "MNO",6, mOnKeyboardClickListener);
        DialerUtils.setDialerTextButton(keyboardView.findViewById(R.id.keypad_btn_7), "7", "PQRS",7, mOnKeyboardClickListener);
        DialerUtils.setDialerTextButton(keyboardView.findViewById(R.id.keypad_btn_8), "8", "TUV",8, mOnKeyboardClickListener);
        DialerUtils.setDialerTextButton(keyboardView.findViewById(R.id.keypad_btn_9), "9", "WXYZ", 9,mOnKeyboardClickListener);
        DialerUtils.setDialerTextButton(keyboardView.findViewById(R.id.keypad_btn_star), "*", "", 10,mOnKeyboardClickListener);
        DialerUtils.setDialerTextButton(keyboardView.findViewById(R.id.keypad_btn_sharp), "#", "", 11,mOnKeyboardClickListener);
    }

    public void OnSignalLevel(long lSigLevel, NgnSignalLevelEventTypes eType) {
    }

    public void onChatEvent(int chatState){
    }
}
