package org.fenvavia.imsdroid.Utils;

import android.app.Activity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

/**
 * Binds the keys of a dialer keypad. Each key is a TextView (e.g. a Button) showing its digit and,
 * on a second smaller line, its letters. The key's tag is the int given, which the click listeners
 * parse back through getTag().toString().
 */
public class DialerUtils {
    private static final String TAG = DialerUtils.class.getCanonicalName();

    public static void setDialerTextButton(Activity activity, int viewId, String digit, String letters, int tag, View.OnClickListener listener) {
        setDialerTextButton(activity.findViewById(viewId), digit, letters, tag, listener);
    }

    public static void setDialerTextButton(View button, String digit, String letters, int tag, View.OnClickListener listener) {
        if (button == null) {
            Log.e(TAG, "setDialerTextButton: no key view for digit " + digit);
            return;
        }
        if (button instanceof TextView) {
            ((TextView) button).setText(getKeyText(digit, letters));
        }
        button.setTag(tag);
        button.setOnClickListener(listener);
    }

    /**
     * "2" and "ABC" give "2\nABC" with the letters at 60 % size; empty letters give the digit only.
     */
    private static CharSequence getKeyText(String digit, String letters) {
        if (letters == null || letters.length() == 0) {
            return digit;
        }
        SpannableString text = new SpannableString(digit + "\n" + letters);
        text.setSpan(new RelativeSizeSpan(0.6f), digit.length() + 1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }
}
