/*
 * Drives one SIP call from either side on top of the shared NgnSipStack. An outgoing call starts
 * with sendInvite and moves forward through onResponse. An incoming one starts with receiveInvite
 * and is answered by acceptCall. Both reach INCALL, where sendInDialog and onRequest carry
 * re-INVITEs, BYE, CANCEL and other requests, and hangUpCall or a failure ends in terminate. The
 * public actions only check the state and queue their SIP work through mSipService.execute, so
 * they return before anything is sent; every state change goes through setState, which broadcasts
 * it, while the subclass builds and reads the SDP.
 */
package org.fenvavia.ngn.sip;

import android.content.Intent;
import android.util.Log;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.address.Address;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.message.Message;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventArgs;
import org.fenvavia.ngn.events.NgnInviteEventTypes;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.services.impl.NgnLocationService;
import org.fenvavia.ngn.services.impl.NgnSipService;

/**
 * An INVITE dialog (call): the INVITE and its answers, BYE / CANCEL / decline, re-INVITE for hold
 * and resume, INFO inside the call. Every state change is broadcast as an NgnInviteEventArgs. The
 * SDP itself is made and read by the subclass. SIP work runs on the SIP service's engine thread.
 */
public abstract class NgnInviteSession extends NgnSipSession {
    private static final String TAG = NgnInviteSession.class.getCanonicalName();

    public enum InviteState {
        NONE,
        INCOMING,
        INPROGRESS,
        REMOTE_RINGING,
        EARLY_MEDIA,
        INCALL,
        TERMINATING,
        TERMINATED
    }

    protected final NgnSipService mSipService;
    protected NgnMediaType mMediaType;
    /**
     * Volatile because the UI thread reads it through getState, isActive and the action methods
     * while the engine thread changes it.
     */
    private volatile InviteState mState = InviteState.NONE;
    private String mCallId;
    private String mRemotePartyUri;
    private String mRemoteDisplayName;
    /** Sent with the INVITE (NgnLocationService.HEADER_CALLER_LOCATION) when not null. */
    protected String mCallerLocation;
    private volatile boolean mLocalHeld;
    private volatile boolean mRemoteHeld;
    /**
     * Direction asked by the last re-INVITE sent; it is copied to mLocalHeld only when that
     * re-INVITE gets a 2xx, so a refused hold leaves the held flag unchanged.
     */
    private boolean mHoldPending;
    private Dialog mDialog;
    private ClientTransaction mInviteClient;
    private ServerTransaction mInviteServer;
    /**
     * One To tag per session, so the 180, the 200 or the 603 of an incoming call all name the same
     * dialog.
     */
    private final String mLocalTag = NgnSipStack.newTag();

    protected NgnInviteSession(NgnSipService sipService, NgnMediaType mediaType) {
        mSipService = sipService;
        mMediaType = mediaType;
    }

    /**
     * Local SDP (offer or answer) with the given direction ("sendrecv", "sendonly"...) on each medium.
     */
    protected abstract String createLocalSdp(String direction);

    /**
     * SDP of the remote party, offer or answer; returns the direction it asks of us in answer.
     */
    protected abstract String onRemoteSdp(String sdp);

    protected abstract void onConnected();

    protected abstract void onTerminated();

    public InviteState getState() {
        return mState;
    }

    public NgnMediaType getMediaType() {
        return mMediaType;
    }

    public String getRemotePartyUri() {
        return mRemotePartyUri;
    }

    public String getRemotePartyDisplayName() {
        return mRemoteDisplayName;
    }

    String getCallId() {
        return mCallId;
    }

    /**
     * Only NONE, TERMINATING and TERMINATED count as inactive, and hangUpCall does nothing in
     * those states.
     */
    public boolean isActive() {
        switch (mState) {
            case INCOMING:
            case INPROGRESS:
            case REMOTE_RINGING:
            case EARLY_MEDIA:
            case INCALL:
                return true;
            default:
                return false;
        }
    }

    public boolean isLocalHeld() {
        return mLocalHeld;
    }

    public boolean isRemoteHeld() {
        return mRemoteHeld;
    }

    protected void setRemoteHeld(boolean held) {
        mRemoteHeld = held;
    }

    /**
     * The state is stored before the broadcast so that a receiver calling getState already sees
     * the new value.
     */
    private void setState(InviteState state, NgnInviteEventTypes event) {
        Log.d(TAG, "session " + getId() + " " + mState + " -> " + state);
        mState = state;
        broadcast(event);
    }

