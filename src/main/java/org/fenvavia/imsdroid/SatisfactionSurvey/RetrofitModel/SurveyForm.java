/*
 * Gson model of a survey form reply; the "response" items keep the order of the JSON array, null
 * when absent.
 */
package org.fenvavia.imsdroid.SatisfactionSurvey.RetrofitModel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Survey form reply: its items, in display order.
 */
public class SurveyForm {

    @SerializedName("response")
    @Expose
    private List<SurveyFormContent> response;

    public List<SurveyFormContent> getResponse() {
        return response;
    }
}
