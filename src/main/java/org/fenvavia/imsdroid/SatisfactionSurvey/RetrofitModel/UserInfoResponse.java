package org.fenvavia.imsdroid.SatisfactionSurvey.RetrofitModel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * User profile returned by the accounts info request, wrapped in {@link Response}.
 */
public class UserInfoResponse {

    @SerializedName("profil_name")
    @Expose
    private String profilName;

    public String getProfilName() {
        return profilName;
    }
}
