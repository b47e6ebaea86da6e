package org.fenvavia.imsdroid.Screens;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import fr.drasatra.canvrs.R;
import fr.drasatra.screen.BaseScreen;

import org.fenvavia.imsdroid.Fragments.DetailContactFragment;

/**
 * Contacts tab with the tab bar. Extras "fragmentToLoad" = DETAIL_CONTACT_FRAGMENT_ID, with
 * "screenaction" and "phoneNumber", open the contact detail (e.g. to add a caller from the call
 * history) instead of the list.
 */
public class ScreenTabContacts extends AppCompatBaseScreen {
    private static final String TAG = ScreenTabContacts.class.getCanonicalName();
    public static final int DETAIL_CONTACT_FRAGMENT_ID = 1;

    public ScreenTabContacts() {
        super(BaseScreen.SCREEN_TYPE.TAB_CONTACTS_T, TAG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_tab_contacts);
        loadFragment(getIntent());
    }

    /**
     * The screen service reuses this screen (single top) when it is shown again with extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        loadFragment(intent);
    }

    private void loadFragment(Intent intent) {
        final Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras != null && extras.getInt("fragmentToLoad", -1) == DETAIL_CONTACT_FRAGMENT_ID) {
            Log.d(TAG, "loadFragment: contact detail");
            DetailContactFragment fragment = new DetailContactFragment();
            fragment.setArguments(extras);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.screen_tab_contacts_fragment_container, fragment)
                    .commit();
        } else {
            // TODO(skeleton): the contact list read from DjanahContactProvider
            // (content://fr.drasatra.canvrscontacts, filled by DjanahContactsService), sorted by
            // first name (djanah:163), with call (ScreenAV.makeCall), edit/delete (RequestType
            // GET_SAVE_CONTACT / GET_DELETE_CONTACT) and search, in the same container.
            Log.d(TAG, "loadFragment: contact list");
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
