/*
 * Pairs a request kind with an optional messaging information kind. Both values are set only
 * through the constructors and read back through the two getters.
 */
package org.fenvavia.imsdroid.Utils;

public class RequestIdentifier {
    public enum RequestType {
        GET_SKILL_REQUEST,
        GET_MESSAGING_REQUEST,
        SET_SKILL_REQUEST,
        SET_MESSAGING_REQUEST,
        GET_MESSAGING_NBMESSAGES,
        GET_MESSAGING_CONTENT,
        SET_EMAIL_ADDRESS,
        SET_ACCOUNT_PASSWORD,
        GET_USER_INFO,
        GET_CALL_CENTER,
        GET_CALL_CENTER_OPENING_HOURS,
        GET_CONTACT_LIST_VERSION,
        GET_CONTACT_LIST,
        GET_DELETE_CONTACT,
        GET_SAVE_CONTACT,
        GET_ADD_CONTACT,
        GET_COMMUNICATION_MODE,
        GET_COMMUNICATION_MODE_ASSOCIATED_IMAGE,
        GET_TECHNICAL_SUPPORT_NUMBER,
        GET_MEETING_CONF,
        GET_BOOKING_CONTENT,
        GET_DEVICE_LIST,
        LOST_PASSWORD,
        DELETE_ACCOUNT,
    }
    public enum MessagingInformationType {
        MESSAGING_ACTIVATION,
        MESSAGING_NOTIFICATION,
        MESSAGING_TIMEOUT
    }

    private RequestType mRequestType;
    /**
     * Stays null when the single-argument constructor is used.
     */
    private MessagingInformationType mMessagingInformationType;

    public RequestIdentifier(RequestType p_requestType) {
        mRequestType = p_requestType;
    }

    public RequestIdentifier(RequestType p_requestType,
                             MessagingInformationType p_messagingInformationType) {
            // Delegates so the request type is stored in one place before the messaging kind is
            // added.
            this(p_requestType);
            mMessagingInformationType = p_messagingInformationType;
    }

    public RequestType getRequestType() {
        return mRequestType;
    }
    /**
     * Returns null for identifiers built without a messaging kind.
     */
    public MessagingInformationType getmMessagingInformationType() {
        return mMessagingInformationType;
    }

}
