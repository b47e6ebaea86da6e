package org.fenvavia.ngn.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import fr.drasatra.canvrs.R;

import org.fenvavia.imsdroid.Screens.ScreenTabDialer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.sip.SipServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private SipServer sip;

    @Before
    public void setUp() throws Exception {
        sip = SipTestHost.startServer();
    }

    @After
    public void tearDown() {
        sip.stop();
    }

    @Test
    public void signingInRegistersAndOpensTheDialer() {
        ScreenTabDialer dialer = SipTestHost.signedIn(sip);
        assertTrue(sip.events().toString(), sip.saw("REGISTER " + SipTestHost.ALICE + " expires=3600 401"));
        assertTrue(sip.saw("REGISTER " + SipTestHost.ALICE + " expires=3600 200"));
        TextView banner = dialer.findViewById(R.id.dialer_textview_status);
        assertEquals(dialer.getString(R.string.sip_register), banner.getText().toString());
    }
}
