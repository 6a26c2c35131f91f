/*
 * Asks a device for its network status over HTTP. Each call builds a new Retrofit client with an
 * RxJava call adapter and Gson conversion and returns the ShoeboxService request as an Observable.
 * One variant builds the base URL from a host and the media port; the other takes a full base URL.
 */
package com.ixtevio.kwiltkit.domain;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;

/**
 * @exclude
 */
public class GetNetworkStatus {

    /**
     * Default port, used unless the system property "kwilt.device.port" holds an integer.
     */
    private static final int MEDIA_CONNECT_PORT = 42080;
    private static final String BASE_URL_TEMPLATE = "http://%s:%s";

    public Observable<GetNetworkStatusResponse> execute(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(String.format(BASE_URL_TEMPLATE, baseUrl, Integer.getInteger("kwilt.device.port", MEDIA_CONNECT_PORT)))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ShoeboxService.class)
                .getNetworkStatus();
    }

    /**
     * baseUrl is passed through unchanged and must include the scheme; Retrofit throws
     * IllegalArgumentException for a string it cannot parse as a URL.
     */
    public Observable<GetNetworkStatusResponse> executeWithUrl(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ShoeboxService.class)
                .getNetworkStatus();
    }


}
