/*
 * Gson envelope pairing a comment and HTTP status code with the nested UserInfoResponse payload.
 */
package org.fenvavia.imsdroid.SatisfactionSurvey.RetrofitModel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Response {
    @SerializedName("comment")
    @Expose
     var comment: String? = null
    @SerializedName("http_response_code")
    @Expose
     var httpResponseCode: Int? = null
    /**
     * Stays null when the reply carries no response key.
     */
    @SerializedName("response")
    @Expose
     var response: UserInfoResponse? = null
}
