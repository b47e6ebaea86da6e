/*
 * Request body for posting survey answers: a list of SatisfactionSurvey entries serialized under
 * the "satisfactionSurvey" key.
 */
package org.fenvavia.imsdroid.SatisfactionSurvey.RetrofitModel.PostForm;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PostSurveyForm {

    @SerializedName("satisfactionSurvey")
    @Expose
    private ArrayList<SatisfactionSurvey> satisfactionSurveyList = null;

    public ArrayList<SatisfactionSurvey> getSatisfactionSurveyList() {
        return satisfactionSurveyList;
    }

    public void setSatisfactionSurvey(ArrayList<SatisfactionSurvey> satisfactionSurvey) {
        this.satisfactionSurveyList = satisfactionSurvey;
    }

    /**
     * The list is created on the first add, so until then the field stays null and Gson's default
     * settings leave the key out of the JSON.
     */
    public void addSatisfactionSurvey(SatisfactionSurvey satisfactionSurvey){
        if(this.satisfactionSurveyList==null){
            this.satisfactionSurveyList = new ArrayList<>();
        }
        this.satisfactionSurveyList.add(satisfactionSurvey);
    }
}
