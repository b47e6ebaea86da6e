/*
 * Keeps a SimpleCursorAdapter over a query of DjanahContactProvider, sorted by name ignoring case.
 * A ContentObserver reruns the query whenever the provider reports a change, so the list follows
 * synchronisation without a manual refresh. The detail fragment is opened from the extras at
 * creation and again through onNewIntent when the screen is reused. The observer is registered in
 * onCreate and unregistered in onDestroy, where the adapter's cursor is also released.
 */
package org.fenvavia.imsdroid.Screens;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import fr.drasatra.canvrs.R;
import fr.drasatra.djanah.DjanahContactProvider;
import fr.drasatra.screen.BaseScreen;

import org.fenvavia.imsdroid.Fragments.DetailContactFragment;

/**
 * Contacts tab with the tab bar: the contacts kept by DjanahContactProvider, by name; tapping one
 * calls its number. Extras "fragmentToLoad" = DETAIL_CONTACT_FRAGMENT_ID, with "screenaction" and
 * "phoneNumber", open the contact detail above the list (e.g. to add a caller from the call
 * history).
 */
public class ScreenTabContacts extends AppCompatBaseScreen {
    private static final String TAG = ScreenTabContacts.class.getCanonicalName();
    public static final int DETAIL_CONTACT_FRAGMENT_ID = 1;

    private SimpleCursorAdapter mAdapter;
    /**
     * The Handler is created on the thread that builds the screen, the main thread, so onChange
     * and the requery run there.
     */
    private final ContentObserver mContactsObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            loadContacts();
        }
    };

    public ScreenTabContacts() {
        super(BaseScreen.SCREEN_TYPE.TAB_CONTACTS_T, TAG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_tab_contacts);
        // Starts without a cursor, which loadContacts supplies; each row shows the name above the
        // main phone.
        mAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{"DJANAH_CONTACT_NAME", "DJANAH_CONTACT_MAIN_PHONE"},
                new int[]{android.R.id.text1, android.R.id.text2}, 0);
        ListView list = findViewById(R.id.screen_tab_contacts_listView);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Index 2 is the main phone in the query's projection: 0 _id, 1 name, 2 main phone.
            String number = ((Cursor) mAdapter.getItem(position)).getString(2);
            // Calls only while the SIP service is valid; otherwise the no-network message is
            // shown.
            if (getEngine().getSipService().isValid()) {
                ScreenAV.makeCall(number);
            } else {
                showNoNetworkMsg();
            }
        });
        // true also reports changes to URIs below CONTENT_URI.
        getContentResolver().registerContentObserver(DjanahContactProvider.CONTENT_URI, true, mContactsObserver);
        loadContacts();
        loadFragment(getIntent());
    }

    @Override
    protected void onDestroy() {
        getContentResolver().unregisterContentObserver(mContactsObserver);
        mAdapter.changeCursor(null);
        super.onDestroy();
    }

    private void loadContacts() {
        // changeCursor closes the previous cursor, so each requery releases the old one. The id is
        // aliased to _id because CursorAdapter requires that column.
        mAdapter.changeCursor(getContentResolver().query(DjanahContactProvider.CONTENT_URI,
                new String[]{"DJANAH_CONTACT_ID AS _id", "DJANAH_CONTACT_NAME", "DJANAH_CONTACT_MAIN_PHONE"},
                null, null, "DJANAH_CONTACT_NAME COLLATE NOCASE"));
    }

    /**
     * The screen service reuses this screen (single top) when it is shown again with extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest extras.
        setIntent(intent);
        loadFragment(intent);
    }

    private void loadFragment(Intent intent) {
        final Bundle extras = intent != null ? intent.getExtras() : null;
        // Without the extra, or with any other value (a missing one reads as -1), only the list is
        // shown.
        if (extras != null && extras.getInt("fragmentToLoad", -1) == DETAIL_CONTACT_FRAGMENT_ID) {
            Log.d(TAG, "loadFragment: contact detail");
            DetailContactFragment fragment = new DetailContactFragment();
            fragment.setArguments(extras);
            // replace removes a detail already in the container before adding the new one.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.screen_tab_contacts_fragment_container, fragment)
                    .commit();
        }
    }

    @Override
    public void onAttachFragment(@NonNull Fragment childFragment) {
        super.onAttachFragment(childFragment);
        // The tab bar marks the contacts tab.
        if (childFragment.getId() == R.id.header) {
            Bundle args = new Bundle();
            args.putString("SCREEN_TYPE", "CONTACTS");
            childFragment.setArguments(args);
        }
    }
}
