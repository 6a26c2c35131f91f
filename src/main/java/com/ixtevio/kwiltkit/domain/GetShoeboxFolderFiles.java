/*
 * Lists one page of the files in a shoebox folder that match a filter, on the host in a storage
 * provider session. It builds a base URL from the session, registers a ShoeboxGetResponse
 * deserializer with Gson, and uses an OkHttp client whose timeouts all come from
 * GET_LIST_FILES_SHOEBOX_TIME_OUT. It then passes the filter, refresh token and page number to
 * ShoeboxService.
 */
package com.ixtevio.kwiltkit.domain;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixtevio.kwiltkit.kwiltserver.providers.StorageProviderSession;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;

public class GetShoeboxFolderFiles {

    // Connect, write and read timeout in seconds
    private static final int GET_LIST_FILES_SHOEBOX_TIME_OUT = 60;

    public Observable<ShoeboxExplorerResponse> execute(String filter, StorageProviderSession session, int page) {
        String baseUrl;
        if (session.getScheme().equalsIgnoreCase("https") && session.getPort() == 443)
            baseUrl = String.format("%s://%s/", session.getScheme(), session.getHost());
        else
            baseUrl = String.format("%s://%s:%s/", session.getScheme(), session.getHost(), session.getPort());

        // The registered deserializer is used whenever Gson decodes a ShoeboxGetResponse within
        // the response.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(ShoeboxGetResponse.class,
                        new ShoeboxGetResponse.ShoeboxGetResponseDeserilizer())
                .create();

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .connectTimeout(GET_LIST_FILES_SHOEBOX_TIME_OUT, TimeUnit.SECONDS)
                .writeTimeout(GET_LIST_FILES_SHOEBOX_TIME_OUT, TimeUnit.SECONDS)
                .readTimeout(GET_LIST_FILES_SHOEBOX_TIME_OUT, TimeUnit.SECONDS);

        Retrofit.Builder builder = new Retrofit.Builder()
                .client(httpClient.build())
                .baseUrl(baseUrl)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson));
        Retrofit retrofit = builder.build();

        ShoeboxService shoeboxService = retrofit.create(ShoeboxService.class);
        // Each call builds a new Gson, OkHttp client and Retrofit, so nothing is shared between
        // page requests.
        return shoeboxService.getShoeboxFolderFiles(filter, session.getRefreshToken(), page);
    }
}
