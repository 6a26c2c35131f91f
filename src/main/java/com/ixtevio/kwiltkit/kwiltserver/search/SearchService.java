/*
 * Declares the Retrofit interface for the two search calls. Each takes a full URL per call through
 * @Url and returns an RxJava Observable. createSession posts a CreateSessionRequest as XML and
 * yields a SessionResponse; searchData fetches one SearchDataReponse page.
 */
package com.ixtevio.kwiltkit.kwiltserver.search;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Url;

import rx.Observable;

public interface SearchService {

    @POST
    @Headers("Content-Type: application/xml")
    Observable<SessionResponse> createSession(
            @Url String url,
            @Body CreateSessionRequest createSession
           );

    @GET
    Observable<SearchDataReponse> searchData(
            @Url String URL
    );


}
