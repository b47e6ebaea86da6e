package org.fenvavia.ngn.sip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.sip.RequestEvent;
import javax.sip.header.Header;
import javax.sip.message.Request;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.services.impl.NgnConfigurationService;
import org.fenvavia.ngn.services.impl.NgnSipService;
import org.fenvavia.ngn.utils.NgnStringUtils;
import org.fenvavia.ngn.utils.NgnUriUtils;
import org.fenvavia.tinyWRAP.tmedia_t140_data_type_t;
import org.fenvavia.tinyWRAP.twrap_media_direction_t;

/**
 * An audio/video/text call and the registry of calls. Its media: real-time text (T.140) goes as
 * RTP text packets (RFC 4103) over UDP to the address and port of the remote SDP's "text" medium;
 * audio and video ports are offered but no device feeds them here, so audio routing (microphone
 * mute, call sound, speakerphone) goes through AudioManager and the video views are plain
 * placeholders. DTMF goes as SIP INFO (application/dtmf-relay).
 */
public class NgnAVSession extends NgnInviteSession {
    private static final String TAG = NgnAVSession.class.getCanonicalName();
    private static final int T140_PAYLOAD_TYPE = 98;

    private static final Map<Long, NgnAVSession> sSessions = new ConcurrentHashMap<>();

    /**
     * Receives the remote party's real-time text on the main thread, piece by piece: text
     * (tmedia_t140_data_type_utf8 with the characters) or one control code.
     */
    public interface OnT140DataListener {
        void onT140Data(tmedia_t140_data_type_t type, String text);
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * m-lines of the local SDP in order: "audio", "video", "text" or, for a medium offered by the
     * remote party that is refused, its offered m-line.
     */
    private final List<String> mMediaLines = new ArrayList<>();
    private final Map<String, DatagramSocket> mSockets = new ConcurrentHashMap<>();
    private final Map<String, twrap_media_direction_t> mDirections = new ConcurrentHashMap<>();
    private volatile InetSocketAddress mRemoteText;
    private int mTextPayloadType = T140_PAYLOAD_TYPE;
    private int mTextSeq = new Random().nextInt(0x10000);
    private final int mTextSsrc = new Random().nextInt();
    private final long mTextStart = System.currentTimeMillis();
    private boolean mTextMarker = true;
    private volatile OnT140DataListener mT140Listener;
    private String mCallLabel = NgnStringUtils.nullValue();

    private volatile boolean mMicrophoneMute;
    private volatile boolean mAudioHPActivated = true;
    private volatile boolean mSendingVideo;
    private volatile boolean mFullScreen;
    private volatile boolean mFrontCamera = true;
    private View mLocalVideo;
    private View mRemoteVideo;

    private NgnAVSession(NgnSipService sipService, NgnMediaType mediaType) {
        super(sipService, mediaType);
        sSessions.put(getId(), this);
    }

    //
    // Registry
    //

    public static NgnAVSession getSession(long id) {
        return sSessions.get(id);
    }

    public static NgnAVSession getSession(Predicate<NgnAVSession> predicate) {
        for (NgnAVSession session : sSessions.values()) {
            if (predicate.test(session)) {
                return session;
            }
        }
        return null;
    }

    /**
     * Id of the call in progress (ringing, connected...), -1 when none.
     */
    public static long getCurrentAvId() {
        final NgnAVSession session = getSession(s -> s.isActive());
        return session == null ? -1 : session.getId();
    }

    public static NgnAVSession getSessionByCallId(String callId) {
        return getSession(s -> callId.equals(s.getCallId()));
    }

    /**
     * Ends every call, held or not (the SIP stack stops).
     */
    public static void terminateAll() {
        for (NgnAVSession session : sSessions.values()) {
            session.terminate();
        }
        sSessions.clear();
    }

    @Override
    protected void onReleased() {
        sSessions.remove(getId());
    }

