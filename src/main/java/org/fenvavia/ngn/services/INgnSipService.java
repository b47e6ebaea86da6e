package org.fenvavia.ngn.services;

import android.content.Context;

import org.fenvavia.ngn.sip.NgnSipSession;

/**
 * SIP registration of the user's account, with the identity, password, realm and proxy written
 * by provisioning.
 */
public interface INgnSipService {
    boolean start();

    boolean isValid();

    boolean isRegistered();

    boolean getHaveOnRegister();

    NgnSipSession.ConnectionState getRegistrationState();

    boolean register(Context context);

    boolean register(Context context, boolean force);

    boolean unRegister();

    boolean stopStack();

    void setCurrentPictureFilename(String filename);
}
