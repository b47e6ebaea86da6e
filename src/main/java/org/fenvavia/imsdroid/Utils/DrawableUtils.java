package org.fenvavia.imsdroid.Utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

/**
 * Resource and screen-size helpers. Resources looked up by name belong to the application
 * package of the given context.
 */
public class DrawableUtils {
    private static final String TAG = DrawableUtils.class.getCanonicalName();

    /**
     * Id of the drawable with this name, 0 when there is none.
     */
    public static int getDrawable(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (id == 0) {
            Log.e(TAG, "getDrawable: no drawable named " + name);
        }
        return id;
    }

    /**
     * Id of the array resource with this name (e.g. "text_size_small"), 0 when there is none.
     */
    public static int getArray(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "array", context.getPackageName());
        if (id == 0) {
            Log.e(TAG, "getArray: no array named " + name);
        }
        return id;
    }

    /**
     * Screen width in dp, the unit getSizeInPx converts from.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) (metrics.widthPixels / metrics.density);
    }

    /**
     * Converts a size in dp to pixels, e.g. 100 dp at density 2 gives 200.
     */
    public static int getSizeInPx(Context context, double sizeInDp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) sizeInDp,
                context.getResources().getDisplayMetrics()));
    }
}
