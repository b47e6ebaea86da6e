package org.fenvavia.imsdroid.CallHistory.model;

import androidx.annotation.NonNull;
import androidx.room.Entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One call record, as sent by the call history REST request and as stored in the local Room
 * table. The server identifies an entry by its cdr_date and cdr_id, so the pair is the primary
 * key: the same entries come back on every poll and replace the stored rows.
 */
@Entity(tableName = "call_history_table", primaryKeys = {"cdr_date", "cdr_id"})
public class CallHistoryEvent {

    @NonNull
    @SerializedName("cdr_date")
    @Expose
    private String cdr_date = "";
    @NonNull
    @SerializedName("cdr_id")
    @Expose
    private String cdr_id = "";
    @SerializedName("sessionId")
    @Expose
    private String sessionId;
    /**
     * URL-encoded, decoded by the screen.
     */
    @SerializedName("firstName")
    @Expose
    private String firstName;
    @SerializedName("lastName")
    @Expose
    private String lastName;
    @SerializedName("alreadyInContact")
    @Expose
    private boolean alreadyInContact;
    @SerializedName("callNumber")
    @Expose
    private String callNumber;
    @SerializedName("callNumberToDisplay")
    @Expose
    private String callNumberToDisplay;
    @SerializedName("callType")
    @Expose
    private String callType;
    /**
     * Start of the call in seconds since the epoch.
     */
    @SerializedName("dateTime")
    @Expose
    private Long dateTime;
    /**
     * Local column, filled from dateTime before the row is stored.
     */
    private String readable_date;

    @NonNull
    public String getCdr_date() {
        return cdr_date;
    }

    public void setCdr_date(@NonNull String cdr_date) {
        this.cdr_date = cdr_date;
    }

    @NonNull
    public String getCdr_id() {
        return cdr_id;
    }

    public void setCdr_id(@NonNull String cdr_id) {
        this.cdr_id = cdr_id;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public boolean getAlreadyInContact() {
        return alreadyInContact;
    }

    public void setAlreadyInContact(boolean alreadyInContact) {
        this.alreadyInContact = alreadyInContact;
    }

    public String getCallNumber() {
        return callNumber;
    }

    public void setCallNumber(String callNumber) {
        this.callNumber = callNumber;
    }

    public String getCallNumberToDisplay() {
        return callNumberToDisplay;
    }

    public void setCallNumberToDisplay(String callNumberToDisplay) {
        this.callNumberToDisplay = callNumberToDisplay;
    }

    public String getCallType() {
        return callType;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public Long getDateTime() {
        return dateTime;
    }

    public void setDateTime(Long dateTime) {
        this.dateTime = dateTime;
    }

    public String getReadable_date() {
        return readable_date;
    }

    public void setReadable_date(String readable_date) {
        this.readable_date = readable_date;
    }
}
