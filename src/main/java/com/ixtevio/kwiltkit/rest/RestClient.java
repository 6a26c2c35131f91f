package com.ixtevio.kwiltkit.rest;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixtevio.kwiltkit.domain.RetrofitHelper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit client for {@link KwiltIService} (the Kik sign-in requests). It talks to the same
 * server, with the same HTTP client, as {@link RetrofitHelper}, so whatever points RetrofitHelper
 * at a server points this client there too. Callbacks run on the main thread, as Retrofit does on
 * Android by itself.
 */
public class RestClient {

    private static RestClient instance;

    private final KwiltIService service;

    private RestClient() {
        service = new Retrofit.Builder()
                .client(RetrofitHelper.getOkHttpClient())
                .baseUrl(RetrofitHelper.getRetrofit().baseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command))
                .build()
                .create(KwiltIService.class);
    }

    /**
     * @param renew true builds a new client, so a changed server address is picked up; false
     *              reuses the last one.
     */
    public static synchronized RestClient getInstance(Context context, boolean renew) {
        if (instance == null || renew) {
            instance = new RestClient();
        }
        return instance;
    }

    public KwiltIService getservice() {
        return service;
    }
}
