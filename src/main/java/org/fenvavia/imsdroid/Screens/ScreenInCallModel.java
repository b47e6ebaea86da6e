package org.fenvavia.imsdroid.Screens;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import fr.drasatra.engine.Engine;

import java.util.ArrayList;

import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.utils.NgnUriUtils;

/**
 * Data of one call shared by the call screen and the in-call views: the session, where the views
 * are shown, the call duration text and the real-time text (T.140) state.
 * Real-time text: the local RTT is the text already sent on the current local line, the remote
 * RTT the text received on the current remote line; the history holds finished lines, each one a
 * marker character (first character of R.string.chat_you for remote lines, of R.string.chat_me
 * for local ones) followed by the text.
 */
public class ScreenInCallModel {
    private static final String TAG = ScreenInCallModel.class.getCanonicalName();

    private final Activity mMainActivity;
    private final ViewGroup mMainLayout;
    private final int mSelectContent;
    private final NgnMediaType mMediaType;
    private final String mRemoteURI;
    private NgnAVSession mAVSession;

    private String mLocalRTT = "";
    private String mRemoteRTT = "";
    private final ArrayList<String> mHistoryRTT = new ArrayList<>();
    private String mCallTimer = "00:00";

    /**
     * @param p_selectContent request code under which content chosen to share returns to p_activity
     */
    public ScreenInCallModel(Activity p_activity, NgnAVSession p_avSession, ViewGroup p_mainLayout, int p_selectContent) {
        mMainActivity = p_activity;
        mAVSession = p_avSession;
        mMainLayout = p_mainLayout;
        mSelectContent = p_selectContent;
        mMediaType = p_avSession.getMediaType();
        mRemoteURI = NgnUriUtils.getValidPhoneNumber(p_avSession.getRemotePartyUri());
    }

    public LayoutInflater getInflater() {
        return LayoutInflater.from(mMainActivity);
    }

    public Context getMainContext() {
        return mMainActivity;
    }

    public Activity getMainActivity() {
        return mMainActivity;
    }

    public INgnConfigurationService getConfigurationService() {
        return Engine.getInstance().getConfigurationService();
    }

    /**
     * Null once the call has ended.
     */
    public NgnAVSession getAVSession() {
        return mAVSession;
    }

    void setAVSession(NgnAVSession p_avSession) {
        mAVSession = p_avSession;
    }

    public NgnMediaType getMediaType() {
        return mMediaType;
    }

    public boolean getIsVideoCall() {
        return mMediaType == NgnMediaType.AudioVideoT140 || mMediaType == NgnMediaType.VideoT140;
    }

    /**
     * Number of the remote party, e.g. "9999" for sip:9999@realm.
     */
    public String getRemoteURI() {
        return mRemoteURI;
    }

    public ViewGroup getMainLayout() {
        return mMainLayout;
    }

    public int getSelectContent() {
        return mSelectContent;
    }

    public String getCallTimer() {
        return mCallTimer;
    }

    void setCallTimer(String p_callTimer) {
        mCallTimer = p_callTimer;
    }

    public String getLocalRTT() {
        return mLocalRTT;
    }

    void setLocalRTT(String p_localRTT) {
        mLocalRTT = p_localRTT;
    }

    public String getRemoteRTT() {
        return mRemoteRTT;
    }

    void setRemoteRTT(String p_remoteRTT) {
        mRemoteRTT = p_remoteRTT;
    }

    public ArrayList<String> getHistoryRTT() {
        return mHistoryRTT;
    }

    public Object getSystemService(String name) {
        return mMainActivity.getSystemService(name);
    }

    public String getString(int resId) {
        return mMainActivity.getString(resId);
    }
}
