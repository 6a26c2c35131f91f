/*
 * Sends a config PUT to a device. ipOrUrl is either a full URL used directly as the base URL or a
 * bare IP that is formatted with the device port. Each call builds its own Retrofit client, and
 * the request is sent when the returned observable is subscribed.
 */
package com.ixtevio.kwiltkit.domain;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;

public class PutShoeboxConfig {
    private static final String BASE_URL_TEMPLATE = "http://%s:%s";
    private static final int MEDIA_CONNECT_PORT = 42080;

    public Observable<ShoeboxConfigPutResponse> execute(String ipOrUrl, ShoeboxConfigPutBody body) {

        if(ipOrUrl.startsWith("http://")|| ipOrUrl.startsWith("https://")){
            return executeWithUrl(ipOrUrl,body);
        }

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(String.format(BASE_URL_TEMPLATE, ipOrUrl, Integer.getInteger("kwilt.device.port", MEDIA_CONNECT_PORT)))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ShoeboxService shoeboxService = retrofit.create(ShoeboxService.class);

        return shoeboxService.putShoeboxConfig(body);
    }

    /**
     * Retrofit's builder throws IllegalArgumentException for a base URL whose path does not end in
     * "/", so a URL with a path must end in a slash; a bare scheme, host and port is accepted.
     */
    public Observable<ShoeboxConfigPutResponse> executeWithUrl(String url, ShoeboxConfigPutBody body){
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ShoeboxService shoeboxService = retrofit.create(ShoeboxService.class);

        return shoeboxService.putShoeboxConfig(body);
    }
}
