/*
 * Retrofit interface for the Shoebox search endpoint, returning each page wrapped in a Response.
 */
package com.ixtevio.kwiltkit.domain;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface SearchNewService {

    /**
     * Retrofit leaves out a null query value, so passing null for next omits it. The Response
     * wrapper exposes the HTTP status along with the parsed body.
     */
    @GET("api/2.0/rest/search")
    Observable<Response<SearchNewResponse>> getFiles(
            @Query("token") String token,
            @Query("limit") int limit,
            @Query("type") String type,
            @Query("next") Long next
    );
}
