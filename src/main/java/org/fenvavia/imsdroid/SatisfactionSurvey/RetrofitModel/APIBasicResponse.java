/*
 * Gson model for a basic API reply holding an HTTP status code, a boolean outcome and a comment,
 * each mapped to the JSON key named in its annotation.
 */
package org.fenvavia.imsdroid.SatisfactionSurvey.RetrofitModel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class APIBasicResponse<V> {

    /**
     * Boxed types let a key that is missing from the JSON stay null instead of becoming 0 or
     * false, so callers must null-check before unboxing.
     */
    @SerializedName("http_response_code")
    @Expose
    private Integer httpResponseCode;
    @SerializedName("response")
    @Expose
    private Boolean response;
    @SerializedName("comment")
    @Expose
    private String comment;

    public Integer getHttpResponseCode() {
        return httpResponseCode;
    }

    public void setHttpResponseCode(Integer httpResponseCode) {
        this.httpResponseCode = httpResponseCode;
    }

    public Boolean getResponse() {
        return response;
    }

    public void setResponse(Boolean response) {
        this.response = response;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
