package org.fenvavia.imsdroid.Utils;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;

/**
 * RetrofitClient (same service API server, client and converter) plus an RxJava 3 call adapter,
 * so its services may return Observables. Returns null while IVES_SERVICE_API is empty.
 */
public class RetrofitClientRxJava {
    private static Retrofit retrofit = null;

    public static Retrofit getRetrofitInstance() {
        Retrofit serviceApiRetrofit = RetrofitClient.getRetrofitInstance();
        if (serviceApiRetrofit == null) {
            return null;
        }
        // Built once from the RetrofitClient instance, which itself keeps its first base URL.
        if (retrofit == null) {
            retrofit = serviceApiRetrofit.newBuilder()
                    .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
