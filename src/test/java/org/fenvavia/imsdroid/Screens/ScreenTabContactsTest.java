package org.fenvavia.imsdroid.Screens;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fr.drasatra.canvrs.R;
import fr.drasatra.djanah.TestHost;
import fr.drasatra.engine.Engine;

import org.fenvavia.imsdroid.Fragments.DetailContactFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTabContactsTest {

    @Test
    public void numberAddedFromHistoryIsListedAndCalled() {
        TestHost.startMain();
        Bundle args = new Bundle();
        args.putInt("fragmentToLoad", ScreenTabContacts.DETAIL_CONTACT_FRAGMENT_ID);
        args.putSerializable("screenaction", DetailContactFragment.ScreenAction.ADD);
        args.putString("phoneNumber", "0601020304");
        Engine.getInstance().getScreenService().show(ScreenTabContacts.class, null, true, args);
        ShadowLooper.idleMainLooper();
        Activity contacts = TestHost.currentScreen();
        ((EditText) contacts.findViewById(R.id.detail_contact_name)).setText("Alice");
        contacts.findViewById(R.id.detail_contact_save).performClick();
        ShadowLooper.idleMainLooper();

        ListView list = contacts.findViewById(R.id.screen_tab_contacts_listView);
        list.layout(0, 0, 480, 800);
        assertEquals(1, list.getCount());
        TextView row = (TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text2);
        assertEquals("0601020304", row.getText().toString());
        list.performItemClick(null, 0, 0);
        assertEquals(contacts.getString(R.string.no_wifi_network_and_3g_not_found_), ShadowToast.getTextOfLatestToast());
    }
}
