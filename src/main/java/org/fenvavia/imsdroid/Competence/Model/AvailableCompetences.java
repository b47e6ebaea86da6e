/*
 * Gson model of the available competences reply: the list under the "response" key, null when the
 * key is missing.
 */
package org.fenvavia.imsdroid.Competence.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Competences the service offers in the requested state.
 */
public class AvailableCompetences {

    @SerializedName("response")
    @Expose
    private List<AvailableCompetencesResponse> response;

    public List<AvailableCompetencesResponse> getResponse() {
        return response;
    }
}
