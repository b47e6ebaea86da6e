/*
 * Retrofit interface for the survey endpoints. getForm fetches a SurveyForm for a user id and a
 * language, and postForm sends a PostSurveyForm as a JSON body for a charging vector and a user
 * id. Both pass a hashTemp query parameter and return RxJava Observables.
 */
package org.fenvavia.imsdroid.SatisfactionSurvey.RetrofitService;

import io.reactivex.rxjava3.core.Observable;

import org.fenvavia.imsdroid.SatisfactionSurvey.RetrofitModel.PostForm.PostSurveyForm;
import org.fenvavia.imsdroid.SatisfactionSurvey.RetrofitModel.SurveyForm;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface GetFormService {
    @GET("/userapp/survey/form/{uid}/{lang}")
    Observable<SurveyForm> getForm(@Path("uid")String uid, @Path("lang")String lang, @Query("hashTemp")String hashTemp);

    @Headers("Content-Type: application/json")
    @POST("/userapp/survey/history/{chargingVector}/{uid}")
    Observable<Response<Void>> postForm(@Path("chargingVector") String chargingVector, @Path("uid")String uid, @Query("hashTemp")String hashTemp, @Body PostSurveyForm postform);
}
