/*
 * Fetches a shoebox device's wifi information through ShoeboxService and parses the reply as JSON
 * with Gson. execute expects a host name, while executeWithUrl takes a complete base URL; each
 * call builds its own Retrofit client.
 */
package com.ixtevio.kwiltkit.domain;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;

/**
 * Network call to fetch a shoeboxes wifi information
 */

public class GetShoeboxWifi {

    private static final String BASE_URL_TEMPLATE = "http://%s:%s";
    private static final int MEDIA_CONNECT_PORT = 42080;

    public Observable<ShoeboxWifiResponse> execute(String shoeboxName) {
        String baseUrl = String.format(BASE_URL_TEMPLATE, shoeboxName, Integer.getInteger("kwilt.device.port", MEDIA_CONNECT_PORT));
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ShoeboxService kwiltService = retrofit.create(ShoeboxService.class);

        Observable<ShoeboxWifiResponse> kwiltResponseObservable = kwiltService.getShoeboxWifi();

        return kwiltResponseObservable;
    }

    public Observable<ShoeboxWifiResponse> executeWithUrl(String baseUrl) {

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ShoeboxService kwiltService = retrofit.create(ShoeboxService.class);

        Observable<ShoeboxWifiResponse> kwiltResponseObservable = kwiltService.getShoeboxWifi();

        return kwiltResponseObservable;
    }
}