    /**
     * A new outgoing call with this media; null when not registered.
     */
    public static NgnAVSession createOutgoingSession(NgnMediaType mediaType) {
        final NgnSipService sipService = (NgnSipService) NgnEngine.getInstance().getSipService();
        if (!sipService.isRegistered()) {
            Log.e(TAG, "createOutgoingSession: not registered");
            return null;
        }
        final NgnAVSession session = new NgnAVSession(sipService, mediaType);
        final boolean video = mediaType == NgnMediaType.VideoT140 || mediaType == NgnMediaType.AudioVideoT140;
        if (mediaType != NgnMediaType.T140 && mediaType != NgnMediaType.VideoT140) {
            session.mMediaLines.add("audio");
        }
        if (video) {
            session.mMediaLines.add("video");
        }
        if (mediaType != NgnMediaType.Audio) {
            session.mMediaLines.add("text");
        }
        session.mSendingVideo = video;
        return session;
    }

    /**
     * An INVITE from the network: the call's media are those offered, and it rings.
     */
    public static void receiveCall(NgnSipService sipService, RequestEvent event) throws Exception {
        final NgnAVSession session = new NgnAVSession(sipService, NgnMediaType.None);
        // RFC 7090: a call back from an emergency centre (PSAP).
        final Header priority = event.getRequest().getHeader("Priority");
        if (priority != null && priority.toString().contains("psap-callback")) {
            session.mCallLabel = "emergency";
        }
        session.receiveInvite(event);
    }

    /**
     * Starts the call to a SIP URI, hiding the caller's number if asked.
     */
    public boolean makeCall(String remoteUri, boolean hideNumber) {
        mCallerLocation = callerLocation(NgnUriUtils.getValidPhoneNumber(remoteUri));
        return sendInvite(remoteUri, hideNumber);
    }

    /**
     * For a number of the emergency list (IVES_EMERGENCY_NUM., matched as the in-call screen
     * matches it), the stored position as "latitude;longitude;accuracy" (accuracy in metres);
     * null for another number or with no position stored.
     */
    private static String callerLocation(String number) {
        final NgnConfigurationService config = (NgnConfigurationService) NgnEngine.getInstance().getConfigurationService();
        final String emergencyNumbers = config.getString("IVES_EMERGENCY_NUM.", "");
        final double latitude = config.getDouble("IVES_LOCATION_LATITUDE.", Double.NaN);
        final double longitude = config.getDouble("IVES_LOCATION_LONGITUDE.", Double.NaN);
        if (emergencyNumbers.isEmpty() || !Arrays.asList(emergencyNumbers.split(",")).contains(number)
                || Double.isNaN(latitude) || Double.isNaN(longitude)) {
            return null;
        }
        return latitude + ";" + longitude + ";" + config.getDouble("IVES_LOCATION_ACCURACY.", 0);
    }

    //
    // SDP
    //

    private synchronized DatagramSocket socket(String media) throws Exception {
        DatagramSocket socket = mSockets.get(media);
        if (socket == null) {
            socket = new DatagramSocket(0, InetAddress.getByName(mSipService.getStack().getLocalIp()));
            mSockets.put(media, socket);
            if ("text".equals(media)) {
                final DatagramSocket textSocket = socket;
                final Thread receiver = new Thread(() -> receiveText(textSocket), "t140-" + getId());
                receiver.setDaemon(true);
                receiver.start();
            }
        }
        return socket;
    }

    @Override
    protected String createLocalSdp(String direction) {
        final String ip = mSipService.getStack().getLocalIp();
        final StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(getId()).append(' ')
                .append(System.currentTimeMillis() / 1000).append(" IN IP4 ").append(ip)
                .append("\r\ns=-\r\nc=IN IP4 ").append(ip).append("\r\nt=0 0\r\n");
        for (String line : mMediaLines) {
            final int port;
            try {
                port = line.startsWith("m=") ? 0 : socket(line).getLocalPort();
            } catch (Exception e) {
                Log.e(TAG, "no port for " + line + ": " + e);
                continue;
            }
            if ("audio".equals(line)) {
                sdp.append("m=audio ").append(port).append(" RTP/AVP 0 8\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:8 PCMA/8000\r\n");
            } else if ("video".equals(line)) {
                sdp.append("m=video ").append(port).append(" RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n");
            } else if ("text".equals(line)) {
                sdp.append("m=text ").append(port).append(" RTP/AVP ").append(mTextPayloadType)
                        .append("\r\na=rtpmap:").append(mTextPayloadType).append(" t140/1000\r\n");
            } else {
                final String[] fields = line.split(" ", 3);
                sdp.append(fields[0]).append(" 0 ").append(fields[2]).append("\r\n");
                continue;
            }
            sdp.append("a=").append(direction).append("\r\n");
            mDirections.put(line, direction(direction));
        }
        return sdp.toString();
    }

