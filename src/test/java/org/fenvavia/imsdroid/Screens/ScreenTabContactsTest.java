package org.fenvavia.imsdroid.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fr.drasatra.canvrs.R;
import fr.drasatra.djanah.TestHost;
import fr.drasatra.engine.Engine;
import fr.drasatra.screen.ScreenServiceModule;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.fenvavia.imsdroid.Fragments.DetailContactFragment;
import org.fenvavia.imsdroid.Services.Impl.DjanahContactsService;
import org.fenvavia.ngn.sip.SipTestHost;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.relay.AccountState;
import stubs.relay.RelayServer;
import stubs.sip.SipServer;

@RunWith(RobolectricTestRunner.class)
public class ScreenTabContactsTest {
    private RelayServer relay;
    private SipServer sip;
    private AccountState alice;

    /** alice signed in on both stand-ins. */
    @Before
    public void setUp() throws Exception {
        relay = RelayServer.start(0, 5060);
        sip = SipTestHost.startServer();
        ScreenServiceModule.mobappURL = relay.address();
        SipTestHost.signIn(sip, "alice-pass");
        alice = relay.state("alice");
        alice.hashTemp = "alice-hash";
        Engine.getInstance().getConfigurationService().putString("IVES_HASHTEMP.", "alice-hash", true);
    }

    @After
    public void tearDown() {
        relay.stop();
        sip.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String number(ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(android.R.id.text2)).getText().toString();
    }

    @Test
    public void numberAddedFromHistoryIsListedAndCalled() throws Exception {
        Bundle args = new Bundle();
        args.putInt("fragmentToLoad", ScreenTabContacts.DETAIL_CONTACT_FRAGMENT_ID);
        args.putSerializable("screenaction", DetailContactFragment.ScreenAction.ADD);
        args.putString("phoneNumber", "0601020304");
        Engine.getInstance().getScreenService().show(ScreenTabContacts.class, null, true, args);
        ShadowLooper.idleMainLooper();
        Activity contacts = TestHost.currentScreen();
        ((EditText) contacts.findViewById(R.id.detail_contact_name)).setText("Alice Martin");
        contacts.findViewById(R.id.detail_contact_save).performClick();
        ShadowLooper.idleMainLooper();

        ListView list = contacts.findViewById(R.id.screen_tab_contacts_listView);
        assertEquals(1, list.getCount());
        assertEquals("0601020304", number(list, 0));
        waitFor(() -> alice.contactList.size() == 1);
        assertEquals(Map.of("name", "Alice Martin", "main_phone", "0601020304"), alice.contactList.get(0));
        list.performItemClick(null, 0, 0);
        SipTestHost.screen(ScreenAV.class);
        SipTestHost.waitFor(() -> sip.events().toString().contains("INVITE 0601020304 "));
    }

    @Test
    public void serverListReplacesTheContacts() throws Exception {
        alice.contactList.add(Map.of("name", "Bob", "main_phone", "0611111111"));
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(DjanahContactsService.class, new Intent(app, DjanahContactsService.class)).create().startCommand(0, 1);
        waitFor(() -> "1".equals(Engine.getInstance().getConfigurationService().getString("IVES_DJANAH_CONTACTS_VERSION.", "0")));
        Engine.getInstance().getScreenService().show(ScreenTabContacts.class);
        ListView list = TestHost.currentScreen().findViewById(R.id.screen_tab_contacts_listView);
        assertEquals(1, list.getCount());
        assertEquals("0611111111", number(list, 0));
    }
}
