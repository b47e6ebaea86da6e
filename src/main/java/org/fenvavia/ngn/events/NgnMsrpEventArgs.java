package org.fenvavia.ngn.events;

/**
 * MSRP (file transfer and chat) events are broadcast on {@link #ACTION_MSRP_EVENT}.
 */
public class NgnMsrpEventArgs {
    public static final String ACTION_MSRP_EVENT = "org.fenvavia.ngn.events.ACTION_MSRP_EVENT";
}
