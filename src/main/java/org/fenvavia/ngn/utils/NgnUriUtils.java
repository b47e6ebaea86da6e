package org.fenvavia.ngn.utils;

public class NgnUriUtils {

    /**
     * User part of a SIP URI: "sip:alice@example.org;transport=udp" gives "alice". A value without
     * scheme or host is returned as it is.
     */
    public static String getUserName(String uri) {
        if (uri == null) {
            return null;
        }
        String user = uri.trim();
        if (user.startsWith("<") && user.endsWith(">")) {
            user = user.substring(1, user.length() - 1);
        }
        int colon = user.indexOf(':');
        if (user.startsWith("sip") && colon > 0) {
            user = user.substring(colon + 1);
        }
        int at = user.indexOf('@');
        if (at >= 0) {
            user = user.substring(0, at);
        }
        int semi = user.indexOf(';');
        if (semi >= 0) {
            user = user.substring(0, semi);
        }
        return user;
    }

    /**
     * The phone number of a SIP URI: its user part without visual separators, "+" kept.
     */
    public static String getValidPhoneNumber(String uri) {
        String user = getUserName(uri);
        return user == null ? null : user.replaceAll("[\\s\\-.()]", "");
    }
}
