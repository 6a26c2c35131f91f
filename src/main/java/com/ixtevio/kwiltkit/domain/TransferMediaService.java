/*
 * Fetches the drive list from the host described by a StorageProviderSession, building a new
 * OkHttp client, Gson instance and Retrofit instance on every call. The request goes through
 * ShoeboxService with the session's refresh token, and the reply is parsed by ShoeboxGetResponse's
 * own deserializer, with 60-second connect, read and write timeouts.
 */
package com.ixtevio.kwiltkit.domain;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixtevio.kwiltkit.kwiltserver.providers.StorageProviderSession;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;

public class TransferMediaService
{
    private static final int GET_LIST_DRIVE_SHOEBOX_TIME_OUT = 60;

    public Observable<ShoeboxGetResponse> getListDriveShoebox(@Nonnull StorageProviderSession session)
    {
        String SHOEBOX_DOMAIN_URL = "";

        if (session.getScheme().equalsIgnoreCase("https") && session.getPort() == 443)
            SHOEBOX_DOMAIN_URL = String.format("%s://%s/", session.getScheme(), session.getHost());
        else
            SHOEBOX_DOMAIN_URL = String.format("%s://%s:%s/", session.getScheme(), session.getHost(), session.getPort());

        // Registering the custom deserializer on this Gson instance, not the shared one, limits it
        // to this client.
        Gson gsonShoeboxGetResponse = new GsonBuilder().registerTypeAdapter(ShoeboxGetResponse.class, new ShoeboxGetResponse.ShoeboxGetResponseDeserilizer()).create();
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(GET_LIST_DRIVE_SHOEBOX_TIME_OUT, TimeUnit.SECONDS)
                .writeTimeout(GET_LIST_DRIVE_SHOEBOX_TIME_OUT, TimeUnit.SECONDS)
                .readTimeout(GET_LIST_DRIVE_SHOEBOX_TIME_OUT, TimeUnit.SECONDS)
                .build();

        Retrofit shoeboxRetrofit  = new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(SHOEBOX_DOMAIN_URL)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gsonShoeboxGetResponse))
                .build();

        ShoeboxService shoeboxService = shoeboxRetrofit.create(ShoeboxService.class);

        return shoeboxService.getListDriveShoebox(session.getRefreshToken());
    }
}
