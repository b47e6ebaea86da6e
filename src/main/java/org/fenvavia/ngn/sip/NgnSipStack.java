/*
 * Builds and owns the JAIN-SIP objects the engine sends and receives through. The constructor
 * finds the local address that routes to the proxy and picks a free port for the transport. It
 * then starts a NIST stack with that proxy as outbound proxy and one listening point, and attaches
 * the given listener. After construction the factories and provider are handed out as they are,
 * while getContact and createRequest build addresses and requests outside dialogs that point back
 * at this listening point.
 */
package org.fenvavia.ngn.sip;

import android.util.Log;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.sip.ListeningPoint;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;

import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;

/**
 * The JAIN-SIP stack of the engine: one listening point on the address that reaches the proxy
 * (P-CSCF), every request sent through that proxy.
 */
public class NgnSipStack {
    private static final String TAG = NgnSipStack.class.getCanonicalName();

    public enum STACK_STATE {
        NONE,
        STARTING,
        STARTED,
        STOPPING,
        STOPPED
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final SipStack mStack;
    private final SipProvider mProvider;
    private final AddressFactory mAddressFactory;
    private final HeaderFactory mHeaderFactory;
    private final MessageFactory mMessageFactory;
    private final String mTransport;
    private final String mLocalIp;
    private final int mLocalPort;

    /**
     * @param transport "udp", "tcp" or "tls"
     */
    public NgnSipStack(SipListener listener, String proxyHost, int proxyPort, String transport)
            throws Exception {
        mTransport = transport;
        final InetAddress local;
        // Connecting a UDP socket sends nothing; it only makes the system choose the local
        // interface that routes to the proxy, whose address is then read back.
        try (DatagramSocket probe = new DatagramSocket()) {
            probe.connect(new InetSocketAddress(proxyHost, proxyPort));
            local = probe.getLocalAddress();
        }
        mLocalIp = local.getHostAddress();
        // The port must be known before the stack is created, because both the stack name and the
        // listening point use it.
        mLocalPort = freePort(local, transport);

        final Properties properties = new Properties();
        properties.setProperty("javax.sip.STACK_NAME", "ngn-" + mLocalPort);
        // Every request leaves through the proxy, whatever its Request-URI.
        properties.setProperty("javax.sip.OUTBOUND_PROXY", proxyHost + ":" + proxyPort + "/" + transport);
        properties.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
        // Messages are taken in the order they came, by one thread.
        properties.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", "1");
        // The reference implementation is made directly, not looked up by SipFactory through the
        // thread's class loader.
        mStack = new SipStackImpl(properties);
        mAddressFactory = new AddressFactoryImpl();
        mHeaderFactory = new HeaderFactoryImpl();
        mMessageFactory = new MessageFactoryImpl();
        final ListeningPoint point = mStack.createListeningPoint(mLocalIp, mLocalPort, transport);
        mProvider = mStack.createSipProvider(point);
        // The listener is added before start, so it is in place when the stack begins receiving.
        mProvider.addSipListener(listener);
        mStack.start();
        Log.d(TAG, "SIP stack on " + mLocalIp + ":" + mLocalPort + "/" + transport + " proxy " + proxyHost + ":" + proxyPort);
    }

    /**
     * Binds port 0 on the local address with the transport's kind of socket, reads the port given
     * and closes the socket, which frees the port for the listening point; tcp and tls both use a
     * TCP server socket.
     */
    private static int freePort(InetAddress local, String transport) throws Exception {
        if ("udp".equals(transport)) {
            try (DatagramSocket socket = new DatagramSocket(0, local)) {
                return socket.getLocalPort();
            }
        }
        try (ServerSocket socket = new ServerSocket(0, 1, local)) {
            return socket.getLocalPort();
        }
    }

    /**
     * A random tag or Call-ID part, e.g. "5f1c09ab33e2d7c4".
     */
    public static String newTag() {
        // 64 random bits printed in hex without leading zeros, so 1 to 16 characters; a negative
        // value prints in its unsigned form, 16 characters.
        return Long.toHexString(RANDOM.nextLong());
    }

    public void stop() {
        mStack.stop();
    }

    public SipProvider getProvider() {
        return mProvider;
    }

    public AddressFactory getAddressFactory() {
        return mAddressFactory;
    }

    public HeaderFactory getHeaderFactory() {
        return mHeaderFactory;
    }

    public MessageFactory getMessageFactory() {
        return mMessageFactory;
    }

    public String getLocalIp() {
        return mLocalIp;
    }

    public boolean isSecure() {
        return "tls".equals(mTransport);
    }

    /**
     * sip:user@local-ip:port;transport=..., where requests to this user reach the stack.
     */
    public Address getContact(String user) throws Exception {
        // For example, the user "alice" gives <sip:alice@local-ip:port;transport=udp> on a UDP
        // stack.
        return mAddressFactory.createAddress("<sip:" + user + "@" + mLocalIp + ":" + mLocalPort + ";transport=" + mTransport + ">");
    }

    /**
     * A request outside any dialog, from "from" (tagged) to "to", sent from this stack's contact.
     */
    public Request createRequest(String method, String requestUri, Address from, Address to, String callId, long cseq,
                                 String contactUser) throws Exception {
        // A single Via naming this listening point, with no branch parameter given.
        final List<ViaHeader> via = Collections.singletonList(mHeaderFactory.createViaHeader(mLocalIp, mLocalPort, mTransport, null));
        // From gets a fresh random tag and To none, as for a request that opens a dialog;
        // Max-Forwards is 70.
        final Request request = mMessageFactory.createRequest(mAddressFactory.createURI(requestUri), method,
                mHeaderFactory.createCallIdHeader(callId), mHeaderFactory.createCSeqHeader(cseq, method),
                mHeaderFactory.createFromHeader(from, newTag()), mHeaderFactory.createToHeader(to, null), via,
                mHeaderFactory.createMaxForwardsHeader(70));
        request.addHeader(mHeaderFactory.createContactHeader(getContact(contactUser)));
        return request;
    }
}
