/*
 * Gson model for a survey form entry that is linked to another entry by id, with a condition type
 * and a condition value. BehaviourResponseDeserializer picks this subtype when the entry's
 * "behaviour" member is a JSON object, and these fields are read from the annotated keys at the
 * same level of that entry.
 */
package org.fenvavia.imsdroid.SatisfactionSurvey.RetrofitModel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BehaviourObject  extends SurveyFormContent{
    @SerializedName("linkedTo")
    @Expose
    private Integer linkedTo;

    @SerializedName("conditionType")
    @Expose
    private String conditionType;

    @SerializedName("conditionValue")
    @Expose
    private Integer conditionValue;


    public Integer getLinkedTo() {
        return linkedTo;
    }

    public void setLinkedTo(Integer id) {
        this.linkedTo = id;
    }
    public String getConditionType() {
        return conditionType;
    }

    public void setConditionType(String conditionType) {
        this.conditionType = conditionType;
    }

    public Integer getConditionValue() {
        return conditionValue;
    }

    public void setConditionValue(Integer id) {
        this.conditionValue = id;
    }

    /**
     * String concatenation prints null fields as "null", for example "linkedTo= 3 / conditionType=
     * null / conditionValue= null".
     */
    public String toString(){
        return "linkedTo= "+getLinkedTo()+" / conditionType= "+getConditionType()+" / conditionValue= "+getConditionValue();
    }
}
