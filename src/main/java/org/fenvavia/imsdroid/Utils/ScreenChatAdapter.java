/*
 * Adapts a list of chat event strings to list rows. The first character of each string picks the
 * bubble side, and the rest is the message text. An event whose first character matches the first
 * character of the chat_you string is drawn as remote on the left. Every other event is drawn as
 * local on the right. Font size, text colours and bubble backgrounds are read from the
 * configuration once, in the constructor, so later changes only apply to a new adapter.
 */
package org.fenvavia.imsdroid.Utils;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fr.drasatra.canvrs.R;

import java.util.ArrayList;

import org.fenvavia.imsdroid.Screens.CScreenInCallView;
import org.fenvavia.imsdroid.Screens.ScreenInCallModel;
import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.utils.NgnStringUtils;

public class ScreenChatAdapter extends BaseAdapter {
	private static final String TAG = ScreenChatAdapter.class.getCanonicalName();

	private CScreenInCallView currentView;
	private ScreenInCallModel mModel;

	/**
	 * Holds the caller's list by reference. Additions made by the caller show up after the adapter
	 * is notified of a data change.
	 */
	private ArrayList<String> mEvents;
	private INgnConfigurationService mConfigurationService;
	private float mFontSize;
	private long mFontColor;
	private long mFontBackground;
	private long mSecondFontColor;
	private long mSecondFontBackground;

	public ScreenChatAdapter(ScreenInCallModel p_Model, ArrayList<String> p_events){

		mEvents = p_events;
		mModel = p_Model;

		mConfigurationService = NgnEngine.getInstance().getConfigurationService();
		
		// The defaults apply only when the key was never stored. The second-colour keys style
		// remote bubbles and the first ones style local bubbles.
		mFontSize = mConfigurationService.getFloat("IVES_TCHAT_FONT_SIZE.", 14.0F);
		mFontColor = mConfigurationService.getLong("IVES_TCHAT_FONT_COLOR.", -16777216L);
		mFontBackground = mConfigurationService.getLong("IVES_TCHAT_FONT_BACK_COLOR.", 4294967295L);
		Log.d(TAG,"mFontBackground: "+mFontBackground);

		mSecondFontColor = mConfigurationService.getLong("IVES_SECOND_TCHAT_FONT_COLOR.", -16777216L);
		mSecondFontBackground = mConfigurationService.getLong("IVES_SECOND_TCHAT_FONT_BACK_COLOR.", 4294967295L);

	}
	@Override
	public int getCount() {
		return mEvents.size();
	}

	@Override
	public Object getItem(int position) {
		return mEvents.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null){
			// Rows are inflated only when no recycled view is offered. A recycled row keeps its
			// old state, which is why both branches below set the visibility of both sides.
			convertView = mModel.getInflater().inflate(R.layout.screen_chat_item_nine_patch, null);
		}
		
		final String event = mEvents.get(position);
		
		final String strYou = mModel.getString(R.string.chat_you);
		final String strMe = mModel.getString(R.string.chat_me);

		// Assumes a non-empty event and a non-empty chat_you string, since charAt(0) throws on "".
		// For example, if chat_you starts with 'Y', the event "Yhello" is drawn as remote with
		// text "hello".
		final boolean bRemote = (event.charAt(0) == strYou.charAt(0));
		final String content = event.substring(1);
		final View vLeft = convertView.findViewById(R.id.screen_chat_item_nine_patch_linearLayout_left);
		final View vRight = convertView.findViewById(R.id.screen_chat_item_nine_patch_linearLayout_right);
		final TextView tcv;
		if (bRemote) {

			tcv = (TextView)convertView.findViewById(R.id.screen_chat_item_textView_remote);
			// The drawable name ends with the background colour in hex. With the default
			// 4294967295L this gives "nine_patch_chat_bubble_remote_ffffffff", so each stored
			// background colour needs a drawable of the matching name.
			tcv.setBackgroundResource(DrawableUtils.getDrawable(mModel.getMainContext(),"nine_patch_chat_bubble_remote_"+Long.toHexString(mSecondFontBackground)));
			// The int cast keeps the low 32 bits. -16777216L stays -16777216, while 4294967295L
			// would become -1.
			tcv.setTextColor((int)mSecondFontColor);
			vLeft.setVisibility(View.VISIBLE);
			vRight.setVisibility(View.GONE);
		}
		else {
			tcv = (TextView)convertView.findViewById(R.id.screen_chat_item_textView_local);
            tcv.setBackgroundResource(DrawableUtils.getDrawable(mModel.getMainContext(),"nine_patch_chat_bubble_local_"+Long.toHexString(mFontBackground)));
			tcv.setTextColor((int)mFontColor);
			vRight.setVisibility(View.VISIBLE);
			vLeft.setVisibility(View.GONE);
		}

		
		tcv.setText(content == null ? NgnStringUtils.emptyValue() : content);
		// TextView.setTextSize(float) interprets the value in scaled pixels (sp).
		tcv.setTextSize(mFontSize);

		final TextView tcvDate = (TextView)convertView.findViewById(R.id.screen_chat_item_textView_date);
		// Always emptied, so a recycled row never shows text left in this field from an earlier
		// row.
		tcvDate.setText("");
			
		return convertView;
	}
	
	
}
