/*
 * Small string helpers that accept null; nullValue returns the text "(null)", not null.
 */
package org.fenvavia.ngn.utils;

public class NgnStringUtils {

    public static String emptyValue() {
        return "";
    }

    public static String nullValue() {
        return "(null)";
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean equals(String s1, String s2, boolean ignoreCase) {
        if (s1 == null || s2 == null) {
            // Two nulls count as equal; a null never equals a string.
            return s1 == s2;
        }
        return ignoreCase ? s1.equalsIgnoreCase(s2) : s1.equals(s2);
    }

    /**
     * Returns defaultValue when value is not a decimal integer.
     */
    public static int parseInt(String value, int defaultValue) {
        try {
            // Null or out-of-range text, such as "99999999999", also throws NumberFormatException
            // here and so gives defaultValue.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
