/*
 * Requests the partition listing of a shoebox host described by a storage provider session. Both
 * execute overloads build the same base URL, a Gson converter with the ShoeboxGetResponse
 * deserializer, and a Retrofit on the OkHttp client from RetrofitHelper.getOkHttpClient. They
 * differ only in whether an extra token is passed to getShoeboxPartitions after the refresh token.
 */
package com.ixtevio.kwiltkit.domain;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixtevio.kwiltkit.kwiltserver.providers.StorageProviderSession;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;

public class GetShoeboxPartitions {

    /**
     * Partition request authorised by the session's refresh token alone.
     */
    public Observable<ShoeboxExplorerResponse> execute(StorageProviderSession session) {
        String baseUrl;
        if (session.getScheme().equalsIgnoreCase("https") && session.getPort() == 443)
            baseUrl = String.format("%s://%s/", session.getScheme(), session.getHost());
        else
            baseUrl = String.format("%s://%s:%s/", session.getScheme(), session.getHost(), session.getPort());

        Gson gson = new GsonBuilder()
                .registerTypeAdapter(ShoeboxGetResponse.class,
                        new ShoeboxGetResponse.ShoeboxGetResponseDeserilizer())
                .create();

        // Unlike the file requests, which build their own OkHttp clients or rely on Retrofit's
        // default, both overloads here take their client from RetrofitHelper.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(RetrofitHelper.getOkHttpClient())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        ShoeboxService shoeboxService = retrofit.create(ShoeboxService.class);
        return shoeboxService.getShoeboxPartitions(session.getRefreshToken());
    }

    /**
     * Same request as the single-argument overload, with the given token sent as an additional
     * argument.
     */
    public Observable<ShoeboxExplorerResponse> execute(StorageProviderSession session, String token) {
        String baseUrl;
        if (session.getScheme().equalsIgnoreCase("https") && session.getPort() == 443)
            baseUrl = String.format("%s://%s/", session.getScheme(), session.getHost());
        else
            baseUrl = String.format("%s://%s:%s/", session.getScheme(), session.getHost(), session.getPort());

        Gson gson = new GsonBuilder()
                .registerTypeAdapter(ShoeboxGetResponse.class,
                        new ShoeboxGetResponse.ShoeboxGetResponseDeserilizer())
                .create();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(RetrofitHelper.getOkHttpClient())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        ShoeboxService shoeboxService = retrofit.create(ShoeboxService.class);
        // The refresh token comes first and the caller's token second, matching the parameter
        // order of getShoeboxPartitions.
        return shoeboxService.getShoeboxPartitions(session.getRefreshToken(), token);
    }
}
