package org.fenvavia.imsdroid.CallHistory.model;

/**
 * Reply of the call history delete requests: the same http_response_code / response / comment
 * body as the survey one.
 */
public class APIBasicResponse extends org.fenvavia.imsdroid.SatisfactionSurvey.RetrofitModel.APIBasicResponse<Void> {
}
