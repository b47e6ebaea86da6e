package org.fenvavia.imsdroid.Services.Impl.FCM.retrofit;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Query;

/**
 * Push notification registrations on the service API server (RetrofitClient).
 */
public interface RestNotificationService {

    /**
     * Stops pushes to this device token (platform "android").
     */
    @DELETE("/notifications/registration")
    Call<APIBasicResponse> deleteRegistration(@Query("token") String token, @Query("platform") String platform, @Query("hashTemp") String hashTemp);
}
