/*
 * Builds a one-off JSON Retrofit client aimed at the session's host and sends the reboot body
 * through ShoeboxService.
 */
package com.ixtevio.kwiltkit.domain;

import com.ixtevio.kwiltkit.kwiltserver.providers.StorageProviderSession;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;

/**
 * Asks the Shoebox of the given session to reboot
 */
public class RebootShoeboxService {
    public Observable<RebootShoeboxResponse> execute(StorageProviderSession session) {
        final boolean baseURLIsPortless = session.getScheme().equalsIgnoreCase("https") && session.getPort() == 443;
        String baseUrl = baseURLIsPortless
                ? String.format("%s://%s/", session.getScheme(), session.getHost())
                : String.format("%s://%s:%s/", session.getScheme(), session.getHost(), session.getPort());

        // A new Retrofit instance is built on every call, with no custom OkHttp client.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        ShoeboxService service = retrofit.create(ShoeboxService.class);
        // The session's refresh token goes along with a body whose reboot flag is true.
        return service.rebootShoebox(session.getRefreshToken(), new RebootRequestBody(true));
    }
}
