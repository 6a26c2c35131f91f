/*
 * Builds a new Retrofit client on each call for a device reached over plain HTTP at the given IP,
 * on port 42080 unless the "kwilt.device.port" system property sets another. It returns the
 * ShoeboxService observable, and the RxJava adapter sends the request only when that observable is
 * subscribed.
 */
package com.ixtevio.kwiltkit.domain;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;

public class PostShoeboxWifi {
    private static final String BASE_URL_TEMPLATE = "http://%s:%s";
    private static final int MEDIA_CONNECT_PORT = 42080;

    public Observable<ShoeboxWifiPostResponse> execute(String ipAddress, ShoeboxWifiPostBody body) {

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(String.format(BASE_URL_TEMPLATE, ipAddress, Integer.getInteger("kwilt.device.port", MEDIA_CONNECT_PORT)))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ShoeboxService shoeboxService = retrofit.create(ShoeboxService.class);

        return shoeboxService.postShoeboxWifi(body);
    }
}
