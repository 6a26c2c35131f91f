/*
 * Declares Retrofit calls to the Shoebox device's REST API, each returning an RxJava Observable.
 * They cover configuration and Wi-Fi setup, browsing partitions and folders, listing and ejecting
 * upload drives, uploads, SD card copy, rename and delete jobs, slideshow, reboot, and 4.0 account
 * queries. Paths without a leading slash resolve under the base URL's path, while those beginning
 * with a slash resolve from the host root. Most file calls pass the session token as the token
 * query parameter. The two upload calls send custom_upload_dir with encoded set to true, so
 * Retrofit does not escape it and callers must pass it already URL-encoded.
 */
package com.ixtevio.kwiltkit.domain;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface ShoeboxService {

    //ShoeboxConfigGetResponse
    @GET("api/2.0/rest/server/config")
    Observable<ShoeboxConfigGetResponse> getShoeboxConfig();

    @PUT("api/2.0/rest/server/config/prefs/Setup")
    Observable<ShoeboxConfigPutResponse> putShoeboxConfig(@Body ShoeboxConfigPutBody configPutBody);

    @GET("api/2.0/rest/kwiltWifi")
    Observable<ShoeboxWifiResponse> getShoeboxWifi();

    @POST("api/2.0/rest/kwiltWifi")
    Observable<ShoeboxWifiPostResponse> postShoeboxWifi(@Body ShoeboxWifiPostBody wifiPostBody);

    @GET("api/2.0/rest/kwiltNetworkStatus")
    Observable<GetNetworkStatusResponse> getNetworkStatus();

    //For the USB sdcard portion of the Shoebox
    @GET("api/2.0/rest/files")
    Observable<ShoeboxExplorerResponse> getShoeboxPartitions(@Query("token") String tokenId, @Query("drivetype") String driveType);

    /**
     * Overload that sends no drivetype. Retrofit also drops a query parameter whose value is null,
     * so passing null to the other overload has the same effect.
     */
    @GET("api/2.0/rest/files")
    Observable<ShoeboxExplorerResponse> getShoeboxPartitions(@Query("token") String tokenId);

    @GET("api/2.0/rest/files/{id}")
    Observable<ShoeboxExplorerResponse> getShoeboxFolderFiles(@Path("id") String id, @Query("token") String tokenId, @Query("limit") int limit);

    @GET("api/2.0/rest/kwiltReady")
    Observable<ShoeboxSerialGetResponse> getShoeboxSerial();

    /**
     * Listing drives and ejecting one share the upload/targets path: GET here, and POST with an
     * EjectDriveRequest body below.
     */
    @GET("api/2.0/rest/upload/targets")
    Observable<ShoeboxGetResponse> getListDriveShoebox(@Query("token") String tokenId);

    @POST("/api/2.0/rest/upload/targets")
    Observable<TransferMediaResponse> ejectDrive(@Query("token") String tokenId, @Body EjectDriveRequest ejectDriveRequest);

    /**
     * Both calls return the raw ResponseBody, so the caller reads the stream and must close it.
     * This path is the same one that ShoeboxFileData.buildSourceURL writes into a link.
     */
    @GET("api/2.0/rest/files/{id}/src")
    Observable<ResponseBody> getFileSource(@Path("id") String id, @Query("token") String tokenId);

    @GET("api/2.0/rest/files/{id}/webview")
    Observable<ResponseBody> getMediaFileThumbnail(@Path("id") String id, @Query("token") String tokenId);

    //Upload a new file through the Shoebox's local Wifi
    @Multipart
    @POST("/api/2.0/rest/upload/files/src")
    Observable<TransferMediaResponse> uploadMedia(@Query(encoded = true, value = "custom_upload_dir") String customUploadDir, @Query("token") String tokenId, @Part MultipartBody.Part file, @Part("backup_date") RequestBody backupDate, @Part("backed_up_device_name") RequestBody deviceName, @Part("creation_time") RequestBody creationTime );

    //Upload mobile AE thumbnail through the Shoebox's Wifi
    @Multipart
    @POST("/api/2.0/rest/upload/files/webview")
    Observable<TransferMediaResponse> uploadThumbnail(@Query(encoded = true, value = "custom_upload_dir") String customUploadDir, @Query("token") String tokenId, @Part MultipartBody.Part file, @Part("backup_date") RequestBody backupDate, @Part("backed_up_device_name") RequestBody deviceName );

    /**
     * Returns Observable<Void>, so only completion or an error carries information. The serial and
     * the user are sent as query parameters alongside the JSON body.
     */
    @POST("/mediaconnect_notifications.php")
    //Report stats on Mini Shoebox Transfers
    Observable<Void> sendTransferAnalytics(@Query("Serial") String shoeboxSerialId, @Query("User") String accountHolderEmail, @Body TransferAnalytics transferAnalytics);

    @POST("/api/2.0/rest/hdmi/slideshow/kwilt")
    Observable<PlaySlideshowResponse> playSlideshowPhotosShoebox(@Query("token") String tokenId, @Body PlaySlideshowBody playSlideshowBody);

    /**
    SD Card Copy Operations
     */

    //Start a copy
    @POST("/api/2.0/rest/download/files/list")
    Observable<SdCardCopyResponse> sdCardCopy(@Query("token") String tokenId, @Body SdCardCopyRequest sdCardCopyRequest);

    //Check a copy status - Can be used to see when a copy is finished
    @GET("/api/2.0/rest/download/files/stat")
    Observable<SdCardCopyStatusResponse> sdCardCopyStatus(@Query("token") String tokenId, @Query("copyid") String copyId);

    //Rename a folder
    @POST("/api/2.0/rest/rename/file/list")
    Observable<RenameFolderResponse> renameFolder(@Query("token") String tokenId,  @Body RenameFolderRequest sdCardCopyRequest);

    //Cancel a copy
    @DELETE("/api/2.0/rest/download/files/stat")
    Observable<SdCardCopyCancelResponse> sdCardCopyCancel(@Query("token") String tokenId, @Query("copyid") String copyId);

    //Delete Path
    @POST("/api/2.0/rest/delete/files/list")
    Observable<SdCardDeleteResponse> sdCardDelete(@Query("token") String tokenId, @Body SdCardCopyRequest sdCardDeleteRequest);

    //Delete Status
    @GET("/api/2.0/rest/delete/files/stat")
    Observable<SdCardCopyStatusResponse> sdCardDeleteStatus(@Query("token") String tokenId, @Query("deleteid") String deleteId);


    @POST("/api/2.0/rest/system/commands/device")
    Observable<RebootShoeboxResponse> rebootShoebox(@Query("token") String tokenId, @Body RebootRequestBody rebootRequestBody);

    /**
     * The storageId placeholder is filled from a long parameter named serialId. The fully
     * qualified annotation is the same retrofit2.http.Path imported above.
     */
    @GET("/api/4.0/rest/accounts/self/storageProviders/{storageId}")
    Observable<GetSourceFileCountResponse<SourceFileCount>> getSourceFileCount(@retrofit2.http.Path("storageId") long serialId);

    /**
     * Uses the same generic GetSourceFileCountResponse wrapper, typed with Event instead of
     * SourceFileCount.
     */
    @GET("/api/4.0/rest/accounts/self/events")
    Observable<GetSourceFileCountResponse<Event>> getUserEvent();

}