    protected void broadcast(NgnInviteEventTypes event) {
        final Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
        intent.putExtra(NgnEventArgs.EXTRA_EMBEDDED, new NgnInviteEventArgs(getId(), event, mMediaType));
        mSipService.broadcast(intent);
    }

    private NgnSipStack stack() {
        return mSipService.getStack();
    }

    /**
     * The body bytes are decoded with the platform's default charset; a message without a body
     * gives null, which is what onRemoteSdp then receives.
     */
    private static String content(Message message) {
        return message.getRawContent() == null ? null : new String(message.getRawContent());
    }

    private void setSdp(Message message, String sdp) throws Exception {
        message.setContent(sdp, stack().getHeaderFactory().createContentTypeHeader("application", "sdp"));
    }

    //
    // Outgoing call
    //

    /**
     * Sends the INVITE; with anonymous, the network is asked to hide the caller's identity
     * (Privacy: id, RFC 3325). False when the URI is not a SIP address.
     */
    protected boolean sendInvite(final String remoteUri, final boolean anonymous) {
        final Address to;
        try {
            to = stack().getAddressFactory().createAddress(remoteUri);
        } catch (Exception e) {
            Log.e(TAG, "invalid remote URI " + remoteUri);
            return false;
        }
        mRemotePartyUri = to.getURI().toString();
        // Call-ID is a random hex tag joined to the local IP, as "tag@local-ip".
        mCallId = NgnSipStack.newTag() + "@" + stack().getLocalIp();
        // INPROGRESS is set and broadcast on the caller's thread before the INVITE is queued, so
        // the UI shows the call at once even though sending happens later.
        setState(InviteState.INPROGRESS, NgnInviteEventTypes.INPROGRESS);
        mSipService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The initial INVITE starts at CSeq 1; later requests made from the dialog
                    // take the following numbers.
                    final Request invite = stack().createRequest(Request.INVITE, mRemotePartyUri, mSipService.getIdentity(), to,
                            mCallId, 1, mSipService.getContactUser());
                    if (anonymous) {
                        invite.addHeader(stack().getHeaderFactory().createHeader("Privacy", "id"));
                    }
                    if (mCallerLocation != null) {
                        invite.addHeader(stack().getHeaderFactory().createHeader(NgnLocationService.HEADER_CALLER_LOCATION, mCallerLocation));
                    }
                    setSdp(invite, createLocalSdp("sendrecv"));
                    // mInviteClient is kept so that hangUpCall can build a CANCEL from it while
                    // the call is unanswered.
                    mInviteClient = stack().getProvider().getNewClientTransaction(invite);
                    mDialog = mInviteClient.getDialog();
                    mInviteClient.sendRequest();
                } catch (Exception e) {
                    Log.e(TAG, "INVITE failed: " + e);
                    // A failure while building or sending ends the call, which broadcasts
                    // TERMINATED.
                    terminate();
                }
            }
        });
        // True only means the URI parsed; the INVITE itself may still fail later on the engine
        // thread.
        return true;
    }

    /**
     * An answer to an INVITE (initial or re-INVITE) of this session.
     */
    public void onResponse(ResponseEvent event) throws Exception {
        final Response response = event.getResponse();
        final int code = response.getStatusCode();
        final CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
        // Answers to BYE, CANCEL or INFO, and 100 Trying (any code below 180), change nothing
        // here.
        if (!Request.INVITE.equals(cseq.getMethod()) || code < 180) {
            return;
        }
        if (code >= 200 && code < 300) {
            final Dialog dialog = event.getDialog();
            // Each 2xx to an INVITE is acknowledged first, using the CSeq number of the answered
            // INVITE, including a 2xx to a re-INVITE and one that arrives after the call was ended
            // locally.
            dialog.sendAck(dialog.createAck(cseq.getSeqNumber()));
            if (mState == InviteState.TERMINATED) {
                // Answered while being cancelled: the call is ended at once.
                final ClientTransaction bye = stack().getProvider().getNewClientTransaction(dialog.createRequest(Request.BYE));
                dialog.sendRequest(bye);
                return;
            }
            onRemoteSdp(content(response));
            // INCALL here means the 2xx answers a re-INVITE from sendInDialog: the requested hold
            // now takes effect, and CONNECTED is broadcast again so listeners re-read isLocalHeld.
            if (mState == InviteState.INCALL) {
                mLocalHeld = mHoldPending;
                broadcast(NgnInviteEventTypes.CONNECTED);
            } else {
                // For the initial INVITE, the dialog of the answer replaces the one taken from the
                // client transaction in sendInvite.
                mDialog = dialog;
                onConnected();
                setState(InviteState.INCALL, NgnInviteEventTypes.CONNECTED);
            }
        } else if (mState == InviteState.TERMINATED || mState == InviteState.INCALL) {
            // A failure after the call ended, such as 487 after a CANCEL, or a refused re-INVITE,
            // leaves the state as it is.
            Log.d(TAG, "INVITE answered " + code + " in state " + mState);
        } else if (code >= 300) {
            Log.d(TAG, "call refused: " + code + " " + response.getReasonPhrase());
            // Any final refusal (300 and up) of a call that is not yet answered ends it.
            terminate();
        } else if (code == Response.SESSION_PROGRESS && content(response) != null) {
            // A 183 with SDP starts early media; a 183 without a body falls through to the ringing
            // case.
            onRemoteSdp(content(response));
            setState(InviteState.EARLY_MEDIA, NgnInviteEventTypes.EARLY_MEDIA);
        } else if (mState == InviteState.INPROGRESS) {
            // Only a ringing answer received while still INPROGRESS changes the state. For
            // example, 180 then 183 with SDP goes INPROGRESS, REMOTE_RINGING, EARLY_MEDIA, and a
            // later 180 does not go back.
            setState(InviteState.REMOTE_RINGING, NgnInviteEventTypes.RINGING);
        }
    }

    /**
     * No answer to a request of this session: the call is lost unless it was a request inside it.
     */
    public void onTimeout(Request request) {
        // An INVITE timing out while INCALL is an unanswered re-INVITE, which leaves the call up;
        // timeouts of other methods never end the call here.
        if (Request.INVITE.equals(request.getMethod()) && mState != InviteState.INCALL) {
            terminate();
        }
    }

    //
    // Incoming call
    //

    /**
     * A new INVITE for this session: the caller is told it rings and the call is announced.
     */
    protected void receiveInvite(RequestEvent event) throws Exception {
        final Request request = event.getRequest();
        // A server transaction is made here when the stack delivered the INVITE without one.
        mInviteServer = event.getServerTransaction() != null ? event.getServerTransaction()
                : stack().getProvider().getNewServerTransaction(request);
        mDialog = mInviteServer.getDialog();
        mCallId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
        final Address from = ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress();
        mRemotePartyUri = from.getURI().toString();
        mRemoteDisplayName = from.getDisplayName();
        // The direction that onRemoteSdp returns is not used here; acceptCall later answers with
        // "sendrecv".
        onRemoteSdp(content(request));
        // The caller gets 180 Ringing at once, before INCOMING tells the user of the call.
        mInviteServer.sendResponse(createResponse(Response.RINGING, request));
        setState(InviteState.INCOMING, NgnInviteEventTypes.INCOMING);
    }

    private Response createResponse(int code, Request request) throws Exception {
        final Response response = stack().getMessageFactory().createResponse(code, request);
        final ToHeader to = (ToHeader) response.getHeader(ToHeader.NAME);
        // Requests inside the dialog already carry our To tag, so the tag is only added when the
        // request has none.
        if (to.getTag() == null) {
            to.setTag(mLocalTag);
        }
        // Each answer carries this stack's Contact so that the peer's later requests inside the
        // call come back to this listening point.
        response.addHeader(stack().getHeaderFactory().createContactHeader(stack().getContact(mSipService.getContactUser())));
        return response;
    }

    public boolean acceptCall() {
        // Only an incoming call that is not yet answered can be accepted; true means only that the
        // 200 OK is queued.
        if (mState != InviteState.INCOMING) {
            return false;
        }
        mSipService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Response ok = createResponse(Response.OK, mInviteServer.getRequest());
                    setSdp(ok, createLocalSdp("sendrecv"));
                    mInviteServer.sendResponse(ok);
                    // onConnected runs after the 200 OK is sent and before INCALL is broadcast, so
                    // the media is ready when listeners see CONNECTED.
                    onConnected();
                    setState(InviteState.INCALL, NgnInviteEventTypes.CONNECTED);
                } catch (Exception e) {
                    Log.e(TAG, "accept failed: " + e);
                    terminate();
                }
            }
        });
        return true;
    }

    /**
     * A request inside this call: BYE or CANCEL end it, a re-INVITE changes its media (hold),
     * INFO is acknowledged.
     */
    public void onRequest(RequestEvent event) throws Exception {
        final Request request = event.getRequest();
        final String method = request.getMethod();
        // ACK gets no response and changes nothing here.
        if (Request.ACK.equals(method)) {
            return;
        }
        final ServerTransaction transaction = event.getServerTransaction() != null ? event.getServerTransaction()
                : stack().getProvider().getNewServerTransaction(request);
        // Each remaining request gets 200 OK before its effect is applied, a CANCEL included.
        final Response response = createResponse(Response.OK, request);
        if (Request.INVITE.equals(method)) {
            // For a re-INVITE, the local SDP uses whatever direction onRemoteSdp returns for the
            // offer.
            setSdp(response, createLocalSdp(onRemoteSdp(content(request))));
        }
        transaction.sendResponse(response);
        if (Request.CANCEL.equals(method) && mState == InviteState.INCOMING) {
            // The cancelled INVITE itself is closed with 487 Request Terminated before the call
            // ends; a CANCEL in any other state only gets its 200.
            mInviteServer.sendResponse(createResponse(Response.REQUEST_TERMINATED, mInviteServer.getRequest()));
            terminate();
        } else if (Request.BYE.equals(method)) {
            terminate();
        } else if (Request.INVITE.equals(method)) {
            // CONNECTED is broadcast again so listeners re-read the hold state, which the subclass
            // may have changed through setRemoteHeld.
            broadcast(NgnInviteEventTypes.CONNECTED);
        }
    }

    //
    // Inside the call
    //

    /**
     * Ends the call: BYE once answered, CANCEL while an outgoing call rings, decline (603) for an
     * incoming one.
     */
    public boolean hangUpCall() {
        // The state is read before the work is queued so the branch matches what the user acted
        // on; a 2xx that arrives after terminate is then closed by the BYE in onResponse.
        final InviteState state = mState;
        if (!isActive()) {
            return false;
        }
        mSipService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (state == InviteState.INCOMING) {
                        mInviteServer.sendResponse(createResponse(Response.DECLINE, mInviteServer.getRequest()));
                    } else if (state != InviteState.INCALL && mInviteClient != null) {
                        stack().getProvider().getNewClientTransaction(mInviteClient.createCancel()).sendRequest();
                    } else if (mDialog != null) {
                        // An answered call of either direction gets a BYE inside the dialog.
                        mDialog.sendRequest(stack().getProvider().getNewClientTransaction(mDialog.createRequest(Request.BYE)));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "hang up failed: " + e);
                }
                // terminate runs even when the request could not be sent, so the session still
                // ends locally.
                terminate();
            }
        });
        return true;
    }

    public boolean holdCall() {
        return sendInDialog(Request.INVITE, true, null);
    }

    public boolean resumeCall() {
        return sendInDialog(Request.INVITE, false, null);
    }

    /**
     * A request inside the established call: a re-INVITE (hold or not, with new SDP) or another
     * method with the given body ("type/subtype" then the text).
     */
    protected boolean sendInDialog(final String method, final boolean hold, final String[] body) {
        // Only an established call with a dialog can send; true means only that the request is
        // queued, and a later failure is just logged.
        if (mState != InviteState.INCALL || mDialog == null) {
            return false;
        }
        mSipService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Request request = mDialog.createRequest(method);
                    final HeaderFactory headers = stack().getHeaderFactory();
                    if (Request.INVITE.equals(method)) {
                        // Remembered until the 2xx arrives; see onResponse.
                        mHoldPending = hold;
                        request.addHeader(headers.createContactHeader(stack().getContact(mSipService.getContactUser())));
                        // Hold offers "sendonly", resume offers "sendrecv".
                        setSdp(request, createLocalSdp(hold ? "sendonly" : "sendrecv"));
                    } else {
                        // For other methods body must hold two elements: {"text/plain", "hello"}
                        // gives the content type text/plain and the body "hello".
                        final String[] type = body[0].split("/");
                        request.setContent(body[1], headers.createContentTypeHeader(type[0], type[1]));
                    }
                    mDialog.sendRequest(stack().getProvider().getNewClientTransaction(request));
                } catch (Exception e) {
                    Log.e(TAG, method + " failed: " + e);
                }
            }
        });
        return true;
    }

    /**
     * The call is over (also when the SIP stack stops): media closed, TERMINATED broadcast, the
     * stack's reference dropped.
     */
    public void terminate() {
        // Once the first call has set TERMINATED, later calls return here, so onTerminated, the
        // broadcast and decRef are not repeated for that call.
        if (mState == InviteState.TERMINATED) {
            return;
        }
        onTerminated();
        setState(InviteState.TERMINATED, NgnInviteEventTypes.TERMINATED);
        // Drops the stack's reference, which NgnSipSession's count starts at 1; the session is
        // released when no other holder remains.
        decRef();
    }
}
