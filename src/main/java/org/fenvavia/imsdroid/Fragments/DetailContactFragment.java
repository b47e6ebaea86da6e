package org.fenvavia.imsdroid.Fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Details of one contact, shown in the contacts tab. Arguments: "screenaction" (ScreenAction) and,
 * for ADD, the "phoneNumber" to prefill.
 */
public class DetailContactFragment extends Fragment {
    private static final String TAG = DetailContactFragment.class.getCanonicalName();

    public enum ScreenAction {
        ADD
    }

    private ScreenAction mScreenAction = ScreenAction.ADD;
    private String mPhoneNumber = "";

    public DetailContactFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            if (args.getSerializable("screenaction") instanceof ScreenAction) {
                mScreenAction = (ScreenAction) args.getSerializable("screenaction");
            }
            if (args.getString("phoneNumber") != null) {
                mPhoneNumber = args.getString("phoneNumber");
            }
        }
        Log.d(TAG, "onCreate " + mScreenAction + " " + mPhoneNumber);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // TODO(skeleton): ADD: a form (name, main phone prefilled with mPhoneNumber, mobile, SIP,
        // e-mail, address, notes = the DJANAH_CONTACT_* columns of DjanahContactProvider) whose
        // save sends the contact to the server (RequestType GET_ADD_CONTACT, page unknown),
        // inserts it into content://fr.drasatra.canvrscontacts and returns to the contact list.
        // Opened from the history's add-contact icon (ScreenTabHistorySync:1044-1052).
        return null;
    }
}
