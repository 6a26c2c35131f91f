/*
 * Retrofit interface for creating a shared link from a posted request body.
 */
package com.ixtevio.kwiltkit.domain;

import retrofit2.http.Body;
import retrofit2.http.POST;

import rx.Observable;

public interface SharedLinkApi {
    /**
     * The relative path is resolved against the base URL of the Retrofit instance that creates
     * this interface.
     */
    @POST("kwiltshare/kwiltshare_post.php")
    Observable<CreateSharedLinkResponse> createSharedLink(@Body CreateSharedLinkRequest createSharedLinkRequest);
}
