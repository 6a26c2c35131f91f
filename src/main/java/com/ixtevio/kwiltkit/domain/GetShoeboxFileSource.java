/*
 * Downloads the raw body of a resource from the host described by a storage provider session,
 * authorised by the session's refresh token. The base URL comes from the session's scheme, host
 * and port, and the request runs on an OkHttp client with 60-second connect, write and read
 * timeouts. The Gson converter carries a custom deserializer for ShoeboxGetResponse.
 */
package com.ixtevio.kwiltkit.domain;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixtevio.kwiltkit.kwiltserver.providers.StorageProviderSession;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;

public class GetShoeboxFileSource {

    public Observable<ResponseBody> execute(Context context, String resource,
                                            StorageProviderSession session ) {
        String baseUrl;
        if (session.getScheme().equalsIgnoreCase("https") && session.getPort() == 443)
            baseUrl = String.format("%s://%s/", session.getScheme(), session.getHost());
        else
            baseUrl = String.format("%s://%s:%s/", session.getScheme(), session.getHost(),  session.getPort());

        Gson gson = new GsonBuilder()
                .registerTypeAdapter(ShoeboxGetResponse.class,
                        new ShoeboxGetResponse.ShoeboxGetResponseDeserilizer())
                .create();

        // A fresh client is built on every call, so these timeouts apply only to this request.
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS);

        Retrofit.Builder builder = new Retrofit.Builder()
                .client(httpClient.build())
                .baseUrl(baseUrl)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson));
        Retrofit retrofit = builder.build();

        ShoeboxService shoeboxService = retrofit.create(ShoeboxService.class);
        // The resource path and the refresh token are passed to getFileSource, and the Observable
        // emits the response body as a ResponseBody.
        return shoeboxService.getFileSource(resource, session.getRefreshToken());
    }
}
