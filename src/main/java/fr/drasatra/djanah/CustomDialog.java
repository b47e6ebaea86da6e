package fr.drasatra.djanah;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Message box with one or two buttons. An icon of 0 or a null title shows none, a null negative
 * text shows only the positive button.
 */
public class CustomDialog {

    public static AlertDialog show(Context context, int iconRes, String title, String message,
                                   String positiveText, DialogInterface.OnClickListener positive,
                                   String negativeText, DialogInterface.OnClickListener negative) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (iconRes != 0) {
            builder.setIcon(iconRes);
        }
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setPositiveButton(positiveText, positive);
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, negative);
        }
        return builder.show();
    }
}
