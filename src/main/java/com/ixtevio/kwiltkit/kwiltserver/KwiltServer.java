package com.ixtevio.kwiltkit.kwiltserver;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * The cloud server the transactions talk to: its address, and the cookie store holding the session
 * cookie, which the transactions fill and the Retrofit clients and web views read.
 *
 * The address is the host Configuration names (key "kwilt.server"), else {@link #DEFAULT_DOMAIN}.
 * The system property {@link #SERVER_PROPERTY} (e.g. "http://127.0.0.1:8080") overrides both, and
 * also the fixed cloud hosts passed through {@link #baseUrl(String)}.
 */
public class KwiltServer {

    public static final String DEFAULT_DOMAIN = "cloud.photo-service.example";
    public static final String SERVER_PROPERTY = "kwilt.server";

    private static String configuredDomain;
    private static KwiltServer activeServer;

    private final String domain;
    private final CookieStore cookieStore = new CookieManager().getCookieStore();
    private final OkHttpClient httpClient;

    /**
     * @param domain a host ("cloud.example", https is used) or scheme and host ("http://127.0.0.1:8080")
     */
    protected KwiltServer(String domain) {
        this.domain = domain;
        this.httpClient = new OkHttpClient.Builder().cookieJar(new CookieJar() {
            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                for (Cookie cookie : cookies) {
                    HttpCookie httpCookie = new HttpCookie(cookie.name(), cookie.value());
                    httpCookie.setDomain(cookie.domain());
                    httpCookie.setPath(cookie.path());
                    httpCookie.setSecure(cookie.secure());
                    httpCookie.setHttpOnly(cookie.httpOnly());
                    httpCookie.setVersion(0);
                    if (cookie.persistent()) {
                        httpCookie.setMaxAge(Math.max(0, (cookie.expiresAt() - System.currentTimeMillis()) / 1000));
                    }
                    cookieStore.add(url.uri(), httpCookie);
                }
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                List<Cookie> cookies = new ArrayList<>();
                for (HttpCookie httpCookie : cookieStore.get(url.uri())) {
                    cookies.add(new Cookie.Builder().name(httpCookie.getName()).value(httpCookie.getValue())
                            .domain(url.host()).build());
                }
                return cookies;
            }
        }).build();
    }

    public static synchronized KwiltServer getActiveServer() {
        String domain = System.getProperty(SERVER_PROPERTY, configuredDomain != null ? configuredDomain : DEFAULT_DOMAIN);
        if (activeServer == null || !activeServer.domain.equals(domain)) {
            activeServer = new KwiltServer(domain);
        }
        return activeServer;
    }

    /**
     * A null domain (a configuration without a server entry) keeps the current server.
     */
    public static synchronized void setActiveServerByDomain(String domain) {
        if (domain != null) {
            configuredDomain = domain;
        }
    }

    /**
     * The given fixed cloud base URL (ending in "/"), or the active server's when
     * {@link #SERVER_PROPERTY} points the cloud elsewhere.
     */
    public static String baseUrl(String codedBaseUrl) {
        return System.getProperty(SERVER_PROPERTY) == null ? codedBaseUrl : getActiveServer().getEndpointURL("/");
    }

    /**
     * Scheme and host followed by path, e.g. "/4.0/rest/accounts" gives
     * "https://cloud.photo-service.example/4.0/rest/accounts".
     */
    public String getEndpointURL(String path) {
        return (domain.contains("://") ? domain : "https://" + domain) + path;
    }

    public CookieStore getCookieStore() {
        return cookieStore;
    }

    OkHttpClient getHttpClient() {
        return httpClient;
    }
}
