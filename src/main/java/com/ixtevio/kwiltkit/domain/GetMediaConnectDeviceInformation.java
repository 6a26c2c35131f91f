/*
 * Builds a Retrofit client for a streamer device and returns the Observable from
 * StreamerService.getMediaConnectDeviceInformation. Responses are parsed as XML with SimpleXml and
 * exposed through the RxJava call adapter. execute derives the base URL from an IP address and a
 * port, while executeWithUrl takes a complete base URL.
 */
package com.ixtevio.kwiltkit.domain;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

import rx.Observable;

public class GetMediaConnectDeviceInformation {

    private static final String BASE_URL_TEMPLATE = "http://%s:%s";
    private static final int MEDIA_CONNECT_PORT = 42080;

    public Observable<MediaConnectDeviceResponse> execute(String ipAddress) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(String.format(BASE_URL_TEMPLATE, ipAddress, Integer.getInteger("kwilt.device.port", MEDIA_CONNECT_PORT)))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(SimpleXmlConverterFactory.create())
                .build();

        StreamerService streamerService = retrofit.create(StreamerService.class);
        return streamerService.getMediaConnectDeviceInformation();
    }

    public Observable<MediaConnectDeviceResponse> executeWithUrl(String url) {
        // Retrofit rejects a base URL that does not parse, and one with a path must end in "/". No
        // request is sent until the returned Observable is subscribed.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(SimpleXmlConverterFactory.create())
                .build();

        StreamerService streamerService = retrofit.create(StreamerService.class);
        return streamerService.getMediaConnectDeviceInformation();
    }
}
