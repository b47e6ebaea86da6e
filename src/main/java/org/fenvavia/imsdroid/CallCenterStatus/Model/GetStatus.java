package org.fenvavia.imsdroid.CallCenterStatus.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Call center status reply.
 */
public class GetStatus {

    @SerializedName("http_response_code")
    @Expose
    private Integer httpResponseCode;
    @SerializedName("response")
    @Expose
    private StatusResponse response;

    public Integer getHttpResponseCode() {
        return httpResponseCode;
    }

    public StatusResponse getResponse() {
        return response;
    }

    public static class StatusResponse {
        /**
         * Group name to either an object of queue name to {"availableagentcount", "waitingusers"},
         * or a non-object value when the group is closed. Gson reads the counts as decimals.
         */
        @SerializedName("callCenterStatus")
        @Expose
        private Map<String, Object> callCenterStatus;

        public Map<String, Object> getCallCenterStatus() {
            return callCenterStatus;
        }
    }
}
