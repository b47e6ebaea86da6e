package org.fenvavia.imsdroid.VideoMail.retrofit;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.reactivex.rxjava3.core.Observable;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * New (unread) video messages of a user on the service API server (RetrofitClientRxJava).
 */
public interface VideoMailService {

    @GET("/accounts/{login}/videomail/new")
    Observable<NewVideoMailResponse> getNewVideoMailDisposable(@Path("login") String login, @Query("hashTemp") String hashTemp);

    /**
     * Reply of getNewVideoMailDisposable: "response" is the number of new video messages.
     */
    class NewVideoMailResponse {
        @SerializedName("response")
        @Expose
        private int response;

        public int getResponseCount() {
            return response;
        }
    }
}
