/*
 * Checks that NgnSipService.failure maps a registrar's final SIP code to a registration event
 * type: 401 and 403 give incorrect password, 404 and 604 give no account, 400 gives invalid
 * account, and 503 gives plain REGISTRATION_NOK.
 */
package org.fenvavia.ngn.services.impl;

import static org.junit.Assert.assertEquals;

import org.fenvavia.ngn.events.NgnRegistrationEventTypes;
import org.junit.Test;

public class NgnSipServiceTest {
    @Test
    public void theRegistrarsRefusalGivesTheFailureKind() {
        assertEquals(NgnRegistrationEventTypes.REGISTRATION_NOK_INCORRECT_PASSWORD, NgnSipService.failure(403));
        assertEquals(NgnRegistrationEventTypes.REGISTRATION_NOK_INCORRECT_PASSWORD, NgnSipService.failure(401));
        assertEquals(NgnRegistrationEventTypes.REGISTRATION_NOK_NO_ACCOUNT, NgnSipService.failure(404));
        assertEquals(NgnRegistrationEventTypes.REGISTRATION_NOK_NO_ACCOUNT, NgnSipService.failure(604));
        assertEquals(NgnRegistrationEventTypes.REGISTRATION_NOK, NgnSipService.failure(503));
        assertEquals(NgnRegistrationEventTypes.REGISTRATION_NOK_INVALID_ACCOUNT, NgnSipService.failure(400));
    }
}
