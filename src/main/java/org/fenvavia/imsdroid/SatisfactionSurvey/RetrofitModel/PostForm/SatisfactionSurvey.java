package org.fenvavia.imsdroid.SatisfactionSurvey.RetrofitModel.PostForm;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One answer of a survey form: the id of the form item and the value given.
 */
public class SatisfactionSurvey {

    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("value")
    @Expose
    private String value;

    public SatisfactionSurvey(Integer id, String value) {
        this.id = id;
        this.value = value;
    }
}
