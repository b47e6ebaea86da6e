/*
 * Declares one Retrofit GET that returns the call center status for a hash as an RxJava Observable
 * of GetStatus.
 */
package org.fenvavia.imsdroid.CallCenterStatus.retrofit;

import io.reactivex.rxjava3.core.Observable;

import org.fenvavia.imsdroid.CallCenterStatus.Model.GetStatus;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface CallCenterStatusService {

    @GET("/callcenter/status")
    Observable<GetStatus> getStatusDisposable(@Query("hashTemp") String hashTemp);
}
