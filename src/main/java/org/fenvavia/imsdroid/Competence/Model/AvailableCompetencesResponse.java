/*
 * Gson model of one entry of the available competences list; competence stays null when its key is
 * absent.
 */
package org.fenvavia.imsdroid.Competence.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One competence offered by the service.
 */
public class AvailableCompetencesResponse {

    @SerializedName("competence")
    @Expose
    private String competence;

    public String getCompetence() {
        return competence;
    }
}
