/*
 * Retrofit declarations for the Kik endpoints: a GET that looks up a request by code in the path,
 * and a POST that sends a KikRequest body. Both parse into KikModel.
 */
package com.ixtevio.kwiltkit.rest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface KwiltIService {
    @GET("/sso/kik/request/{code}")
    Call<KikModel> getKikInfor(@Path("code") String code);

    @POST("/sso/kik/request")
    Call<KikModel> kikAuthorization(@Body KikRequest generate_kik_code);
}
