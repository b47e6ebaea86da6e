/*
 * Builds an in-call popup menu with four optional rows. All rows are hidden at construction, and
 * addViewToContent makes a row visible and routes its clicks here. Each click calls the matching
 * action on ScreenInCallController and then closes the popup. Local flags track the mic and
 * speaker toggles so their icons can be swapped. The isDisplayed flag is set by the showAsDropDown
 * override and cleared by the dismiss override.
 */
package org.fenvavia.imsdroid.Utils;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import fr.drasatra.canvrs.R;

import org.fenvavia.imsdroid.Screens.ScreenInCallController;
import org.fenvavia.imsdroid.Screens.ScreenInCallModel;
import org.fenvavia.tinyWRAP.tmedia_t140_data_type_t;

public class PopupWindowIvesUtils extends PopupWindow implements View.OnClickListener {
    private static final String TAG = PopupWindowIvesUtils.class.getCanonicalName();

    ScreenInCallController mController;
    private View contentView;
    private ScreenInCallModel mModel;
    private Context mContext;
    /**
     * Tracks only the popup's own toggles and starts false. It is not read back from the
     * controller.
     */
    private boolean isFirstItemTicked;
    private boolean isSecondItemTicked;

    /**
     * Only the showAsDropDown override sets this to true; other show methods of PopupWindow leave
     * it false.
     */
    private boolean isDisplayed = false;

    /**
     * Hides all four rows so that only the rows later passed to addViewToContent appear, and
     * clears both tick flags.
     */
    public PopupWindowIvesUtils(ScreenInCallModel p_model, ScreenInCallController p_controller, View p_contentView) {
        super(p_contentView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        mModel = p_model;
        mContext = p_model.getMainContext();
        mController = p_controller;
        contentView = p_contentView;
        contentView.findViewById(R.id.popup_window_first_row).setVisibility(View.GONE);
        contentView.findViewById(R.id.popup_window_second_row).setVisibility(View.GONE);
        contentView.findViewById(R.id.popup_window_third_row).setVisibility(View.GONE);
        contentView.findViewById(R.id.popup_window_fourth_row).setVisibility(View.GONE);
        setItemTicked(1, false);
        setItemTicked(2, false);
    }

    /**
     * The view's id must match one of the four row ids for a click to trigger an action; any other
     * id only dismisses the popup.
     */
    public void addViewToContent(View p_view) {
        p_view.setVisibility(View.VISIBLE);
        p_view.setOnClickListener(this);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        this.isDisplayed = false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.popup_window_first_row:
                toggleMic();
                break;
            case R.id.popup_window_second_row:
                toggleHP();
                break;
            case R.id.popup_window_third_row:
                sendTextDraft();
                break;
            case R.id.popup_window_fourth_row:
                sendBell();
                break;
            default:
                break;
        }
        // Runs after every click, including unknown ids, so the popup always closes.
        dismiss();
    }

    /**
     * Item 1 is the mic row and item 2 is the speaker row; any other id changes nothing.
     */
    private void setItemTicked(int itemId, boolean ticked) {
        switch (itemId) {
            case 1: // FIRST_ITEM_ID
                isFirstItemTicked = ticked;
                break;
            case 2: // SECOND_ITEM_ID
                isSecondItemTicked = ticked;
                break;
            default:
                break;
        }
    }

    /**
     * Toggles the mic through the controller, then flips the local flag. Because the flag starts
     * false, the first click shows the inactive icon.
     */
    private void toggleMic() {
        Log.d(TAG, String.format("toggleMic"));
        mController.toggleMic();
        isFirstItemTicked = !isFirstItemTicked;
        int m_id;
        if (isFirstItemTicked) {
            m_id = DrawableUtils.getDrawable(mModel.getMainContext(), "btn_menu_tcalls_mic_inactive");
        }
        else {
            m_id = DrawableUtils.getDrawable(mModel.getMainContext(), "btn_menu_tcalls_mic_active");
        }
        ((ImageView) contentView.findViewById(R.id.first_item_icon)).setImageResource(m_id);
    }

    /**
     * Follows the same order as toggleMic for the speaker row: the controller call comes first,
     * then the flag flips, then the icon shows inactive when the flag is ticked.
     */
    private void toggleHP() {
        Log.d(TAG, String.format("toggleHP"));
        mController.toggleHp();
        isSecondItemTicked = !isSecondItemTicked;
        int m_id;
        if (isSecondItemTicked) {
            m_id = DrawableUtils.getDrawable(mModel.getMainContext(), "btn_menu_tcalls_hp_inactive");
        }
        else {
            m_id = DrawableUtils.getDrawable(mModel.getMainContext(), "btn_menu_tcalls_hp_active");
        }
        ((ImageView) contentView.findViewById(R.id.second_item_icon)).setImageResource(m_id);
    }

    private void sendTextDraft() {
        Log.d(TAG, String.format("sendTextDraft"));
        mController.sendTextDraft(false);
    }

    private void sendBell() {
        Log.d(TAG, String.format("sendBell"));
        // Sends a single T.140 bell through the controller.
        mController.sendT140Data(tmedia_t140_data_type_t.tmedia_t140_data_type_bell);
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        super.showAsDropDown(anchor, xoff, yoff);
        this.isDisplayed = true;
    }

    public boolean isDisplayed() {
        return this.isDisplayed;
    }
}
