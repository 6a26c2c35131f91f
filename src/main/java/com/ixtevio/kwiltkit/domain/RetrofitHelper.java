/*
 * Builds Retrofit instances and OkHttp clients for the Kwilt cloud API. getRetrofit and
 * getRetrofitXml differ only in the converter, Gson JSON versus SimpleXML; both take a fresh
 * client from getOkHttpClient with the default timeout and a base URL resolved through
 * KwiltServer.baseUrl. Every call creates new objects, with nothing cached between them. The
 * clients read cookies from the active KwiltServer's cookie store each time a request is made, so
 * that store must hold the needed cookies before such requests run.
 */
package com.ixtevio.kwiltkit.domain;

import com.ixtevio.kwiltkit.kwiltserver.KwiltServer;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

public class RetrofitHelper {

    /**
     * 10000 ms, that is ten seconds, applied separately to the connect, read and write timeouts.
     */
    public static final long DEFAULT_READ_TIMEOUT_MILLISECONDS = 10000;

    /**
     * @return - the configured retrofit service for Kwilt
     */
    public static Retrofit getRetrofit() {
        return new Retrofit.Builder()
                .client(getOkHttpClient())
                .baseUrl(KwiltServer.baseUrl("https://cloud.photohub.example/"))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * @return- The configured retrofit service for Kwilt, using XML conversion
     */
    public static Retrofit getRetrofitXml() {
        return new Retrofit.Builder()
                .client(getOkHttpClient())
                .baseUrl(KwiltServer.baseUrl("https://cloud.photohub.example/"))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(SimpleXmlConverterFactory.create())
                .build();
    }

    public static OkHttpClient getOkHttpClient() {
        return  getOkHttpClient(DEFAULT_READ_TIMEOUT_MILLISECONDS);
    }

    /**
     * The one timeout value is used for connect, read and write alike; for example, 30000 gives
     * each phase thirty seconds.
     */
    public static OkHttpClient getOkHttpClient(long timeoutMilliseconds) {

        // The logger discards every message, and the level is set to NONE, so nothing is logged.
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(message -> {
        });
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        // Interceptors run in the order they are added, logging first and then the user agent
        // interceptor.
        OkHttpUserAgentInterceptor userAgentInterceptor = new OkHttpUserAgentInterceptor();
        return new OkHttpClient.Builder()
                .addInterceptor(logging)
                .addInterceptor(userAgentInterceptor)
                .connectTimeout(timeoutMilliseconds, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMilliseconds, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMilliseconds, TimeUnit.MILLISECONDS)
                .cookieJar(new CookieJar() {

                    @Override
                    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                        // cookies from responses are not stored here
                    }

                    @Override
                    public List<Cookie> loadForRequest(HttpUrl url) {
                        // load cookies from cookie store
                        List<HttpCookie> httpCookies = KwiltServer.getActiveServer().getCookieStore().getCookies();
                        List<Cookie> okhttpCookies = new ArrayList<>(1);

                        for (HttpCookie c : httpCookies) {
                            okhttpCookies.add(createNonPersistentCookie(c));
                        }

                        return okhttpCookies;
                    }
                })
                .build();
    }

    /**
     * Without an expiry, OkHttp treats the cookie as session-only. The httpOnly and secure flags
     * are set whatever flags the source cookie had.
     */
    private static Cookie createNonPersistentCookie(HttpCookie httpCookie) {
        return new Cookie.Builder()
                .domain(httpCookie.getDomain())
                .path(httpCookie.getPath())
                .name(httpCookie.getName())
                .value(httpCookie.getValue())
                .httpOnly()
                .secure()
                .build();
    }
}
