/*
 * Gson model of the video mail settings reply: the "response" object maps to the nested Settings,
 * whose boxed fields stay null when a key is missing.
 */
package org.fenvavia.imsdroid.Model.VideoMailSettings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Video mail settings of a user.
 */
public class VideoMailSettingsResponse {

    @SerializedName("response")
    @Expose
    private Settings response;

    public Settings getResponse() {
        return response;
    }

    public static class Settings {
        /**
         * Boolean rather than boolean, so a missing key reads as null instead of false.
         */
        @SerializedName("enabled")
        @Expose
        private Boolean enabled;
        @SerializedName("activeNotification")
        @Expose
        private Boolean activeNotification;
        /**
         * Seconds of ringing before the call goes to video mail.
         */
        @SerializedName("divertTimeout")
        @Expose
        private String divertTimeout;

        public Boolean getEnabled() {
            return enabled;
        }

        public Boolean getActiveNotification() {
            return activeNotification;
        }

        /**
         * A string here, while the matching PUT takes divertTimeout as an Integer of seconds.
         */
        public String getDivertTimeout() {
            return divertTimeout;
        }
    }
}
