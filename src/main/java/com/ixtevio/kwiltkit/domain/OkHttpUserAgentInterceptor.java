package com.ixtevio.kwiltkit.domain;

import android.os.Build;

import com.ixtevio.kwiltkit.BuildConfig;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Sends a User-Agent naming the app library, its version and the Android release with every
 * request.
 */
public class OkHttpUserAgentInterceptor implements Interceptor {

    private static final String USER_AGENT = "KwiltKit/" + BuildConfig.VERSION_NAME + " (Android " + Build.VERSION.RELEASE + ")";

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder().header("User-Agent", USER_AGENT).build());
    }
}
