/*
 * Tests the contacts tab against StandIn. Before each test, alice gets a contact named Bob on the
 * relay and signs in, and the test waits until the stored contact version reaches "1". One test
 * adds a number from the call history as a new contact, checks the list and the relay's copy, and
 * calls it; the other checks that the synced contact is listed.
 */
package org.fenvavia.imsdroid.Screens;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.drasatra.canvrs.R;
import fr.drasatra.djanah.TestHost;
import fr.drasatra.engine.Engine;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.relay.AccountState;

@RunWith(RobolectricTestRunner.class)
public class ScreenTabContactsTest {
    private AccountState alice;

    /** alice, whose contact list on the stand-in holds Bob, signs in through the login screen. */
    @Before
    public void signIn() throws Exception {
        StandIn.start();
        alice = StandIn.relay.state("alice");
        // Map.of gives an immutable entry with the two keys the relay's list uses, name and
        // main_phone.
        alice.contactList.add(Map.of("name", "Bob", "main_phone", "0611111111"));
        StandIn.signIn("alice", "alice-pass", false);
        TestHost.await(() -> TestHost.currentScreen() instanceof ScreenTabDialer);
        TestHost.startServices(); // the contact-list sync the sign-in starts
        // The version defaults to "0" when unset, so waiting for "1" holds the test until the sync
        // has stored a version.
        TestHost.await(() -> "1".equals(Engine.getInstance().getConfigurationService().getString("IVES_DJANAH_CONTACTS_VERSION.", "0")));
    }

    @After
    public void tearDown() {
        StandIn.stop();
    }

    private static String number(ListView list, int row) {
        // Builds the row through the adapter with no recycled view and reads android.R.id.text2,
        // the row's second line, which holds the number.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(android.R.id.text2)).getText().toString();
    }

    @Test
    public void numberAddedFromHistoryIsListedAndCalled() throws Exception {
        // One missed call from 0601020304; the history list must reach exactly one item before it
        // is used.
        alice.addCall("missedCalls", "0601020304", 1600000000L);
        TestHost.currentScreen().findViewById(R.id.history_icon_container).performClick();
        RecyclerView history = TestHost.currentScreen().findViewById(R.id.screen_tab_history_recyclerview);
        TestHost.await(() -> history.getAdapter() != null && history.getAdapter().getItemCount() == 1);
        // Laying the RecyclerView out at 800 by 2000 creates its view holders; without a layout,
        // findViewHolderForAdapterPosition finds none.
        history.layout(0, 0, 800, 2000);
        history.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.view_container_add_contact_listener).performClick();
        ShadowLooper.idleMainLooper();
        Activity contacts = TestHost.currentScreen();
        ((EditText) contacts.findViewById(R.id.detail_contact_name)).setText("Alice Martin");
        contacts.findViewById(R.id.detail_contact_save).performClick();
        ShadowLooper.idleMainLooper();

        ListView list = contacts.findViewById(R.id.screen_tab_contacts_listView);
        // Two rows, Bob and the new contact, with the new number in row 0 even though it was added
        // after Bob.
        assertEquals(2, list.getCount());
        assertEquals("0601020304", number(list, 0));
        // Saving also reaches the relay, where the new entry is appended after Bob with the typed
        // name and the number from the history.
        TestHost.await(() -> alice.contactList.size() == 2);
        assertEquals(Map.of("name", "Alice Martin", "main_phone", "0601020304"), alice.contactList.get(1));
        // Clicking row 0 must start a call to its number, shown by the call screen and an INVITE
        // to that number.
        list.performItemClick(null, 0, 0);
        TestHost.await(() -> TestHost.currentScreen() instanceof ScreenAV && StandIn.sip.events().toString().contains("INVITE 0601020304 "));
    }

    @Test
    public void contactsOfTheServerAreListedAfterSignIn() {
        Engine.getInstance().getScreenService().show(ScreenTabContacts.class);
        ListView list = TestHost.currentScreen().findViewById(R.id.screen_tab_contacts_listView);
        // Only the synced Bob is listed, with 0611111111.
        assertEquals(1, list.getCount());
        assertEquals("0611111111", number(list, 0));
    }
}
