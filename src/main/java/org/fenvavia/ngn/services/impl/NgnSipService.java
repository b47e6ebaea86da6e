/*
 * Keeps one SIP account registered and hands the stack's other traffic to calls. The SipListener
 * callbacks and most entry points queue work on a single executor thread, which alone writes the
 * stack, Call-ID, CSeq and challenge fields. start and stopStack wait for their task through
 * call(), while register and unRegister set their flag or state at once and return. doRegister
 * reads the account, rebuilds the stack when the proxy changed and sends a REGISTER.
 * onRegisterResponse retries a first 401 or 407 with credentials and schedules the refresh.
 * Results are posted to the main looper.
 */
package org.fenvavia.ngn.services.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipListener;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ProxyAuthenticateHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.Message;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventTypes;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.sip.NgnSipSession;
import org.fenvavia.ngn.sip.NgnSipStack;
import org.fenvavia.utils.NgnObserver;

/**
 * SIP registration of the account that provisioning configured (IDENTITY_*, NETWORK_* keys), with
 * digest authentication, kept up to date until unregistered, and the calls' SIP traffic. All SIP
 * work runs on one engine thread; registration changes are broadcast on
 * "org.fenvavia.ngn.events.ACTION_REGISTRATION_CHANGED" and the stack's state goes to the observers.
 */
public class NgnSipService extends NgnBaseService implements INgnSipService, SipListener {
    private static final String TAG = NgnSipService.class.getCanonicalName();
    private static final String ACTION_REGISTRATION_CHANGED = "org.fenvavia.ngn.events.ACTION_REGISTRATION_CHANGED";
    /**
     * Expiry asked for, in seconds, and also the fallback when a 2xx carries no positive Expires;
     * 3600 gives a refresh after 3240 s.
     */
    private static final int REGISTRATION_EXPIRES = 3600;

