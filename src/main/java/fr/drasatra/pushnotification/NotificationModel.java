/*
 * Plain holder that Gson fills from a JSON notification payload: each field maps to the JSON key
 * named in its @SerializedName, and keys missing from the JSON leave that field null.
 */
package fr.drasatra.pushnotification;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class NotificationModel {

    @SerializedName("calls")
    @Expose
    private List<Call> calls = null;
    @SerializedName("contacts")
    @Expose
    private Contacts contacts;
    @SerializedName("prepaid")
    @Expose
    private List<Prepaid> prepaid = null;
    @SerializedName("callHistory")
    @Expose
    private CallHistory callHistory;
    @SerializedName("videoMessaging")
    @Expose
    private VideoMessaging videoMessaging;
    @SerializedName("provisioning")
    @Expose
    private Provisioning provisioning;

    public List<Call> getCalls() {
        return calls;
    }

    public void setCalls(List<Call> calls) {
        this.calls = calls;
    }

    public Contacts getContacts() {
        return contacts;
    }

    public void setContacts(Contacts contacts) {
        this.contacts = contacts;
    }

    public List<Prepaid> getPrepaid() {
        return prepaid;
    }

    public void setPrepaid(List<Prepaid> prepaid) {
        this.prepaid = prepaid;
    }

    public CallHistory getCallHistory() {
        return callHistory;
    }

    public void setCallHistory(CallHistory callHistory) {
        this.callHistory = callHistory;
    }

    public VideoMessaging getVideoMessaging() {
        return videoMessaging;
    }

    public void setVideoMessaging(VideoMessaging videoMessaging) {
        this.videoMessaging = videoMessaging;
    }

    public Provisioning getProvisioning() {
        return provisioning;
    }

    public void setProvisioning(Provisioning provisioning) {
        this.provisioning = provisioning;
    }

    /**
     * Only the caller is read from each call entry, kept as raw text with no parsing.
     */
    public class Call {

        @SerializedName("caller")
        @Expose
        private String caller;

        public String getCaller() {
            return caller;
        }

        public void setCaller(String caller) {
            this.caller = caller;
        }

    }

    /**
     * Has no fields, so anything under "contacts" is dropped; the field only shows whether the key
     * was present and not null.
     */
    public class Contacts {

    }

    /**
     * Both values stay strings; no numeric parsing happens here, so callers must convert them.
     */
    public class Prepaid {

        @SerializedName("increase")
        @Expose
        private String increase;
        @SerializedName("units")
        @Expose
        private String units;

        public String getIncrease() {
            return increase;
        }

        public void setIncrease(String increase) {
            this.increase = increase;
        }

        public String getUnits() {
            return units;
        }

        public void setUnits(String units) {
            this.units = units;
        }

    }

    public class CallHistory {

    }

    public class VideoMessaging {

    }

    public class Provisioning {

    }

}
