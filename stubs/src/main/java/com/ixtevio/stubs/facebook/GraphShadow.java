/*
 * Stand-in for the Facebook Graph API's connection under Robolectric: a shadow of the SDK's
 * GraphRequest.createConnection that sends Graph requests to the FacebookStandIn named by the
 * system property "facebook.graph" (to Facebook's own address when unset), and leaves out the
 * chunked streaming mode, which Android's HttpURLConnection ignores on a GET but the JVM's turns
 * into a refused write. Named in robolectric.properties (tests and the start).
 */
package com.ixtevio.stubs.facebook;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.facebook.GraphRequest", isInAndroidSdk = false)
public class GraphShadow {
    @Implementation
    protected static HttpURLConnection createConnection(URL url) throws IOException {
        String standIn = System.getProperty(FacebookStandIn.GRAPH_PROPERTY);
        HttpURLConnection connection = (HttpURLConnection) (standIn == null ? url : new URL(standIn + url.getFile())).openConnection();
        connection.setRequestProperty("User-Agent", "FBAndroidSDK.8.2.0");
        connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
        return connection;
    }
}