    private static twrap_media_direction_t direction(String direction) {
        switch (direction) {
            case "sendonly":
                return twrap_media_direction_t.twrap_media_send;
            case "recvonly":
                return twrap_media_direction_t.twrap_media_receive;
            case "inactive":
                return twrap_media_direction_t.twrap_media_none;
            default:
                return twrap_media_direction_t.twrap_media_send_receive;
        }
    }

    /**
     * Reads the remote text address and payload type; an offer of a new call also gives the call's
     * media. A remote party that only sends (or sends nothing) holds the call.
     */
    @Override
    protected String onRemoteSdp(String sdp) {
        if (sdp == null) {
            return "sendrecv";
        }
        final boolean offer = mMediaLines.isEmpty();
        String media = null;
        String address = null;
        String textAddress = null;
        int textPort = 0;
        String remoteDirection = "sendrecv";
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("c=IN ")) {
                final String host = line.substring(line.lastIndexOf(' ') + 1).trim();
                if (media == null) {
                    address = host;
                } else if ("text".equals(media)) {
                    textAddress = host;
                }
            } else if (line.startsWith("m=")) {
                final String[] fields = line.substring(2).split(" ");
                media = fields[0];
                final boolean known = "audio".equals(media) || "video".equals(media) || "text".equals(media);
                if (offer) {
                    mMediaLines.add(known && !"0".equals(fields[1]) ? media : line.trim());
                }
                if ("text".equals(media)) {
                    textPort = Integer.parseInt(fields[1]);
                }
            } else if (line.startsWith("a=rtpmap:") && "text".equals(media) && line.toLowerCase().contains(" t140/")) {
                mTextPayloadType = Integer.parseInt(line.substring(9, line.indexOf(' ')));
            } else if (line.equals("a=sendonly") || line.equals("a=inactive") || line.equals("a=recvonly")) {
                remoteDirection = line.substring(2);
            }
        }
        if (offer) {
            final boolean audio = mMediaLines.contains("audio");
            final boolean text = mMediaLines.contains("text");
            mMediaType = mMediaLines.contains("video") ? (audio ? NgnMediaType.AudioVideoT140 : NgnMediaType.VideoT140)
                    : text ? (audio ? NgnMediaType.AudioT140 : NgnMediaType.T140) : NgnMediaType.Audio;
            mSendingVideo = mMediaLines.contains("video");
        }
        textAddress = textAddress != null ? textAddress : address;
        mRemoteText = textPort > 0 && textAddress != null ? new InetSocketAddress(textAddress, textPort) : null;
        setRemoteHeld(remoteDirection.equals("sendonly") || remoteDirection.equals("inactive"));
        switch (remoteDirection) {
            case "sendonly":
                return "recvonly";
            case "recvonly":
                return "sendonly";
            case "inactive":
                return "inactive";
            default:
                return isLocalHeld() ? "sendonly" : "sendrecv";
        }
    }

    /**
     * Negotiated direction of a medium ("audio", "video", "text"), null when the call has none.
     */
    public twrap_media_direction_t getMediaDirection(String media) {
        return mDirections.get(media);
    }

    //
    // Call state
    //

    @Override
    protected void onConnected() {
        final AudioManager audioManager = NgnApplication.getAudioManager();
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
    }

    @Override
    protected void onTerminated() {
        for (DatagramSocket socket : mSockets.values()) {
            socket.close();
        }
        mT140Listener = null;
        final AudioManager audioManager = NgnApplication.getAudioManager();
        if (audioManager != null && getSession(s -> s != this && s.isActive()) == null) {
            audioManager.setMicrophoneMute(false);
            audioManager.setSpeakerphoneOn(false);
            audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_UNMUTE, 0);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    /**
     * "emergency" for a call back from an emergency centre, "(null)" otherwise.
     */
    public String getCallLabel() {
        return mCallLabel;
    }

    /**
     * Signalling over TLS.
     */
    public boolean isSecure() {
        return mSipService.getStack() != null && mSipService.getStack().isSecure();
    }

    //
    // Audio
    //

    /**
     * HP: the call's sound is heard (not muted).
     */
    public boolean isAudioHPActivated() {
        return mAudioHPActivated;
    }

    public void setAudioHPActivated(boolean activated) {
        mAudioHPActivated = activated;
        NgnApplication.getAudioManager().adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                activated ? AudioManager.ADJUST_UNMUTE : AudioManager.ADJUST_MUTE, 0);
    }

    /**
     * Earpiece to loudspeaker and back; true when the loudspeaker is now on.
     */
    public boolean toggleSpeakerphone() {
        final AudioManager audioManager = NgnApplication.getAudioManager();
        audioManager.setSpeakerphoneOn(!audioManager.isSpeakerphoneOn());
        return audioManager.isSpeakerphoneOn();
    }

    public boolean isMicrophoneMute() {
        return mMicrophoneMute;
    }

    public void setMicrophoneMute(boolean mute) {
        mMicrophoneMute = mute;
        NgnApplication.getAudioManager().setMicrophoneMute(mute);
    }

    /**
     * Key 0-9, 10 for '*', 11 for '#', sent as SIP INFO.
     */
    public boolean sendDTMF(int digit) {
        if (digit < 0 || digit > 11) {
            return false;
        }
        final char signal = digit == 10 ? '*' : digit == 11 ? '#' : (char) ('0' + digit);
        return sendInDialog(Request.INFO, false, new String[]{"application/dtmf-relay", "Signal=" + signal + "\r\nDuration=160\r\n"});
    }

    //
    // Video: the state of the call's video; the views are placeholders (no camera, no decoder)
    //

    public boolean isSendingVideo() {
        return mSendingVideo;
    }

    public void setSendingVideo(boolean sending) {
        mSendingVideo = sending;
    }

    public boolean isFullScreen() {
        return mFullScreen;
    }

    public boolean toggleFullScreen() {
        mFullScreen = !mFullScreen;
        return mFullScreen;
    }

    /**
     * Front to back camera and back; true when the front one is now used.
     */
    public boolean toggleCamera() {
        mFrontCamera = !mFrontCamera;
        return mFrontCamera;
    }

    public View startVideoProducerPreview() {
        if (mLocalVideo == null) {
            mLocalVideo = new View(NgnApplication.getContext());
            mLocalVideo.setBackgroundColor(Color.DKGRAY);
        }
        return mLocalVideo;
    }

    public View startVideoConsumerPreview() {
        if (mRemoteVideo == null) {
            mRemoteVideo = new View(NgnApplication.getContext());
            mRemoteVideo.setBackgroundColor(Color.rgb(0, 0, 96));
        }
        return mRemoteVideo;
    }

    /**
     * Saves what the remote video shows as "<name>_<time>.png" in the app's pictures folder.
     */
    public boolean takeRemotePicture(String name) {
        final View remote = startVideoConsumerPreview();
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, remote.getWidth()), Math.max(1, remote.getHeight()), Bitmap.Config.ARGB_8888);
        remote.draw(new Canvas(bitmap));
        final Context context = NgnApplication.getContext();
        final File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        final File file = new File(dir != null ? dir : context.getFilesDir(),
                (name == null ? "picture" : name.replaceAll("[^\\w.-]", "_")) + "_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            Log.e(TAG, "takeRemotePicture: " + e);
            return false;
        }
        mSipService.setCurrentPictureFilename(file.getPath());
        return true;
    }

    //
    // Real-time text (T.140, RFC 4103)
    //

    public void setOnT140DataListener(OnT140DataListener listener) {
        mT140Listener = listener;
    }

    public boolean sendT140Data(tmedia_t140_data_type_t type) {
        switch (type) {
            case tmedia_t140_data_type_backspace:
                return sendT140Data("\b");
            case tmedia_t140_data_type_cr_lf:
                return sendT140Data("\r\n");
            case tmedia_t140_data_type_bell:
                return sendT140Data("\u0007");
            default:
                return false;
        }
    }

    /**
     * Sends the text in one RTP packet; the first packet of the call carries the marker bit.
     */
    public boolean sendT140Data(String text) {
        final InetSocketAddress remote = mRemoteText;
        final DatagramSocket socket = mSockets.get("text");
        if (remote == null || socket == null || text.isEmpty() || getState() != InviteState.INCALL) {
            return false;
        }
        final byte[] payload = text.getBytes(StandardCharsets.UTF_8);
        final byte[] packet = new byte[12 + payload.length];
        final int seq = mTextSeq++ & 0xffff;
        final long timestamp = System.currentTimeMillis() - mTextStart;
        packet[0] = (byte) 0x80;
        packet[1] = (byte) ((mTextMarker ? 0x80 : 0) | mTextPayloadType);
        mTextMarker = false;
        for (int i = 0; i < 4; i++) {
            packet[4 + i] = (byte) (timestamp >> (24 - 8 * i));
            packet[8 + i] = (byte) (mTextSsrc >> (24 - 8 * i));
        }
        packet[2] = (byte) (seq >> 8);
        packet[3] = (byte) seq;
        System.arraycopy(payload, 0, packet, 12, payload.length);
        mSipService.execute(() -> {
            try {
                socket.send(new DatagramPacket(packet, packet.length, remote));
            } catch (Exception e) {
                Log.e(TAG, "T.140 send failed: " + e);
            }
        });
        return true;
    }

    /**
     * Receiver thread of the text socket, until the socket is closed.
     */
    private void receiveText(DatagramSocket socket) {
        final byte[] buffer = new byte[2048];
        int lastSeq = -1;
        while (!socket.isClosed()) {
            final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (Exception e) {
                return;
            }
            int offset = 12 + 4 * (buffer[0] & 0x0f);
            if ((buffer[0] & 0x10) != 0 && packet.getLength() >= offset + 4) {
                offset += 4 + 4 * (((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff));
            }
            final int seq = ((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff);
            if (packet.getLength() <= offset || (buffer[1] & 0x7f) != mTextPayloadType || seq == lastSeq) {
                continue;
            }
            lastSeq = seq;
            deliverText(new String(buffer, offset, packet.getLength() - offset, StandardCharsets.UTF_8));
        }
    }

    /**
     * Splits received T.140 text into runs of characters and control codes (backspace, new line
     * as CR LF, LF or U+2028, bell; the BOM is dropped) and hands them to the listener.
     */
    private void deliverText(String text) {
        final StringBuilder run = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            tmedia_t140_data_type_t control = null;
            if (c == '\b') {
                control = tmedia_t140_data_type_t.tmedia_t140_data_type_backspace;
            } else if (c == '\u0007') {
                control = tmedia_t140_data_type_t.tmedia_t140_data_type_bell;
            } else if (c == '\r' || c == '\u2028' || (c == '\n' && (i == 0 || text.charAt(i - 1) != '\r'))) {
                control = tmedia_t140_data_type_t.tmedia_t140_data_type_cr_lf;
            } else if (c != '\n' && c != '\uFEFF') {
                run.append(c);
            }
            if (control != null || i == text.length() - 1) {
                if (run.length() > 0) {
                    post(tmedia_t140_data_type_t.tmedia_t140_data_type_utf8, run.toString());
                    run.setLength(0);
                }
                if (control != null) {
                    post(control, null);
                }
            }
        }
    }

    private void post(final tmedia_t140_data_type_t type, final String text) {
        mMainHandler.post(() -> {
            final OnT140DataListener listener = mT140Listener;
            if (listener != null) {
                listener.onT140Data(type, text);
            }
        });
    }
}
