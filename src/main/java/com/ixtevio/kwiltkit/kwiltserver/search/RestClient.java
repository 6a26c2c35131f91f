/*
 * Acts as a singleton that supplies the SearchService interface. getAPIService takes the shared
 * Retrofit instance from RetrofitHelper and asks it to create the service proxy, so the base URL
 * and converters come from whatever RetrofitHelper configures.
 */
package com.ixtevio.kwiltkit.kwiltserver.search;

import com.ixtevio.kwiltkit.domain.RetrofitHelper;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

public class RestClient {
    private static final String TAG = "RestClient";

    private static final RestClient ourInstance = new RestClient();


    private static final String BASE_DEV_URL = "https://cloud.app.example/api/";

    public static RestClient getDefault() {
        return ourInstance;
    }

    private RestClient() {
    }




    public SearchService getAPIService(OkHttpClient client) {
        Retrofit retrofit = RetrofitHelper.getRetrofit();
        return retrofit.create(SearchService.class);
    }
}
