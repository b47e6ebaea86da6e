package org.fenvavia.ngn.sip;

import android.view.View;

import java.util.function.Predicate;

import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.tinyWRAP.tmedia_t140_data_type_t;

/**
 * An audio/video/T.140 call.
 * TODO(skeleton): sessions registry, media over RTP (T.140 per RFC 4103), hold/resume, DTMF...
 */
public class NgnAVSession extends NgnInviteSession {

    public static NgnAVSession getSession(long id) {
        return null; // TODO(skeleton)
    }

    public static NgnAVSession getSession(Predicate<NgnAVSession> predicate) {
        return null; // TODO(skeleton)
    }

    public static long getCurrentAvId() {
        return -1; // TODO(skeleton)
    }

    public String getCallLabel() {
        return null; // TODO(skeleton)
    }

    public boolean isSecure() {
        return false; // TODO(skeleton)
    }

    public boolean isAudioHPActivated() {
        return false; // TODO(skeleton)
    }

    public boolean toggleSpeakerphone() {
        return false; // TODO(skeleton)
    }

    public boolean isMicrophoneMute() {
        return false; // TODO(skeleton)
    }

    public boolean isSendingVideo() {
        return false; // TODO(skeleton)
    }

    public boolean isFullScreen() {
        return false; // TODO(skeleton)
    }

    public boolean toggleFullScreen() {
        return false; // TODO(skeleton)
    }

    public boolean takeRemotePicture(String name) {
        return false; // TODO(skeleton)
    }

    public boolean sendDTMF(int digit) {
        return false; // TODO(skeleton)
    }

    public static NgnAVSession createOutgoingSession(NgnMediaType mediaType) {
        return null; // TODO(skeleton)
    }

    public boolean makeCall(String remoteUri) {
        return false; // TODO(skeleton)
    }

    public boolean acceptCall() {
        return false; // TODO(skeleton)
    }

    public boolean holdCall() {
        return false; // TODO(skeleton)
    }

    public boolean resumeCall() {
        return false; // TODO(skeleton)
    }

    public void setAudioHPActivated(boolean activated) {
        // TODO(skeleton)
    }

    public void setMicrophoneMute(boolean mute) {
        // TODO(skeleton)
    }

    public boolean toggleCamera() {
        return false; // TODO(skeleton)
    }

    public void setSendingVideo(boolean sending) {
        // TODO(skeleton)
    }

    public void cancelBlankPacket() {
        // TODO(skeleton)
    }

    public View startVideoProducerPreview() {
        return null; // TODO(skeleton)
    }

    public View startVideoConsumerPreview() {
        return null; // TODO(skeleton)
    }

    public boolean sendT140Data(tmedia_t140_data_type_t type) {
        return false; // TODO(skeleton)
    }

    public boolean sendT140Data(String text) {
        return false; // TODO(skeleton)
    }
}
