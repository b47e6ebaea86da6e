// Stand-in for the relay's SIP platform and for the remote party of calls, on JAIN-SIP: a registrar on
// 127.0.0.1 that checks REGISTER digests against the relay's accounts (wrong password 403, unknown
// user 404);
// a party that answers every call (180, then 200 with SDP), takes DTMF (INFO), hold/resume
// (re-INVITE) and BYE, can end the call or call a registered user; as the T.140 (RFC 4103) peer it
// keeps the text it receives and answers each line with "Got: <line>". It records what it saw, and
// with a relay stand-in set, adds each call to the account's history there.
package stubs.sip;

import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.ExtensionHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import stubs.relay.Accounts;
import stubs.relay.RelayServer;

public final class SipServer implements SipListener {
    private static final String HOST = "127.0.0.1";

    private final SipStack mStack;
    private final SipProvider mProvider;
    private final AddressFactory mAddresses;
    private final HeaderFactory mHeaders;
    private final MessageFactory mMessages;
    private final ScheduledExecutorService mTimer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "sip-stand-in");
        t.setDaemon(true);
        return t;
    });
    private final int mPort;
    private final Function<String, String> mPasswords;
    private final Map<String, Address> mContacts = new ConcurrentHashMap<>();
    private final List<String> mEvents = new CopyOnWriteArrayList<>();
    private final StringBuilder mDtmf = new StringBuilder();
    private final StringBuilder mText = new StringBuilder();
    private volatile long mAnswerDelayMs = 300;
    private volatile RelayServer mRelay;
    private Call mCall;

    /** The call in progress: its dialog, and the T.140 stream with the app. */
    private final class Call {
        final DatagramSocket rtp;
        final long start = System.currentTimeMillis() / 1000;
        /** The app's SIP user, the other party's number, the history type once answered / if not. */
        String user;
        String number;
        String answeredType;
        String missedType;
        boolean answered;
        Dialog dialog;
        ServerTransaction invite;
        volatile InetSocketAddress remoteText;
        volatile int payloadType = 98;
        int seq;
        final StringBuilder line = new StringBuilder();

        Call() throws Exception {
            rtp = new DatagramSocket(0, InetAddress.getByName(HOST));
            Thread t = new Thread(this::receive, "sip-stand-in-t140");
            t.setDaemon(true);
            t.start();
        }

        void receive() {
            byte[] buffer = new byte[2048];
            while (!rtp.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    rtp.receive(packet);
                } catch (Exception e) {
                    return;
                }
                // Reads everything after the fixed header and CSRC list as plain T.140 text, so
                // RTP padding or a header extension (RFC 3550) is not stripped, and RFC 4103
                // redundant (RED) payloads would be read as text, block headers included.
                int offset = 12 + 4 * (buffer[0] & 0x0f);
                String text = new String(buffer, offset, Math.max(0, packet.getLength() - offset), StandardCharsets.UTF_8);
                for (char c : text.toCharArray()) {
                    received(c);
                }
            }
        }

        /** One T.140 character from the app: backspace erases, CR is dropped, LF ends the line. */
        void received(char c) {
            synchronized (SipServer.this) {
                mEvents.add("T140 " + (c == '\b' ? "<BS>" : c == '\r' ? "<CR>" : c == '\n' ? "<LF>" : c == 7 ? "<BELL>" : String.valueOf(c)));
                if (c == '\b') {
                    if (line.length() > 0) {
                        line.setLength(line.length() - 1);
                        mText.setLength(mText.length() - 1);
                    }
                } else if (c == '\n' || c == '\u2028') {
                    String done = line.toString();
                    line.setLength(0);
                    mText.append('\n');
                    mEvents.add("TEXT " + done);
                    send("Got: " + done + "\r\n");
                } else if (c != '\r' && c != 7 && c != '\uFEFF') {
                    line.append(c);
                    mText.append(c);
                }
            }
        }

        void send(String text) {
            InetSocketAddress to = remoteText;
            if (to == null) {
                return;
            }
            byte[] payload = text.getBytes(StandardCharsets.UTF_8);
            byte[] packet = new byte[12 + payload.length];
            int s = seq++;
            packet[0] = (byte) 0x80;
            packet[1] = (byte) ((s == 0 ? 0x80 : 0) | payloadType);
            packet[2] = (byte) (s >> 8);
            packet[3] = (byte) s;
            // The timestamp bytes always stay zero and the SSRC is this fixed value. Under RFC
            // 3550, a sender advances the timestamp with its clock and picks a random SSRC.
            packet[11] = 0x2a;
            System.arraycopy(payload, 0, packet, 12, payload.length);
            try {
                rtp.send(new DatagramPacket(packet, packet.length, to));
            } catch (Exception e) {
                mEvents.add("T140 send failed " + e);
            }
        }

        /** Reads the app's text address and payload type from its SDP; returns its media. */
        List<String> readSdp(String sdp) {
            List<String> media = new ArrayList<>();
            String address = null;
            String current = null;
            for (String l : sdp.split("\r?\n")) {
                if (l.startsWith("c=IN IP4 ")) {
                    address = l.substring(9).trim();
                } else if (l.startsWith("m=")) {
                    String[] f = l.substring(2).split(" ");
                    current = f[0];
                    if (!"0".equals(f[1])) {
                        media.add(current);
                        if ("text".equals(current)) {
                            remoteText = new InetSocketAddress(address, Integer.parseInt(f[1]));
                        }
                    }
                } else if (l.startsWith("a=rtpmap:") && "text".equals(current) && l.contains(" t140/")) {
                    payloadType = Integer.parseInt(l.substring(9, l.indexOf(' ')));
                }
            }
            return media;
        }

        String sdp(List<String> media, String direction) {
            StringBuilder s = new StringBuilder("v=0\r\no=stand-in 1 1 IN IP4 " + HOST + "\r\ns=-\r\nc=IN IP4 " + HOST + "\r\nt=0 0\r\n");
            int port = rtp.getLocalPort();
            for (String m : media) {
                if ("text".equals(m)) {
                    s.append("m=text ").append(port).append(" RTP/AVP ").append(payloadType)
                            .append("\r\na=rtpmap:").append(payloadType).append(" t140/1000\r\n");
                } else if ("audio".equals(m)) {
                    s.append("m=audio ").append(port + 2).append(" RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n");
                } else {
                    s.append("m=video ").append(port + 4).append(" RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n");
                }
                s.append("a=").append(direction).append("\r\n");
            }
            return s.toString();
        }

        void end() {
            RelayServer relay = mRelay;
            Accounts.Account account = Accounts.bySipNumber(user);
            if (relay != null && account != null && !rtp.isClosed()) {
                relay.state(account.login).addCall(answered ? answeredType : missedType, number, start);
            }
            rtp.close();
            if (mCall == this) {
                mCall = null;
            }
        }
    }

    private SipServer(int port, Function<String, String> passwords) throws Exception {
        mPasswords = passwords;
        Properties p = new Properties();
        p.setProperty("javax.sip.STACK_NAME", "stand-in-" + System.nanoTime());
        p.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
        // One thread takes the messages in the order they came (e.g. DTMF INFOs sent back to back).
        p.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", "1");
        mStack = new SipStackImpl(p);
        mAddresses = new AddressFactoryImpl();
        mHeaders = new HeaderFactoryImpl();
        mMessages = new MessageFactoryImpl();
        if (port == 0) {
            try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName(HOST))) {
                port = s.getLocalPort();
            }
        }
        mPort = port;
        ListeningPoint point = mStack.createListeningPoint(HOST, port, "udp");
        mProvider = mStack.createSipProvider(point);
        mProvider.addSipListener(this);
        mStack.start();
    }

    /**
     * Starts on 127.0.0.1:port over UDP (0 = any free port) for the accounts of the relay's data file
     * (stubs.relay.Accounts): SIP user = sipNumber, digest password = its SIP password.
     */
    public static SipServer start(int port) throws Exception {
        return new SipServer(port, user -> {
            Accounts.Account account = Accounts.bySipNumber(user);
            return account == null ? null : account.getSipPassword();
        });
    }

    /**
     * Starts with these accounts only: SIP user (number) to digest password.
     */
    public static SipServer start(int port, Map<String, String> sipPasswords) throws Exception {
        return new SipServer(port, sipPasswords::get);
    }

    public void stop() {
        synchronized (this) {
            if (mCall != null) {
                mCall.end();
            }
        }
        mStack.stop();
        mTimer.shutdownNow();
    }

    public int port() {
        return mPort;
    }

    /**
     * What it saw, in order: "REGISTER user expires=N code", "INVITE user media... [privacy]
     * [location=<X-Caller-Location>]",
     * "ANSWERED", "CANCEL", "BYE", "BYE sent", "DTMF d", "HOLD", "RESUME", "T140 c" (each character,
     * "<BS>" for a backspace), "TEXT line", "CALL user code" (answers to its own calls).
     */
    public List<String> events() {
        return Collections.unmodifiableList(mEvents);
    }

    public boolean saw(String event) {
        return mEvents.contains(event);
    }

    public synchronized String dtmf() {
        return mDtmf.toString();
    }

    /** The T.140 text received, backspaces applied, each ended line followed by "\n". */
    public synchronized String text() {
        return mText.toString();
    }

    public boolean isRegistered(String user) {
        return mContacts.containsKey(user);
    }

    /** Time between 180 Ringing and 200 OK of the calls it answers. */
    public void setAnswerDelay(long ms) {
        mAnswerDelayMs = ms;
    }

    /**
     * Each call then ends in the history of the app's account on this relay stand-in (outgoing,
     * incoming, or missed when not answered).
     */
    public void setRelay(RelayServer relay) {
        mRelay = relay;
    }

    /** Ends the call in progress with a BYE. */
    public synchronized void hangUp() throws Exception {
        Call call = mCall;
        if (call == null || call.dialog == null) {
            throw new IllegalStateException("no call");
        }
        call.dialog.sendRequest(mProvider.getNewClientTransaction(call.dialog.createRequest(Request.BYE)));
        mEvents.add("BYE sent");
        call.end();
    }

    /** Calls the registered user "to" from number "from" with the media ("audio", "video", "text"). */
    public synchronized void call(String from, String to, String... media) throws Exception {
        Address contact = mContacts.get(to);
        if (contact == null) {
            throw new IllegalStateException(to + " is not registered");
        }
        Call call = new Call();
        call.user = to;
        call.number = from;
        call.answeredType = "incomingCalls";
        call.missedType = "missedCalls";
        Request invite = mMessages.createRequest(contact.getURI(), Request.INVITE,
                mProvider.getNewCallId(), mHeaders.createCSeqHeader(1L, Request.INVITE),
                mHeaders.createFromHeader(mAddresses.createAddress("sip:" + from + "@" + HOST), Long.toHexString(System.nanoTime())),
                mHeaders.createToHeader(mAddresses.createAddress("sip:" + to + "@" + HOST), null),
                via(), mHeaders.createMaxForwardsHeader(70));
        invite.addHeader(contact());
        invite.setContent(call.sdp(List.of(media), "sendrecv"), mHeaders.createContentTypeHeader("application", "sdp"));
        ClientTransaction transaction = mProvider.getNewClientTransaction(invite);
        call.dialog = transaction.getDialog();
        mCall = call;
        transaction.sendRequest();
    }

    private List<ViaHeader> via() throws Exception {
        return Collections.singletonList(mHeaders.createViaHeader(HOST, mPort, "udp", null));
    }

    private ContactHeader contact() throws Exception {
        return mHeaders.createContactHeader(mAddresses.createAddress("sip:stand-in@" + HOST + ":" + mPort));
    }

    private static String user(javax.sip.address.URI uri) {
        return ((SipURI) uri).getUser();
    }

    private static String body(Message m) {
        return m.getRawContent() == null ? "" : new String(m.getRawContent(), StandardCharsets.UTF_8);
    }

    private Response response(int code, Request request) throws Exception {
        Response response = mMessages.createResponse(code, request);
        ToHeader to = (ToHeader) response.getHeader(ToHeader.NAME);
        if (to.getTag() == null && code > 100) {
            to.setTag("stand-in");
        }
        response.addHeader(contact());
        return response;
    }

    @Override
    public synchronized void processRequest(RequestEvent event) {
        Request request = event.getRequest();
        try {
            ServerTransaction st = event.getServerTransaction();
            if (st == null && !Request.ACK.equals(request.getMethod())) {
                st = mProvider.getNewServerTransaction(request);
            }
            switch (request.getMethod()) {
                case Request.REGISTER:
                    register(request, st);
                    break;
                case Request.INVITE:
                    invite(request, st);
                    break;
                case Request.ACK:
                    break;
                case Request.CANCEL:
                    mEvents.add("CANCEL");
                    st.sendResponse(response(Response.OK, request));
                    if (mCall != null && mCall.invite != null && mCall.dialog.getState() != javax.sip.DialogState.CONFIRMED) {
                        mCall.invite.sendResponse(response(Response.REQUEST_TERMINATED, mCall.invite.getRequest()));
                        mCall.end();
                    }
                    break;
                case Request.BYE:
                    mEvents.add("BYE");
                    st.sendResponse(response(Response.OK, request));
                    if (mCall != null) {
                        mCall.end();
                    }
                    break;
                case Request.INFO:
                    String signal = body(request).replaceAll("(?s).*Signal=\\s*(\\S).*", "$1");
                    mDtmf.append(signal);
                    mEvents.add("DTMF " + signal);
                    st.sendResponse(response(Response.OK, request));
                    break;
                default:
                    st.sendResponse(response(Response.OK, request));
            }
        } catch (Exception e) {
            mEvents.add("ERROR " + request.getMethod() + " " + e);
        }
    }

    /** RFC 2617 digest with MD5, qop "auth" or none. */
    private static boolean digest(AuthorizationHeader a, String method, String password) throws Exception {
        // Checks only that the response hash matches the header's own fields. The nonce is not
        // compared with the one sent in the 401 challenge, and the nonce count is not tracked, so
        // a reused or unknown nonce is accepted.
        String ha1 = md5(a.getUsername() + ":" + a.getRealm() + ":" + password);
        String ha2 = md5(method + ":" + a.getURI());
        String qop = a.getQop() == null ? "" : ":" + String.format("%08x", a.getNonceCount()) + ":" + a.getCNonce() + ":" + a.getQop();
        return md5(ha1 + ":" + a.getNonce() + qop + ":" + ha2).equals(a.getResponse());
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private void register(Request request, ServerTransaction st) throws Exception {
        String user = user(((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI());
        ContactHeader contact = (ContactHeader) request.getHeader(ContactHeader.NAME);
        ExpiresHeader expiresHeader = request.getExpires();
        // The expiry is taken as asked, with no minimum or maximum. A real registrar may shorten
        // it or answer 423 Interval Too Brief; this one grants any positive value.
        int expires = contact != null && contact.getExpires() >= 0 ? contact.getExpires()
                : expiresHeader != null ? expiresHeader.getExpires() : 3600;
        String password = mPasswords.apply(user);
        AuthorizationHeader authorization = (AuthorizationHeader) request.getHeader(AuthorizationHeader.NAME);
        Response response;
        if (password == null) {
            response = response(Response.NOT_FOUND, request);
        } else if (authorization == null) {
            response = response(Response.UNAUTHORIZED, request);
            WWWAuthenticateHeader challenge = mHeaders.createWWWAuthenticateHeader("Digest");
            challenge.setRealm(HOST);
            challenge.setNonce(Long.toHexString(System.nanoTime()));
            challenge.setAlgorithm("MD5");
            challenge.setQop("auth");
            response.addHeader(challenge);
        } else if (!user.equals(authorization.getUsername()) || !digest(authorization, request.getMethod(), password)) {
            response = response(Response.FORBIDDEN, request);
        } else {
            response = mMessages.createResponse(Response.OK, request);
            if (expires == 0) {
                mContacts.remove(user);
            } else {
                mContacts.put(user, contact.getAddress());
                response.addHeader(contact);
                response.addHeader(mHeaders.createExpiresHeader(expires));
            }
        }
        mEvents.add("REGISTER " + user + " expires=" + expires + " " + response.getStatusCode());
        st.sendResponse(response);
    }

    private void invite(Request request, ServerTransaction st) throws Exception {
        Call call = mCall;
        if (call != null && call.dialog == st.getDialog()) {
            // re-INVITE: the app holds (sendonly) or resumes the call.
            boolean hold = body(request).contains("a=sendonly");
            mEvents.add(hold ? "HOLD" : "RESUME");
            Response ok = response(Response.OK, request);
            ok.setContent(call.sdp(call.readSdp(body(request)), hold ? "recvonly" : "sendrecv"),
                    mHeaders.createContentTypeHeader("application", "sdp"));
            st.sendResponse(ok);
            return;
        }
        if (call != null) {
            st.sendResponse(response(Response.BUSY_HERE, request));
            return;
        }
        final Call c = new Call();
        final List<String> media = c.readSdp(body(request));
        c.dialog = st.getDialog();
        c.invite = st;
        c.user = user(((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI());
        c.number = user(request.getRequestURI());
        c.answeredType = "outgoingCalls";
        c.missedType = "outgoingCalls";
        mCall = c;
        mEvents.add("INVITE " + user(request.getRequestURI()) + " " + String.join(" ", media)
                + (request.getHeader("Privacy") != null ? " privacy" : "")
                + (request.getHeader("X-Caller-Location") != null
                        ? " location=" + ((ExtensionHeader) request.getHeader("X-Caller-Location")).getValue() : ""));
        st.sendResponse(response(Response.RINGING, request));
        mTimer.schedule(() -> {
            synchronized (SipServer.this) {
                if (mCall != c) {
                    return;
                }
                try {
                    Response ok = response(Response.OK, request);
                    ok.setContent(c.sdp(media, "sendrecv"), mHeaders.createContentTypeHeader("application", "sdp"));
                    c.invite.sendResponse(ok);
                    c.answered = true;
                    mEvents.add("ANSWERED");
                } catch (Exception e) {
                    mEvents.add("ERROR answer " + e);
                }
            }
        }, mAnswerDelayMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public synchronized void processResponse(ResponseEvent event) {
        Response response = event.getResponse();
        CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
        Call call = mCall;
        if (!Request.INVITE.equals(cseq.getMethod()) || call == null || response.getStatusCode() < 180) {
            return;
        }
        String to = user(((ToHeader) response.getHeader(ToHeader.NAME)).getAddress().getURI());
        mEvents.add("CALL " + to + " " + response.getStatusCode());
        try {
            if (response.getStatusCode() >= 300) {
                call.end();
            } else if (response.getStatusCode() >= 200) {
                call.dialog = event.getDialog();
                call.answered = true;
                call.dialog.sendAck(call.dialog.createAck(cseq.getSeqNumber()));
                call.readSdp(body(response));
            }
        } catch (Exception e) {
            mEvents.add("ERROR " + e);
        }
    }

    @Override
    public void processTimeout(TimeoutEvent event) {
        mEvents.add("TIMEOUT");
    }

    @Override
    public void processIOException(IOExceptionEvent event) {
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {
    }
}
