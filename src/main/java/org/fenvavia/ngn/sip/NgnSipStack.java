package org.fenvavia.ngn.sip;

/**
 * TODO(skeleton): the SIP stack over JAIN-SIP (javax.sip:jain-sip-ri), owned by NgnSipService.
 */
public class NgnSipStack {
    public enum STACK_STATE {
        NONE,
        STARTING,
        STARTED,
        STOPPING,
        STOPPED
    }
}
