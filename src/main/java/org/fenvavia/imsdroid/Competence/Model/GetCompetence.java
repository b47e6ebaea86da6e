/*
 * Gson model of the user's competences reply: one Response per competence under "response", null
 * when absent.
 */
package org.fenvavia.imsdroid.Competence.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Competences (skills) of the user.
 */
public class GetCompetence {

    @SerializedName("response")
    @Expose
    private ArrayList<Response> response;

    public ArrayList<Response> getResponse() {
        return response;
    }
}