    /**
     * Set by the thread factory when the executor creates its single thread; call() compares
     * against it to run a task inline instead of waiting on itself.
     */
    private Thread mEngineThread;
    /**
     * One thread runs every queued task and scheduled refresh in order, so fields touched only
     * there need no lock; fields also read from caller threads are volatile.
     */
    private final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        mEngineThread = new Thread(runnable, "ngn-sip");
        mEngineThread.setDaemon(true);
        return mEngineThread;
    });
    /**
     * Broadcasts and observer callbacks are posted here, so receivers and observers run on the
     * main thread, not the engine thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<NgnObserver> mObservers = new CopyOnWriteArrayList<>();

    private volatile NgnSipStack mStack;
    private String mStackAddress;
    /**
     * Moves from NONE to CONNECTING on a new REGISTER and to CONNECTED on its 2xx. unRegister sets
     * TERMINATING until the answer arrives. Any failure returns the state to NONE.
     */
    private volatile NgnSipSession.ConnectionState mRegistrationState = NgnSipSession.ConnectionState.NONE;
    /**
     * Set by register and cleared only by stopStack; the network service reads it to decide
     * whether to register again after a loss.
     */
    private volatile boolean mHaveOnRegister;
    private String mImpi;
    private String mPassword;
    private String mRealm;
    private Address mIdentity;
    /**
     * Kept for every refresh and authenticated retry of one registration. A new registration draws
     * a new Call-ID, and answers carrying another one are ignored.
     */
    private String mRegisterCallId;
    /**
     * Incremented for each REGISTER sent, retries included, and never reset, so each request under
     * one Call-ID has a higher CSeq than the last.
     */
    private long mRegisterCSeq;
    /**
     * Counts challenges to the last REGISTER. sendRegister resets it, so only the first 401 or 407
     * gets an authenticated retry.
     */
    private int mAuthAttempts;
    /**
     * The last 401 or 407 answer, kept to authorize later REGISTERs in advance; it is cleared when
     * a new registration starts.
     */
    private Response mChallenge;
    /**
     * Reset with each new challenge and incremented for each authorization, so the first answer to
     * a nonce sends nc 00000001.
     */
    private int mNonceCount;
    /**
     * The pending refresh, scheduled and cancelled only on the engine thread.
     */
    private ScheduledFuture<?> mRefresh;
    private String mCurrentPictureFilename = "";

    @Override
    public boolean start() {
        Log.d(TAG, "starting...");
        // Waits for the stack. Returns false when startStack fails or the wait times out. A
        // configuration without a proxy returns true with no stack.
        return call(this::startStack);
    }

    @Override
    public boolean stop() {
        Log.d(TAG, "stopping...");
        return stopStack();
    }

    /**
     * Runs the task on the engine thread and waits for it (up to 5 s), after the work already queued.
     */
    private boolean call(java.util.concurrent.Callable<Boolean> task) {
        try {
            // A task already on the engine thread runs inline; submitting it would queue it behind
            // itself and block until the timeout.
            if (Thread.currentThread() == mEngineThread) {
                return task.call();
            }
            // The timeout only ends the wait: a task still queued runs later, although the caller
            // has already received false.
            return mExecutor.submit(task).get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.e(TAG, "engine task failed: " + e);
            return false;
        }
    }

    public void execute(Runnable task) {
        // Fire-and-forget: the wrapper logs any exception, which the executor would otherwise keep
        // inside a future that nothing reads.
        mExecutor.execute(() -> {
            try {
                task.run();
            } catch (Exception e) {
                Log.e(TAG, "engine task failed: " + e);
            }
        });
    }

    /**
     * Sends the event to the app's receivers, from the main thread.
     */
    public void broadcast(final Intent intent) {
        final Context context = NgnApplication.getContext();
        intent.setPackage(context.getPackageName());
        mMainHandler.post(() -> context.sendBroadcast(intent));
    }

    private void broadcastRegistration(NgnRegistrationEventTypes type, int code, String phrase) {
        Log.d(TAG, "registration " + type + " (" + code + " " + phrase + ")");
        final Intent intent = new Intent(ACTION_REGISTRATION_CHANGED);
        // SIP status codes have three digits, so the cast to short keeps them intact.
        intent.putExtra(NgnEventArgs.EXTRA_EMBEDDED, new NgnRegistrationEventArgs(0, type, (short) code, phrase));
        broadcast(intent);
    }

    private void notifyObservers(final NgnSipStack.STACK_STATE state) {
        // The state is captured now, so observers receive STARTING, STARTED and the other states
        // in the order they were posted.
        mMainHandler.post(() -> {
            for (NgnObserver observer : mObservers) {
                observer.onChanged(state);
            }
        });
    }

    public void registerObserver(NgnObserver observer) {
        mObservers.add(observer);
    }

    public void unregisterObserver(NgnObserver observer) {
        mObservers.remove(observer);
    }

    public void deleteAllObservers() {
        mObservers.clear();
    }

    //
    // Stack
    //

    public NgnSipStack getStack() {
        return mStack;
    }

    /**
     * The user's public identity with display name, e.g. "Alice" &lt;sip:3301@example.org&gt;.
     */
    public Address getIdentity() {
        return mIdentity;
    }

    public String getContactUser() {
        return mImpi;
    }

    /**
     * (Re)creates the stack when the configured proxy or transport differs from the running one;
     * false when it fails to start. Without a configured proxy (not signed in yet) there is nothing
     * to start. Engine thread.
     */
    private boolean startStack() {
        final INgnConfigurationService config = NgnEngine.getInstance().getConfigurationService();
        final String host = config.getString("NETWORK_PCSCF_HOST.", "");
        final int port = config.getInt("NETWORK_PCSCF_PORT.", 5060);
        final String transport = config.getString("NETWORK_TRANSPORT.", "AUTO");
        // Not signed in: the call succeeds without a stack, and doRegister then finds mStack null
        // and reports that there is no proxy.
        if (host.isEmpty()) {
            return true;
        }
        // Key of the running stack, for example host:5060/AUTO. A change of host, port or
        // transport builds a new stack.
        final String address = host + ":" + port + "/" + transport;
        if (mStack != null && address.equals(mStackAddress)) {
            return true;
        }
        if (mStack != null) {
            // The old stack is stopped before the new one is created.
            mStack.stop();
            mStack = null;
        }
        notifyObservers(NgnSipStack.STACK_STATE.STARTING);
        try {
            // TCP and TLS map to their lowercase names; AUTO, UDP or any other value becomes udp.
            // If construction throws, mStack stays null.
            mStack = new NgnSipStack(this, host, port,
                    "TCP".equals(transport) ? "tcp" : "TLS".equals(transport) ? "tls" : "udp");
            mStackAddress = address;
            notifyObservers(NgnSipStack.STACK_STATE.STARTED);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "SIP stack not started: " + e);
            notifyObservers(NgnSipStack.STACK_STATE.STOPPED);
            return false;
        }
    }

    /**
     * Ends the calls and the stack, after the work already queued (e.g. an unregistration).
     */
    @Override
    public boolean stopStack() {
        return call(() -> {
            // Cancelled on the engine thread, so no refresh can run or start after this.
            cancelRefresh();
            NgnAVSession.terminateAll();
            // The state is dropped locally without sending an unregistration; one queued by
            // unRegister before this call has already been sent.
            mRegistrationState = NgnSipSession.ConnectionState.NONE;
            mHaveOnRegister = false;
            if (mStack != null) {
                notifyObservers(NgnSipStack.STACK_STATE.STOPPING);
                mStack.stop();
                mStack = null;
                notifyObservers(NgnSipStack.STACK_STATE.STOPPED);
            }
            return true;
        });
    }

    @Override
    public boolean isValid() {
        // Needs both a stack and a CONNECTED registration.
        return mStack != null && isRegistered();
    }

    //
    // Registration
    //

    @Override
    public boolean isRegistered() {
        return mRegistrationState == NgnSipSession.ConnectionState.CONNECTED;
    }

    @Override
    public boolean getHaveOnRegister() {
        return mHaveOnRegister;
    }

    @Override
    public NgnSipSession.ConnectionState getRegistrationState() {
        return mRegistrationState;
    }

    /**
     * Registers unless registered or registering.
     */
    @Override
    public boolean register(Context context) {
        return register(context, false);
    }

    /**
     * @param force register again even when registered (e.g. a new account)
     */
    @Override
    public boolean register(Context context, boolean force) {
        // Without force, CONNECTED or CONNECTING counts as done, while NONE and TERMINATING
        // proceed. A true result means the work was queued, not that registration succeeded.
        if (!force && (isRegistered() || mRegistrationState == NgnSipSession.ConnectionState.CONNECTING)) {
            return true;
        }
        // Set on the caller's thread before queuing, so a network return in between already sees
        // that a registration was asked for.
        mHaveOnRegister = true;
        execute(() -> doRegister(force));
        return true;
    }

    /**
     * The account's REGISTER from the configuration; a failure to start is a network error. A
     * forced one is a new registration, the previous identity unregistered first when it changed.
     */
    private void doRegister(boolean force) {
        final INgnConfigurationService config = NgnEngine.getInstance().getConfigurationService();
        // A forced register while registered checks the configured IMPI and realm. If either
        // differs, the old identity is unregistered with Expires 0 under the old Call-ID, and the
        // Call-ID check later drops that answer.
        if (force && mRegistrationState == NgnSipSession.ConnectionState.CONNECTED) {
            try {
                if (!(mImpi.equals(config.getString("IDENTITY_IMPI.", "")) && mRealm.equals(config.getString("NETWORK_REALM.", "")))) {
                    sendRegister(0);
                }
            } catch (Exception e) {
                Log.e(TAG, "unREGISTER failed: " + e);
            }
            // NONE makes the branch below start a new registration with a fresh Call-ID and no
            // challenge, whether or not the identity changed.
            mRegistrationState = NgnSipSession.ConnectionState.NONE;
        }
        mImpi = config.getString("IDENTITY_IMPI.", "");
        mPassword = config.getString("IDENTITY_PASSWORD.", "");
        mRealm = config.getString("NETWORK_REALM.", "");
        final String impu = config.getString("IDENTITY_IMPU.", "");
        final String displayName = config.getString("IDENTITY_DISPLAY_NAME.", "");
        // A pending refresh is dropped so it cannot send a second REGISTER after this one; the 2xx
        // to this one schedules the next.
        cancelRefresh();
        try {
            // startStack runs on every REGISTER, refreshes included, so a proxy changed in the
            // configuration rebuilds the stack here.
            if (mImpi.isEmpty() || mRealm.isEmpty() || !startStack() || mStack == null) {
                throw new IllegalStateException("no SIP account or proxy");
            }
            mIdentity = mStack.getAddressFactory().createAddress(impu.isEmpty() ? "sip:" + mImpi + "@" + mRealm : impu);
            if (!displayName.isEmpty()) {
                mIdentity.setDisplayName(displayName);
            }
            // Only a registration not yet CONNECTED resets the challenge and Call-ID and
            // broadcasts that registration is in progress; a refresh keeps both.
            if (mRegistrationState != NgnSipSession.ConnectionState.CONNECTED) {
                // A new registration; a refresh keeps its Call-ID and answers the last challenge.
                mChallenge = null;
                // A random tag at the local IP gives a Call-ID unique to this registration.
                mRegisterCallId = NgnSipStack.newTag() + "@" + mStack.getLocalIp();
                mRegistrationState = NgnSipSession.ConnectionState.CONNECTING;
                broadcastRegistration(NgnRegistrationEventTypes.REGISTRATION_INPROGRESS, 0, "");
            }
            sendRegister(REGISTRATION_EXPIRES);
        } catch (Exception e) {
            Log.e(TAG, "REGISTER failed: " + e);
            mRegistrationState = NgnSipSession.ConnectionState.NONE;
            // A local failure is reported as 503 with the exception's message, or the text null
            // when there is none.
            broadcastRegistration(NgnRegistrationEventTypes.REGISTRATION_NOK, Response.SERVICE_UNAVAILABLE, String.valueOf(e.getMessage()));
        }
    }

    private void sendRegister(int expires) throws Exception {
        // The Request-URI is sip: plus the realm; the identity fills both From and To.
        final Request request = mStack.createRequest(Request.REGISTER, "sip:" + mRealm, mIdentity, mIdentity,
                mRegisterCallId, ++mRegisterCSeq, mImpi);
        request.addHeader(mStack.getHeaderFactory().createExpiresHeader(expires));
        // With a stored challenge the REGISTER carries credentials in advance, which saves a round
        // trip for a 401.
        if (mChallenge != null) {
            authorize(request);
        }
        // Reset for each send, so a challenge to this REGISTER gets exactly one retry.
        mAuthAttempts = 0;
        mStack.getProvider().getNewClientTransaction(request).sendRequest();
    }

    /**
     * Sends the unregistration when registered; isRegistered() is false from now on.
     */
    @Override
    public boolean unRegister() {
        if (!isRegistered()) {
            return false;
        }
        // Set synchronously so isRegistered turns false at once and a plain register call is not
        // treated as already done.
        mRegistrationState = NgnSipSession.ConnectionState.TERMINATING;
        execute(() -> {
            cancelRefresh();
            broadcastRegistration(NgnRegistrationEventTypes.UNREGISTRATION_INPROGRESS, 0, "");
            try {
                // Sent with Expires 0 under the current Call-ID; its 2xx ends in UNREGISTRATION_OK
                // in onRegisterResponse.
                sendRegister(0);
            } catch (Exception e) {
                Log.e(TAG, "unREGISTER failed: " + e);
                mRegistrationState = NgnSipSession.ConnectionState.NONE;
                broadcastRegistration(NgnRegistrationEventTypes.UNREGISTRATION_NOK, Response.SERVICE_UNAVAILABLE, String.valueOf(e.getMessage()));
            }
        });
        return true;
    }

    private void cancelRefresh() {
        if (mRefresh != null) {
            // cancel(false) leaves a task that is already running alone, which is the case when
            // the refresh's own doRegister calls this.
            mRefresh.cancel(false);
            mRefresh = null;
        }
    }

    /**
     * Adds the digest answer to the last challenge (RFC 2617: MD5, qop "auth" when offered), which
     * also answers it in advance on the next REGISTERs (refresh, unregistration).
     */
    private void authorize(Request request) throws Exception {
        // A 407 is answered with Proxy-Authorization built from Proxy-Authenticate, and a 401 with
        // Authorization built from WWW-Authenticate.
        final boolean proxy = mChallenge.getStatusCode() == Response.PROXY_AUTHENTICATION_REQUIRED;
        final WWWAuthenticateHeader asked = (WWWAuthenticateHeader) mChallenge.getHeader(
                proxy ? ProxyAuthenticateHeader.NAME : WWWAuthenticateHeader.NAME);
        final HeaderFactory headers = mStack.getHeaderFactory();
        final AuthorizationHeader answer = proxy ? headers.createProxyAuthorizationHeader("Digest")
                : headers.createAuthorizationHeader("Digest");
        // qop auth is used only when the challenge lists it; otherwise nc and cnonce are left out
        // of both the hash and the header.
        final String qop = asked.getQop() != null && asked.getQop().contains("auth") ? "auth" : null;
        final String cnonce = NgnSipStack.newTag();
        final int nonceCount = ++mNonceCount;
        // HA1 uses the challenge's realm, not the configured one.
        final String ha1 = md5(mImpi + ":" + asked.getRealm() + ":" + mPassword);
        final String ha2 = md5(request.getMethod() + ":" + request.getRequestURI());
        answer.setUsername(mImpi);
        answer.setRealm(asked.getRealm());
        answer.setNonce(asked.getNonce());
        answer.setURI(request.getRequestURI());
        answer.setAlgorithm("MD5");
        // With qop the response is MD5(HA1:nonce:nc:cnonce:auth:HA2), with nc as 8 hex digits (the
        // third answer sends 00000003). Without qop it is MD5(HA1:nonce:HA2).
        answer.setResponse(md5(ha1 + ":" + asked.getNonce()
                + (qop != null ? String.format(":%08x:%s:auth", nonceCount, cnonce) : "") + ":" + ha2));
        // Opaque is echoed back unchanged when the challenge carried one.
        if (asked.getOpaque() != null) {
            answer.setOpaque(asked.getOpaque());
        }
        if (qop != null) {
            answer.setQop(qop);
            answer.setNonceCount(nonceCount);
            answer.setCNonce(cnonce);
        }
        // setHeader replaces a header of the same name already present in a cloned request.
        request.setHeader(answer);
    }

    private static String md5(String text) throws Exception {
        final StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            // Formatter renders a negative byte as unsigned, so -1 becomes ff and 10 becomes 0a;
            // 16 bytes give 32 lowercase hex digits.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private void onRegisterResponse(ResponseEvent event) throws Exception {
        final Response response = event.getResponse();
        final int code = response.getStatusCode();
        // Read before any change below, so the outcome is filed as an unregistration or a
        // registration result.
        final boolean unregistering = mRegistrationState == NgnSipSession.ConnectionState.TERMINATING;
        // Also an answer to the unregistration of a previous identity (another Call-ID): left aside.
        if (code < 200 || event.getClientTransaction() == null || mStack == null || !callId(response).equals(mRegisterCallId)) {
            return;
        }
        // Only the first challenge after a send is retried. Because of the post-increment, a
        // challenge to the retry falls through to failure, which reports an incorrect password.
        if ((code == Response.UNAUTHORIZED || code == Response.PROXY_AUTHENTICATION_REQUIRED) && mAuthAttempts++ == 0) {
            mChallenge = response;
            // A new nonce restarts the nonce count.
            mNonceCount = 0;
            // The retry is a copy of the challenged request. Removing the branch lets the new
            // transaction take a fresh one, and the CSeq rises above the challenged request's.
            final Request retry = (Request) event.getClientTransaction().getRequest().clone();
            ((ViaHeader) retry.getHeader(ViaHeader.NAME)).removeParameter("branch");
            ((CSeqHeader) retry.getHeader(CSeqHeader.NAME)).setSeqNumber(++mRegisterCSeq);
            authorize(retry);
            // Sent directly rather than through sendRegister, so mAuthAttempts stays at 1.
            mStack.getProvider().getNewClientTransaction(retry).sendRequest();
            return;
        }
        if (code < 300) {
            // A 2xx to the unregistration schedules no refresh.
            if (unregistering) {
                mRegistrationState = NgnSipSession.ConnectionState.NONE;
                broadcastRegistration(NgnRegistrationEventTypes.UNREGISTRATION_OK, code, response.getReasonPhrase());
                return;
            }
            final ExpiresHeader expires = response.getExpires();
            // Expires 600 gives a refresh after 540 s. A missing header or 0 falls back to 3600,
            // which gives 3240 s.
            final int granted = expires != null && expires.getExpires() > 0 ? expires.getExpires() : REGISTRATION_EXPIRES;
            // The refresh calls doRegister(false), which keeps the Call-ID while the state is
            // CONNECTED.
            mRefresh = mExecutor.schedule(() -> doRegister(false), granted * 9L / 10, TimeUnit.SECONDS);
            // Only the first 2xx of a registration is broadcast; refreshes stay silent.
            if (mRegistrationState != NgnSipSession.ConnectionState.CONNECTED) {
                mRegistrationState = NgnSipSession.ConnectionState.CONNECTED;
                broadcastRegistration(NgnRegistrationEventTypes.REGISTRATION_OK, code, response.getReasonPhrase());
            }
            return;
        }
        // Any other final answer ends the registration, a refresh included, and no new refresh is
        // scheduled.
        mRegistrationState = NgnSipSession.ConnectionState.NONE;
        broadcastRegistration(unregistering ? NgnRegistrationEventTypes.UNREGISTRATION_NOK : failure(code), code,
                response.getReasonPhrase());
    }

    /**
     * The registration failure kind of a final answer: credentials refused (403, or a second
     * challenge) → incorrect password, unknown user (404, 604) → no account, no server (408, 5xx)
     * → network error, any other refusal → invalid account.
     */
    static NgnRegistrationEventTypes failure(int code) {
        // For example, 423 or 486 gives REGISTRATION_NOK_INVALID_ACCOUNT, while 408 or 503 gives
        // plain REGISTRATION_NOK.
        switch (code) {
            case Response.UNAUTHORIZED:
            case Response.PROXY_AUTHENTICATION_REQUIRED:
            case Response.FORBIDDEN:
                return NgnRegistrationEventTypes.REGISTRATION_NOK_INCORRECT_PASSWORD;
            case Response.NOT_FOUND:
            case Response.DOES_NOT_EXIST_ANYWHERE:
                return NgnRegistrationEventTypes.REGISTRATION_NOK_NO_ACCOUNT;
            case Response.REQUEST_TIMEOUT:
                return NgnRegistrationEventTypes.REGISTRATION_NOK;
            default:
                return code >= 500 && code < 600 ? NgnRegistrationEventTypes.REGISTRATION_NOK
                        : NgnRegistrationEventTypes.REGISTRATION_NOK_INVALID_ACCOUNT;
        }
    }

    //
    // SIP events (JAIN-SIP threads), handled on the engine thread
    //

    private static String callId(Message message) {
        // Casts without a check: the message must carry a Call-ID header.
        return ((CallIdHeader) message.getHeader(CallIdHeader.NAME)).getCallId();
    }

    @Override
    public void processRequest(final RequestEvent event) {
        // Queued on the engine thread, in order with the registration work and the other SIP
        // events.
        execute(() -> {
            final Request request = event.getRequest();
            // Matched by Call-ID first, so in-dialog requests such as BYE or re-INVITE reach their
            // call.
            final NgnAVSession session = NgnAVSession.getSessionByCallId(callId(request));
            try {
                if (session != null) {
                    session.onRequest(event);
                } else if (Request.INVITE.equals(request.getMethod()) && isRegistered()) {
                    NgnAVSession.receiveCall(this, event);
                } else if (!Request.ACK.equals(request.getMethod())) {
                    final int code = Request.OPTIONS.equals(request.getMethod()) ? Response.OK
                            : Request.INVITE.equals(request.getMethod()) ? Response.TEMPORARILY_UNAVAILABLE
                            : Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST;
                    mStack.getProvider().sendResponse(mStack.getMessageFactory().createResponse(code, request));
                }
            } catch (Exception e) {
                Log.e(TAG, request.getMethod() + " not handled: " + e);
            }
        });
    }

    @Override
    public void processResponse(final ResponseEvent event) {
        execute(() -> {
            final Response response = event.getResponse();
            Log.d(TAG, "answer " + response.getStatusCode() + " to " + ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getMethod());
            try {
                // Routed by the CSeq method, since a REGISTER answer belongs to no session.
                if (Request.REGISTER.equals(((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getMethod())) {
                    onRegisterResponse(event);
                } else {
                    final NgnAVSession session = NgnAVSession.getSessionByCallId(callId(response));
                    if (session != null) {
                        session.onResponse(event);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "answer not handled: " + e);
            }
        });
    }

    @Override
    public void processTimeout(final TimeoutEvent event) {
        // Timeouts of server transactions are ignored; only requests that this side sent are
        // handled.
        if (event.isServerTransaction()) {
            return;
        }
        execute(() -> {
            final Request request = event.getClientTransaction().getRequest();
            Log.d(TAG, "no answer to " + request.getMethod());
            if (Request.REGISTER.equals(request.getMethod())) {
                // A REGISTER that gets no answer, a refresh included, ends the registration as 408
                // with no refresh scheduled.
                final boolean unregistering = mRegistrationState == NgnSipSession.ConnectionState.TERMINATING;
                mRegistrationState = NgnSipSession.ConnectionState.NONE;
                broadcastRegistration(unregistering ? NgnRegistrationEventTypes.UNREGISTRATION_NOK
                        : NgnRegistrationEventTypes.REGISTRATION_NOK, Response.REQUEST_TIMEOUT, "Request Timeout");
            } else {
                final NgnAVSession session = NgnAVSession.getSessionByCallId(callId(request));
                if (session != null) {
                    session.onTimeout(request);
                }
            }
        });
    }

    @Override
    public void processIOException(IOExceptionEvent event) {
        Log.e(TAG, "I/O error with " + event.getHost() + ":" + event.getPort());
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {
    }

    //
    // Pictures
    //

    /**
     * File of the last picture taken of the remote video ("" when none in this call).
     */
    @Override
    public void setCurrentPictureFilename(String filename) {
        mCurrentPictureFilename = filename;
    }
}
