package org.fenvavia.imsdroid.SatisfactionSurvey.RetrofitModel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One item of a survey form. BehaviourResponseDeserializer reads each item as a BehaviourObject
 * (shown only under the condition it carries) or a BehaviourString (always shown).
 */
public class SurveyFormContent {

    /**
     * What a BehaviourObject's linkedTo refers to.
     */
    @SerializedName("id")
    @Expose
    private Integer id;

    /**
     * Optional media of the question (e.g. a sign-language video).
     */
    @SerializedName("media")
    @Expose
    private Media media;

    public Integer getId() {
        return id;
    }

    public Media getMedia() {
        return media;
    }
}
