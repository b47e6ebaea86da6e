/*
 * Builder setters store four values, and init copies them into the public statics of
 * NativeServiceModule. Until init runs, those statics stay null, 0 or false.
 */
package fr.drasatra.services;

import android.app.Activity;

/**
 * Settings of the native service given by the application at start.
 */
public class NativeServiceModule {
    /**
     * False unless the builder set it to true.
     */
    public static boolean extra_push_notification_active;
    /**
     * Kept apart from EngineModule.applicationID; setting one does not fill the other.
     */
    public static String applicationID;
    /**
     * Also kept apart from FCMNotifications.screenAVClass, since each is filled by its own
     * builder.
     */
    public static Class<? extends Activity> screenAVClass;
    public static int notificationIcon;

    public static class Builder {
        private boolean extra_push_notification_active;
        private String applicationID;
        private Class<? extends Activity> screenAVClass;
        private int notificationIcon;

        public Builder setExtra_push_notification_active(boolean active) {
            extra_push_notification_active = active;
            return this;
        }

        public Builder setApplicationID(String applicationID) {
            this.applicationID = applicationID;
            return this;
        }

        public Builder setScreenAVClass(Class<? extends Activity> screenAVClass) {
            this.screenAVClass = screenAVClass;
            return this;
        }

        public Builder setNotificationIcon(int notificationIcon) {
            this.notificationIcon = notificationIcon;
            return this;
        }

        /**
         * Replaces all four statics, including those the builder never set.
         */
        public void init() {
            NativeServiceModule.extra_push_notification_active = extra_push_notification_active;
            NativeServiceModule.applicationID = applicationID;
            NativeServiceModule.screenAVClass = screenAVClass;
            NativeServiceModule.notificationIcon = notificationIcon;
        }
    }
}
