package org.fenvavia.imsdroid.Competence.retrofit;

import io.reactivex.rxjava3.core.Observable;

import org.fenvavia.imsdroid.Competence.Model.AvailableCompetences;
import org.fenvavia.imsdroid.Competence.Model.GetCompetence;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Competences (skills) on the service API server. The Observable forms need RetrofitClientRxJava,
 * the Call forms work on RetrofitClient too.
 */
public interface CompetenceService {

    @GET("/accounts/{login}/competences")
    Observable<GetCompetence> getCompetenceDisposable(@Path("login") String login, @Query("hashTemp") String hashTemp);

    @GET("/accounts/{login}/competences")
    Call<GetCompetence> getCompetence(@Path("login") String login, @Query("hashTemp") String hashTemp);

    @GET("/accounts/{login}/competences/available")
    Observable<AvailableCompetences> getCompetenceAvailable(@Path("login") String login, @Query("hashTemp") String hashTemp, @Query("state") String state);

    /**
     * Sets the competence the user asks for; the answer is the user's competences afterwards.
     */
    @PUT("/accounts/{login}/competences")
    Call<GetCompetence> putCompetence(@Path("login") String login, @Query("hashTemp") String hashTemp, @Query("competence") String competence);
}
