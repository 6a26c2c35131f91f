/*
 * Fetches a media file thumbnail from the host in a storage provider session, passing the resource
 * and the session's refresh token to ShoeboxService. It builds its base URL from the session's
 * scheme, host and port. It sets no OkHttp client, so no custom timeouts apply.
 */
package com.ixtevio.kwiltkit.domain;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixtevio.kwiltkit.kwiltserver.providers.StorageProviderSession;

import okhttp3.ResponseBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;

public class GetShoeboxFileThumbnail {

    public Observable<ResponseBody> execute(Context context, String resource,
                                            StorageProviderSession session ){

        String baseUrl;
        if (session.getScheme().equalsIgnoreCase("https") && session.getPort() == 443)
            baseUrl = String.format("%s://%s/", session.getScheme(), session.getHost());
        else
            baseUrl = String.format("%s://%s:%s/", session.getScheme(), session.getHost(),  session.getPort());

        Gson gson = new GsonBuilder()
                .registerTypeAdapter(ShoeboxGetResponse.class,
                        new ShoeboxGetResponse.ShoeboxGetResponseDeserilizer())
                .create();

        // No client is set, so Retrofit creates its own default OkHttpClient for this instance.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        ShoeboxService shoeboxService = retrofit.create(ShoeboxService.class);
        return shoeboxService.getMediaFileThumbnail(resource, session.getRefreshToken());
    }
}
