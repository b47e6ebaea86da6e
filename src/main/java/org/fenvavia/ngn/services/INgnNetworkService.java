package org.fenvavia.ngn.services;

/**
 * Connectivity of the device.
 */
public interface INgnNetworkService {
    boolean IsConnected();

    String getMacAdress();
}
