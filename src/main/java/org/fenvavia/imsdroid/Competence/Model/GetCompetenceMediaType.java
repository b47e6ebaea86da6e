/*
 * Gson model of the user's competences with their media, listed under "response"; null when that
 * key is missing.
 */
package org.fenvavia.imsdroid.Competence.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetCompetenceMediaType {

    @SerializedName("response")
    @Expose
    private List<GetCompetenceMediaTypeResponse> response;

    public List<GetCompetenceMediaTypeResponse> getResponse() {
        return response;
    }
}
