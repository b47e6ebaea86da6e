/*
 * Retrofit endpoint that fetches account info as an RxJava Observable of the Response envelope.
 */
package org.fenvavia.imsdroid.SatisfactionSurvey.RetrofitService

import io.reactivex.rxjava3.core.Observable

import org.fenvavia.imsdroid.SatisfactionSurvey.RetrofitModel.Response

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface UserInfoService {
    /**
     * hashTemp goes into the query string, which Retrofit leaves out when it is null.
     */
    @GET("/accounts/{login}/info")
    fun getUserInfo(@Path("login") login: String?, @Query("hashTemp") hashTemp: String?): Observable<Response?>?
}
