package org.fenvavia.ngn.services.impl;

/**
 * Base of the engine services, started and stopped with the engine.
 */
public abstract class NgnBaseService {

    public NgnBaseService() {
    }

    public abstract boolean start();

    public abstract boolean stop();
}
