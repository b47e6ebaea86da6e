package org.fenvavia.imsdroid.Services.Impl.FCM.retrofit;

/**
 * Reply of the push registration requests: the same http_response_code / response / comment body
 * as the survey one.
 */
public class APIBasicResponse extends org.fenvavia.imsdroid.SatisfactionSurvey.RetrofitModel.APIBasicResponse<Void> {
}
