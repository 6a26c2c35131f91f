/*
 * Retrofit interface for the index file endpoints: fetch or update one file's index record under
 * API 4.0, and read file info under API 2.0.
 */
package com.ixtevio.kwiltkit.domain;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

/**
 * Handles the rest api
 *
 */

public interface ImageInformationService {

    @GET("api/4.0/rest/index/files/{id}")
    Observable<ImageInformationResponse> getImageInformation(@Path("id") String id);

    @PUT("api/4.0/rest/index/files/{id}")
    Observable<PutTagsResponse> putTags(@Path("id") long id, @Body PutTags body);

    /**
     * This endpoint takes the id in the path plus a token query parameter, and answers with a list
     * rather than a single object.
     */
    @GET("api/2.0/rest/files/{id}/info")
    Observable<List<NewImageInformationResponseData>> getImageInformationShoebox(@Path("id") String id, @Query("token")String token);

}
