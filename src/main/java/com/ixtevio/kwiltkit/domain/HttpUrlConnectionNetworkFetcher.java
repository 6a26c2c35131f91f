package com.ixtevio.kwiltkit.domain;

/**
 * The image pipeline's network fetcher for the app: Fresco's own fetcher over HttpURLConnection
 * (redirects followed, default timeout), under the name the app configures.
 */
public class HttpUrlConnectionNetworkFetcher extends com.facebook.imagepipeline.producers.HttpUrlConnectionNetworkFetcher {
}
