/*
 * Form fragment whose only screen action is ADD: onCreate copies the arguments into fields before
 * onCreateView prefills the phone field from them, and the save click sends the add request,
 * inserts the local row, then removes the fragment.
 */
package org.fenvavia.imsdroid.Fragments;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import fr.drasatra.canvrs.R;
import fr.drasatra.djanah.DjanahContactProvider;

import org.fenvavia.imsdroid.Services.Impl.DjanahContactsService;
import org.fenvavia.imsdroid.Utils.RequestIdentifier;

/**
 * Details of one contact, shown in the contacts tab. Arguments: "screenaction" (ScreenAction) and,
 * for ADD, the "phoneNumber" to prefill. Saving an added contact sends it to the server's list and
 * stores it in DjanahContactProvider (a contact without a name is named by its number), then
 * closes the form.
 */
public class DetailContactFragment extends Fragment {
    private static final String TAG = DetailContactFragment.class.getCanonicalName();

    public enum ScreenAction {
        ADD
    }

    /**
     * Defaults kept when the arguments are missing or of the wrong type: ADD and an empty number.
     */
    private ScreenAction mScreenAction = ScreenAction.ADD;
    private String mPhoneNumber = "";

    public DetailContactFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // instanceof is false for null too, so a missing or foreign value keeps the default.
            if (args.getSerializable("screenaction") instanceof ScreenAction) {
                mScreenAction = (ScreenAction) args.getSerializable("screenaction");
            }
            // Only a present number replaces the empty default, so mPhoneNumber is never null when
            // setText uses it.
            if (args.getString("phoneNumber") != null) {
                mPhoneNumber = args.getString("phoneNumber");
            }
        }
        Log.d(TAG, "onCreate " + mScreenAction + " " + mPhoneNumber);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_detail_contact, container, false);
        final EditText name = view.findViewById(R.id.detail_contact_name);
        final EditText phone = view.findViewById(R.id.detail_contact_phone);
        phone.setText(mPhoneNumber);
        view.findViewById(R.id.detail_contact_save).setOnClickListener(v -> {
            String number = phone.getText().toString().trim();
            // A blank number saves nothing and leaves the form open.
            if (number.isEmpty()) {
                return;
            }
            String contactName = name.getText().toString().trim();
            ContentValues values = new ContentValues();
            // A blank name falls back to the number: name "" and phone "0123" store "0123" as
            // both.
            values.put("DJANAH_CONTACT_NAME", contactName.isEmpty() ? number : contactName);
            values.put("DJANAH_CONTACT_MAIN_PHONE", number);
            // Uri.encode escapes spaces and & in the name and number, so they stay inside their
            // query values; the name sent is the same fallback stored locally.
            DjanahContactsService.request(requireContext(), RequestIdentifier.RequestType.GET_ADD_CONTACT, "&addContact&name="
                    + Uri.encode(values.getAsString("DJANAH_CONTACT_NAME")) + "&main_phone=" + Uri.encode(number), null);
            requireContext().getContentResolver().insert(DjanahContactProvider.CONTENT_URI, values);
            // Removes this fragment from its parent manager, closing the form after the save.
            getParentFragmentManager().beginTransaction().remove(this).commit();
        });
        return view;
    }
}
