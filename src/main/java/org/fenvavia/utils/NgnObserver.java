package org.fenvavia.utils;

/**
 * Receives the state objects that an engine service publishes (e.g.
 * NgnNetworkService.CONNECTION_STATE, NgnSipStack.STACK_STATE).
 */
public interface NgnObserver {
    void onChanged(Object o);
}
