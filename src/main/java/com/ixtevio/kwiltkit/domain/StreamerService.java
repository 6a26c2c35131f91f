/*
 * Retrofit calls to the device's kwiltReady and 4.0 index endpoints. putTags takes a numeric id
 * and getImageInformation takes a string id, and both fill the same path.
 */
package com.ixtevio.kwiltkit.domain;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;

import rx.Observable;

public interface StreamerService {

    @GET("api/2.0/rest/kwiltReady")
    Observable<MediaConnectDeviceResponse> getMediaConnectDeviceInformation();

    @GET("api/4.0/rest/index/files/{id}")
    Observable<ImageInformationResponse> getImageInformation(@Path("id") String id);

    @PUT("api/4.0/rest/index/files/{id}")
    Observable<PutTagsResponse> putTags(@Path("id") long id, @Body PutTags putTags);
}
