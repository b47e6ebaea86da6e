/*
 * Returns a Retrofit instance with a Gson converter for the base URL stored under
 * "IVES_SERVICE_API.". It returns null while that URL is empty. The instance is cached in a static
 * field on the first call with a URL. Every call still reads the configuration and builds a fresh
 * OkHttpClient, but only the first build's client is used. Later calls return that first instance
 * even if the stored URL has since changed.
 */
package org.fenvavia.imsdroid.Utils;

import com.google.common.util.concurrent.RateLimiter;

import fr.drasatra.engine.Engine;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.fenvavia.ngn.services.INgnConfigurationService;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {
    private static Retrofit retrofit = null;
    private static final String TAG = RetrofitClient.class.getCanonicalName();
    private static INgnConfigurationService mConfigurationService;

    public static Retrofit getRetrofitInstance() {
        mConfigurationService = Engine.getInstance().getConfigurationService();
        String SERVICE_API = mConfigurationService.getString("IVES_SERVICE_API.", "");

        // An empty URL returns null even when an instance was built earlier, so callers must
        // handle null.
        if(SERVICE_API.length()>0){
            Dispatcher dispatcher = new Dispatcher();
            // At most two requests from this client run at once. Others queue in the dispatcher.
            dispatcher.setMaxRequests(2);

               Interceptor interceptor = new Interceptor() {
                    // Allows two permits per second. acquire() blocks the calling network thread
                    // until a permit is free, so a burst of five requests spreads over about two
                    // seconds.
                    private RateLimiter rateLimiter = RateLimiter.create(2);
                    public Response intercept(Chain chain) throws IOException {
                        rateLimiter.acquire();
                        return chain.proceed(chain.request());
                    }
                };
            // Connect, write and read each time out after 30 seconds.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .dispatcher(dispatcher)
                    .addNetworkInterceptor(interceptor)
                    .build();

            if (retrofit==null) {
                // Retrofit's builder throws IllegalArgumentException if the stored base URL does
                // not end with "/".
                retrofit = new Retrofit.Builder()
                        .baseUrl(SERVICE_API)
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(client)
                        .build();
            }

            return retrofit;
        }else
            return null;
    }
}
