/*
 * Connectivity states; NgnNetworkEventArgs parcels them by ordinal, so their order matters.
 */
package org.fenvavia.ngn.events;

public enum NgnNetworkEventTypes {
    NETWORK_CONNECTED,
    NETWORK_DISCONNECTED
}
