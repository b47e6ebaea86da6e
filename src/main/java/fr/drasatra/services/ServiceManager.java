package fr.drasatra.services;

import org.fenvavia.ngn.sip.NgnAVSession;

/**
 * What the application does for the engine's services: stopping its own services, exiting or
 * closing the main screen, and showing incoming calls.
 */
public interface ServiceManager {
    void stopRunning();

    void exitMain();

    void closeApp();

    void receiveNotificationCall(NgnAVSession avSession);

    void receiveCall(NgnAVSession avSession);

    boolean appIsExit();

    boolean volumeChanged(boolean down);
}
