/*
 * A Builder with chained setters holds sixteen values until init copies all of them into the
 * public statics of ScreenServiceModule, where the screen service reads them. A value set on the
 * builder has no effect before init. The eight class fields name activities as Class objects, the
 * same form IScreenService.show takes. init can be called again, and it then replaces the whole
 * set.
 */
package fr.drasatra.screen;

import android.app.Activity;

/**
 * Settings of the screen service given by the application at start: the screen classes, the
 * main layout that hosts them, the exit dialog and the web application's host.
 */
public class ScreenServiceModule {
    /**
     * Each class field holds the activity class given to the setter of the same name; one that was
     * never set stays null.
     */
    public static Class<? extends Activity> classScreenAV;
    public static Class<? extends Activity> classDialer;
    public static Class<? extends Activity> classLogin;
    public static Class<? extends Activity> classMain;
    public static Class<? extends Activity> classContacts;
    public static Class<? extends Activity> classHistory;
    public static Class<? extends Activity> classVideoMail;
    public static Class<? extends Activity> classBooking;
    public static int ACTION_NONE;
    /**
     * False unless the builder set it, since the boolean default carries through init.
     */
    public static boolean rememberLastTab;
    /**
     * Resource id of the hosting layout. Like every int here, it is 0 if its setter was never
     * called before init.
     */
    public static int mainLayoutID;
    /**
     * Theme id and texts of the exit dialog; the three strings stay null unless they were set.
     */
    public static int exitAlertDialogThemeID;
    public static String exitAlertDialogText;
    public static String exitAlertDialogYes;
    public static String exitAlertDialogNo;
    public static String mobappURL;

    /**
     * Holds private copies of the sixteen fields so the values can be gathered in any order before
     * init.
     */
    public static class Builder {
        private Class<? extends Activity> classScreenAV;
        private Class<? extends Activity> classDialer;
        private Class<? extends Activity> classLogin;
        private Class<? extends Activity> classMain;
        private Class<? extends Activity> classContacts;
        private Class<? extends Activity> classHistory;
        private Class<? extends Activity> classVideoMail;
        private Class<? extends Activity> classBooking;
        private int ACTION_NONE;
        private boolean rememberLastTab;
        private int mainLayoutID;
        private int exitAlertDialogThemeID;
        private String exitAlertDialogText;
        private String exitAlertDialogYes;
        private String exitAlertDialogNo;
        private String mobappURL;

        public Builder setClassScreenAV(Class<? extends Activity> cls) {
            classScreenAV = cls;
            return this;
        }

        public Builder setClassDialer(Class<? extends Activity> cls) {
            classDialer = cls;
            return this;
        }

        public Builder setClassLogin(Class<? extends Activity> cls) {
            classLogin = cls;
            return this;
        }

        public Builder setClassMain(Class<? extends Activity> cls) {
            classMain = cls;
            return this;
        }

        public Builder setClassContacts(Class<? extends Activity> cls) {
            classContacts = cls;
            return this;
        }

        public Builder setClassHistory(Class<? extends Activity> cls) {
            classHistory = cls;
            return this;
        }

        public Builder setClassVideoMail(Class<? extends Activity> cls) {
            classVideoMail = cls;
            return this;
        }

        public Builder setClassBooking(Class<? extends Activity> cls) {
            classBooking = cls;
            return this;
        }

        /**
         * Sets the builder's own ACTION_NONE field, which hides the static of the same name inside
         * Builder.
         */
        public Builder setACTION_NONE(int action) {
            ACTION_NONE = action;
            return this;
        }

        public Builder setRememberLastTab(boolean remember) {
            rememberLastTab = remember;
            return this;
        }

        public Builder setMainLayoutID(int id) {
            mainLayoutID = id;
            return this;
        }

        public Builder setExitAlertDialogThemeID(int id) {
            exitAlertDialogThemeID = id;
            return this;
        }

        public Builder setExitAlertDialogText(String text) {
            exitAlertDialogText = text;
            return this;
        }

        public Builder setExitAlertDialogYes(String text) {
            exitAlertDialogYes = text;
            return this;
        }

        public Builder setExitAlertDialogNo(String text) {
            exitAlertDialogNo = text;
            return this;
        }

        public Builder setMobAppURL(String url) {
            mobappURL = url;
            return this;
        }

        /**
         * Qualifies each target with ScreenServiceModule because the builder's fields share the
         * statics' names. Every static is overwritten, so unset classes and strings become null,
         * ints become 0 and the flag becomes false, even after an earlier init.
         */
        public void init() {
            ScreenServiceModule.classScreenAV = classScreenAV;
            ScreenServiceModule.classDialer = classDialer;
            ScreenServiceModule.classLogin = classLogin;
            ScreenServiceModule.classMain = classMain;
            ScreenServiceModule.classContacts = classContacts;
            ScreenServiceModule.classHistory = classHistory;
            ScreenServiceModule.classVideoMail = classVideoMail;
            ScreenServiceModule.classBooking = classBooking;
            ScreenServiceModule.ACTION_NONE = ACTION_NONE;
            ScreenServiceModule.rememberLastTab = rememberLastTab;
            ScreenServiceModule.mainLayoutID = mainLayoutID;
            ScreenServiceModule.exitAlertDialogThemeID = exitAlertDialogThemeID;
            ScreenServiceModule.exitAlertDialogText = exitAlertDialogText;
            ScreenServiceModule.exitAlertDialogYes = exitAlertDialogYes;
            ScreenServiceModule.exitAlertDialogNo = exitAlertDialogNo;
            ScreenServiceModule.mobappURL = mobappURL;
        }
    }
}
