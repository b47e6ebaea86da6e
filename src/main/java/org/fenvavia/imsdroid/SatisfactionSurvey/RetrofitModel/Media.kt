/*
 * Gson-mapped media entry read from the mime_type and url JSON keys.
 */
package org.fenvavia.imsdroid.SatisfactionSurvey.RetrofitModel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Media {
    /**
     * Both fields are typed Any?, so Gson accepts whatever JSON value arrives.
     */
    @SerializedName("mime_type")
    @Expose
     var mimeType: Any? = null
    @SerializedName("url")
    @Expose
     var url: Any? = null
}
