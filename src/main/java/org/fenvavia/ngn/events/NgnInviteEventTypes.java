/*
 * States of a call session, parceled by ordinal, so their order matters.
 */
package org.fenvavia.ngn.events;

public enum NgnInviteEventTypes {
    INCOMING,
    INPROGRESS,
    RINGING,
    EARLY_MEDIA,
    CONNECTED,
    TERMWAIT,
    TERMINATED
}
