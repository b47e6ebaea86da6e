package org.fenvavia.imsdroid.Retrofit;

import org.fenvavia.imsdroid.Model.VideoMailSettings.VideoMailSettingsResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Video mail settings of a user on the service API server (RetrofitClient).
 */
public interface VideoMailSettingsService {

    @GET("/accounts/{login}/videomail/settings")
    Call<VideoMailSettingsResponse> getVideoMailSettings(@Path("login") String login, @Query("hashTemp") String hashTemp);

    /**
     * Changes only the settings given: a null value leaves its parameter out of the request.
     * enabled and activeNotification are 1 or 0, divertTimeout is in seconds. The answer holds
     * the settings afterwards.
     */
    @PUT("/accounts/{login}/videomail/settings")
    Call<VideoMailSettingsResponse> setVideoMailSettings(@Path("login") String login, @Query("hashTemp") String hashTemp,
                                                         @Query("divertTimeout") Integer divertTimeout,
                                                         @Query("enabled") Integer enabled,
                                                         @Query("activeNotification") Integer activeNotification);
}
