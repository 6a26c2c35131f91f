/*
 * Builds a Retrofit client for a shoebox device and returns the ShoeboxService serial request as
 * an Observable, parsing the reply with the SimpleXML converter. execute turns a bare host name
 * into a base URL with the device port, and hands a value that already starts with a scheme
 * straight to executeWithUrl. Each call builds a new client.
 */
package com.ixtevio.kwiltkit.domain;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

import rx.Observable;

/**
 * Network call to fetch a shoeboxes serial number
 */

public class GetShoeboxSerial {

    private static final String BASE_URL_TEMPLATE = "http://%s:%s";
    private static final int MEDIA_CONNECT_PORT = 42080;

    public Observable<ShoeboxSerialGetResponse> execute(String shoeboxName) {

        if (shoeboxName.startsWith("http://") || shoeboxName.startsWith("https://")) {
            return executeWithUrl(shoeboxName);
        }
        String baseUrl = String.format(BASE_URL_TEMPLATE, shoeboxName, Integer.getInteger("kwilt.device.port", MEDIA_CONNECT_PORT));
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(SimpleXmlConverterFactory.create())
                .build();

        ShoeboxService kwiltService = retrofit.create(ShoeboxService.class);

        // Nothing is sent until the Observable is subscribed; because the adapter is created
        // without a scheduler, the request runs on the subscribing thread.
        Observable<ShoeboxSerialGetResponse> kwiltResponseObservable = kwiltService.getShoeboxSerial();

        return kwiltResponseObservable;
    }

    public Observable<ShoeboxSerialGetResponse> executeWithUrl(String baseUrl) {

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(SimpleXmlConverterFactory.create())
                .build();

        ShoeboxService kwiltService = retrofit.create(ShoeboxService.class);

        Observable<ShoeboxSerialGetResponse> kwiltResponseObservable = kwiltService.getShoeboxSerial();

        return kwiltResponseObservable;
    }
}
