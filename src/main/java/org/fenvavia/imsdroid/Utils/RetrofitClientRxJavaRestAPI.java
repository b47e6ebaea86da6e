/*
 * Returns a cached Retrofit instance for the URL stored under "IVES_REST_API.", using the same
 * fallback URL, lenient Gson converter, body logging, two-request dispatcher and two-per-second
 * limit as RetrofitClientRestAPI. It also registers RxJava3CallAdapterFactory, so service methods
 * can return RxJava types as well as Call. Its static cache is separate from
 * RetrofitClientRestAPI's. The two classes build distinct instances against the same URL, each
 * with its own dispatcher and rate limiter, so their limits add up.
 */
package org.fenvavia.imsdroid.Utils;

import android.util.Log;

import com.google.common.util.concurrent.RateLimiter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.drasatra.engine.Engine;

import java.io.IOException;

import okhttp3.Dispatcher;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.fenvavia.imsdroid.SatisfactionSurvey.RetrofitModel.BehaviourResponseDeserializer;
import org.fenvavia.imsdroid.SatisfactionSurvey.RetrofitModel.SurveyFormContent;
import org.fenvavia.ngn.services.INgnConfigurationService;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClientRxJavaRestAPI {
    private static final String TAG = RetrofitClientRxJavaRestAPI.class.getCanonicalName();
    private static Retrofit retrofit = null;
    private static INgnConfigurationService mConfigurationService;

    public static Retrofit getRetrofitInstance() {
        mConfigurationService = Engine.getInstance().getConfigurationService();
        String strREST_API = mConfigurationService.getString("IVES_REST_API.", "");

        if(strREST_API.length()>0) {Log.d(TAG, "getRetrofitInstance: URL DEFINED");
        } else {
            Log.d(TAG, "getRetrofitInstance: URL NOT DEFINED");
            // Fallback when no REST URL is stored, so this method never returns null.
            strREST_API = "https://rest-api.example";
        }

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

        // Log interceptor :
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        // The logger is added before the rate limiter and so wraps it as the outer network
        // interceptor.
        httpClient.networkInterceptors().add(logging);

        // Build client
        OkHttpClient client = httpClient.build();

        Dispatcher dispatcher = new Dispatcher();
        dispatcher.setMaxRequests(2);

        Interceptor interceptor = new Interceptor() {
            // Two permits per second for this instance alone, independent of the limiter in
            // RetrofitClientRestAPI.
            private RateLimiter rateLimiter = RateLimiter.create(2);
            public Response intercept(Chain chain) throws IOException {
                rateLimiter.acquire();
                return chain.proceed(chain.request());
            }
        };

        // Built only once. Later calls ignore the freshly built client, dispatcher and limiter.
        if (retrofit==null) {

            // Converter :
            Gson surveyGson = new GsonBuilder().setLenient().registerTypeAdapter(SurveyFormContent.class, new BehaviourResponseDeserializer()).create();
            retrofit = new Retrofit.Builder()
                    .baseUrl(strREST_API)
                    .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create(surveyGson))
                    .client(client.newBuilder().dispatcher(dispatcher).addNetworkInterceptor(interceptor).build())
                    .build();

        }
        return retrofit;
    }
}
