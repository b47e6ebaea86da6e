package org.fenvavia.imsdroid.Competence.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One competence (skill) of the user.
 */
public class Response {

    @SerializedName("competence")
    @Expose
    private String competence;
    /**
     * "Out" for the competence the user asks for.
     */
    @SerializedName("typeComp")
    @Expose
    private String typeComp;

    public String getCompetence() {
        return competence;
    }

    public String getTypeComp() {
        return typeComp;
    }
}
