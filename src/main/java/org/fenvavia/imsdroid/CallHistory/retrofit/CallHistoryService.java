package org.fenvavia.imsdroid.CallHistory.retrofit;

import org.fenvavia.imsdroid.CallHistory.model.APIBasicResponse;
import org.fenvavia.imsdroid.CallHistory.model.CallHistoryResponse;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Call history of a user on the service API server (RetrofitClient).
 */
public interface CallHistoryService {

    @GET("/accounts/{login}/history/{callType}")
    Call<CallHistoryResponse> getCallHistory(@Path("login") String login, @Path("callType") String callType, @Query("hashTemp") String hashTemp);

    /**
     * Only the entries whose dateTime is at or after datetime (seconds since the epoch).
     */
    @GET("/accounts/{login}/history/{callType}")
    Call<CallHistoryResponse> getCallHistoryTimestamp(@Path("login") String login, @Path("callType") String callType, @Query("hashTemp") String hashTemp, @Query("datetime") String datetime);

    @DELETE("/accounts/{login}/history/{cdrDate}/{cdrId}")
    Call<APIBasicResponse> deleteOneEntry(@Path("login") String login, @Path("cdrDate") String cdrDate, @Path("cdrId") String cdrId, @Query("hashTemp") String hashTemp);

    @DELETE("/accounts/{login}/history")
    Call<APIBasicResponse> deleteAll(@Path("login") String login, @Query("hashTemp") String hashTemp);
}
