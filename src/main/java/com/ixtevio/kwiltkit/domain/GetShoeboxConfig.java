/*
 * Requests the shoebox configuration through ShoeboxService with a Retrofit client that uses the
 * RxJava call adapter and Gson. execute builds an HTTP base URL from a host and a port, while
 * executeWithUrl takes the base URL as given.
 */
package com.ixtevio.kwiltkit.domain;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;

public class GetShoeboxConfig {

    private static final int MEDIA_CONNECT_PORT = 42080;
    private static  final String BASE_URL_TEMPLATE = "http://%s:%s/";

    public Observable<ShoeboxConfigGetResponse> execute(String apiHostRemote) {
        String baseUrl = String.format(BASE_URL_TEMPLATE, apiHostRemote, Integer.getInteger("kwilt.device.port", MEDIA_CONNECT_PORT));
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ShoeboxService shoeboxService = retrofit.create(ShoeboxService.class);
        return shoeboxService.getShoeboxConfig();

    }

    /**
     * Retrofit requires the base URL to end with "/", so callers must pass it in that form;
     * BASE_URL_TEMPLATE already does this for execute.
     */
    public Observable<ShoeboxConfigGetResponse> executeWithUrl(String baseUrl) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ShoeboxService shoeboxService = retrofit.create(ShoeboxService.class);
        return shoeboxService.getShoeboxConfig();
    }
}
