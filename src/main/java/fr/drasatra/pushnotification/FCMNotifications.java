/*
 * FCMNotificationsBuilder gathers twelve values through chained setters, each of which returns the
 * builder, and init copies them all into the public statics at once. The push code reads those
 * statics: NotificationService builds the first call notification from the title, description,
 * icons and id, and Engine.closeNotification cancels it by the same id. Nothing reads the builder
 * itself, so a value takes effect only after init.
 */
package fr.drasatra.pushnotification;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

/**
 * Settings of the push notifications given by the application at start: the activities the
 * incoming-call notification opens, its id, texts and icons.
 */
public class FCMNotifications {
    public static Class<? extends Activity> intentClass;
    public static Class<? extends Activity> screenAVClass;
    /**
     * Shared id of the call notification: NotificationService posts under it and
     * Engine.closeNotification cancels it. A later notify with this id replaces the shown
     * notification rather than adding a second one.
     */
    public static int notif_push_incoming_call_id;
    public static Context context;
    /**
     * Copied into NotificationService.CONTENT_TITLE and used as the notification title.
     */
    public static String title;
    /**
     * Joined to the caller with a space to form the notification text, e.g. desc "Call from" and
     * caller "0601020304" give "Call from 0601020304". A null desc gives "null 0601020304" by
     * string concatenation.
     */
    public static String desc;
    /**
     * Resource id passed to setSmallIcon; an int left unset in the builder arrives here as 0.
     */
    public static int notificationIcon;
    public static Bitmap notificationLargeIcon;
    public static String contactListSortMethod;
    public static boolean formatToNationalNumber;
    public static Class<?> trampolineActivity;
    public static String applicationPackageName;

    public static class FCMNotificationsBuilder {
        private Class<? extends Activity> intentClass;
        private Class<? extends Activity> screenAVClass;
        private int notificationID;
        private Context context;
        private String title;
        private String desc;
        private int notificationIcon;
        private Bitmap notificationLargeIcon;
        private String contactListSortMethod;
        private boolean formatToNationalNumber;
        private Class<?> trampolineActivity;
        private String applicationPackageName;

        public FCMNotificationsBuilder setIntentClass(Class<? extends Activity> intentClass) {
            this.intentClass = intentClass;
            return this;
        }

        public FCMNotificationsBuilder setScreenAVClass(Class<? extends Activity> screenAVClass) {
            this.screenAVClass = screenAVClass;
            return this;
        }

        /**
         * Stored in notif_push_incoming_call_id, not in a field of its own name.
         */
        public FCMNotificationsBuilder setNotificationID(int notificationID) {
            this.notificationID = notificationID;
            return this;
        }

        public FCMNotificationsBuilder setContext(Context context) {
            this.context = context;
            return this;
        }

        public FCMNotificationsBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public FCMNotificationsBuilder setDesc(String desc) {
            this.desc = desc;
            return this;
        }

        public FCMNotificationsBuilder setNotificationIcon(int notificationIcon) {
            this.notificationIcon = notificationIcon;
            return this;
        }

        public FCMNotificationsBuilder setNotificationLargeIcon(Bitmap notificationLargeIcon) {
            this.notificationLargeIcon = notificationLargeIcon;
            return this;
        }

        public FCMNotificationsBuilder setContactListSortMethod(String contactListSortMethod) {
            this.contactListSortMethod = contactListSortMethod;
            return this;
        }

        public FCMNotificationsBuilder setFormatToNationalNumber(boolean formatToNationalNumber) {
            this.formatToNationalNumber = formatToNationalNumber;
            return this;
        }

        public FCMNotificationsBuilder setTrampolineActivity(Class<?> trampolineActivity) {
            this.trampolineActivity = trampolineActivity;
            return this;
        }

        public FCMNotificationsBuilder setApplicationPackageName(String applicationPackageName) {
            this.applicationPackageName = applicationPackageName;
            return this;
        }

        /**
         * Overwrites all twelve statics, so a field not set in the builder becomes null, 0 or
         * false even if an earlier init had set it.
         */
        public void init() {
            FCMNotifications.intentClass = intentClass;
            FCMNotifications.screenAVClass = screenAVClass;
            FCMNotifications.notif_push_incoming_call_id = notificationID;
            FCMNotifications.context = context;
            FCMNotifications.title = title;
            FCMNotifications.desc = desc;
            FCMNotifications.notificationIcon = notificationIcon;
            FCMNotifications.notificationLargeIcon = notificationLargeIcon;
            FCMNotifications.contactListSortMethod = contactListSortMethod;
            FCMNotifications.formatToNationalNumber = formatToNationalNumber;
            FCMNotifications.trampolineActivity = trampolineActivity;
            FCMNotifications.applicationPackageName = applicationPackageName;
        }
    }
}
