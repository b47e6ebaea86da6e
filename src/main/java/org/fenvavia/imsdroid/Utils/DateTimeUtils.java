package org.fenvavia.imsdroid.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtils {

    private static final String HUMAN_READABLE_DATE_FORMAT = "dd/MM/yyyy HH:mm";

    /**
     * Formats a time in milliseconds since the epoch in the device's time zone, e.g.
     * "13/09/2020 14:26".
     */
    public static String getHumanReadableDateString(Long p_timeInMillis) {
        return new SimpleDateFormat(HUMAN_READABLE_DATE_FORMAT, Locale.getDefault()).format(new Date(p_timeInMillis));
    }
}
