package org.fenvavia.imsdroid.Prepaid.Retrofit;

import io.reactivex.rxjava3.core.Observable;

import org.fenvavia.imsdroid.Prepaid.Model.BalanceModel;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface PrepaidService {

    /**
     * Balance of the account the hash belongs to.
     */
    @GET("/prepaid/balance")
    Observable<BalanceModel> getBalanceDisposable(@Query("hashTemp") String hashTemp);
}
