/*
 * Builds an AlertDialog from texts kept in the fragment's arguments and sends its button clicks to
 * the host activity. The host is captured in onAttach, which runs before onCreateDialog, so the
 * click listeners can reach it. The texts are read from the arguments rather than held in fields,
 * so a dialog the system recreates shows the same texts.
 */
package org.fenvavia.imsdroid.Utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Message dialog with up to three buttons; a null text leaves out the title or that button.
 * Button clicks are reported to the host activity, which must implement
 * CustomDialogFragmentListener.
 */
public class CustomDialogFragment extends DialogFragment {
    private static final String TAG = CustomDialogFragment.class.getCanonicalName();
    /**
     * Keys shared by the five-text constructor, which writes them, and onCreateDialog, which reads
     * them.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE = "positive";
    private static final String ARG_NEGATIVE = "negative";
    private static final String ARG_NEUTRAL = "neutral";

    public interface CustomDialogFragmentListener {
        void onDialogPositiveClick(DialogFragment dialogFragment);

        void onDialogNegativeClick(DialogFragment dialogFragment);

        void onDialogNeutralClick(DialogFragment dialogFragment);
    }

    /**
     * Stays null when the host does not implement the interface; button clicks are then ignored.
     */
    private CustomDialogFragmentListener mListener;

    /**
     * Used by the system when the fragment is recreated; the texts come back from the arguments.
     */
    public CustomDialogFragment() {
    }

    /**
     * The texts go into the arguments Bundle, so the no-argument constructor can restore them when
     * the fragment is recreated.
     */
    public CustomDialogFragment(String title, String message, String positive, String negative, String neutral) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_POSITIVE, positive);
        args.putString(ARG_NEGATIVE, negative);
        args.putString(ARG_NEUTRAL, neutral);
        setArguments(args);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host without the interface is only logged, with no exception, so the dialog still
        // shows but its buttons report nothing.
        if (context instanceof CustomDialogFragmentListener) {
            mListener = (CustomDialogFragmentListener) context;
        } else {
            Log.e(TAG, "onAttach: " + context + " does not implement CustomDialogFragmentListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A fragment built with the no-argument constructor and never given arguments gets an
        // empty Bundle, so every text is null: no message, no title and no buttons.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        // The message is set even when null, unlike the title and buttons.
        builder.setMessage(args.getString(ARG_MESSAGE));
        if (args.getString(ARG_TITLE) != null) {
            builder.setTitle(args.getString(ARG_TITLE));
        }
        if (args.getString(ARG_POSITIVE) != null) {
            builder.setPositiveButton(args.getString(ARG_POSITIVE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Checked on each click, because mListener may never have been set.
                    if (mListener != null) {
                        mListener.onDialogPositiveClick(CustomDialogFragment.this);
                    }
                }
            });
        }
        if (args.getString(ARG_NEGATIVE) != null) {
            builder.setNegativeButton(args.getString(ARG_NEGATIVE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mListener != null) {
                        mListener.onDialogNegativeClick(CustomDialogFragment.this);
                    }
                }
            });
        }
        if (args.getString(ARG_NEUTRAL) != null) {
            builder.setNeutralButton(args.getString(ARG_NEUTRAL), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mListener != null) {
                        mListener.onDialogNeutralClick(CustomDialogFragment.this);
                    }
                }
            });
        }
        return builder.create();
    }
}
