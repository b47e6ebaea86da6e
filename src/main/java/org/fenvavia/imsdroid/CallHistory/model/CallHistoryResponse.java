package org.fenvavia.imsdroid.CallHistory.model;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of the call history requests.
 */
public class CallHistoryResponse {

    @SerializedName("response")
    @Expose
    private List<CallHistoryEvent> response;

    public List<CallHistoryEvent> getResponse() {
        return response;
    }

    /**
     * The repository hashes this text to tell whether the list changed since the last request, so
     * it is built from the content (JSON form of the list), not from the object identity.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
