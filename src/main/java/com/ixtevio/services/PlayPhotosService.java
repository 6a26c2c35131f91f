/*
 * Builds and sends slideshow play or stop requests to a storage device's HTTP service, turning
 * index items into typed file ids. The base URL comes from the session's scheme, host and port,
 * and each request carries the session refresh token. The list overload first fetches the device's
 * drive list, caches it, and stores the first partition's upload directory in uploadDir. It then
 * uploads local items into that directory and sends the collected ids. A "HIPPLAYCSID" cookie from
 * the active server's cookie store is copied into the body.
 */
package com.ixtevio.services;

import com.ixtevio.kwiltkit.datasources.PartitionsHolder;
import com.ixtevio.kwiltkit.domain.PlaySlideshowBody;
import com.ixtevio.kwiltkit.domain.PlaySlideshowResponse;
import com.ixtevio.kwiltkit.domain.RetrofitHelper;
import com.ixtevio.kwiltkit.domain.ShoeboxService;
import com.ixtevio.kwiltkit.domain.ShoeboxUSBDevice;
import com.ixtevio.kwiltkit.domain.TransferMediaService;
import com.ixtevio.kwiltkit.index.IndexItem;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServer;
import com.ixtevio.kwiltkit.kwiltserver.providers.StorageProviderSession;
import com.ixtevio.kwiltkit.mediasources.MediaSource;

import java.io.File;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class PlayPhotosService {
    private volatile String uploadDir;

    /**
     * Maps one item to a FileId. Local items give null here because they must be uploaded first.
     * Raw items give a ROGUE id cut from their source URL. Any other item gives an INDEXED id made
     * from its numeric id.
     */
    private static PlaySlideshowBody.FileId getFileIdFor(IndexItem indexItem) {
        PlaySlideshowBody.FileId fileId;
        if (indexItem.isLocal()) {
            Timber.e("Local files are not implemented by this method.", new Object[0]);
            fileId = null;
        } else if (indexItem.isRaw()) {
            // Raw items carry their file id in the path segment following "files/"
            String sourceUrl = indexItem.getSourceUrl();
            // A URL without "files/" makes indexOf return -1, so idStart is 5 and the check below
            // returns null.
            int idStart = sourceUrl.indexOf("files/") + 6;
            if (idStart < 6) {
                return null;
            }
            // 47 is the char code of '/'. For ".../files/abc123/raw", idStart points at "a" and
            // idEnd at the next slash, giving "abc123". An id with no slash after it gives null.
            int idEnd = sourceUrl.indexOf(47, idStart);
            if (idEnd == -1) {
                return null;
            }
            String substring = sourceUrl.substring(idStart, idEnd);
            Timber.d(substring, new Object[0]);
            PlaySlideshowBody playSlideshowBody = new PlaySlideshowBody();
            // Raw items carry no MIME type, so only the video flag chooses between the two fixed
            // types.
            String mimeType = indexItem.isVideo() ? "video/quicktime" : "image/jpg";
            fileId = playSlideshowBody.new FileId(substring, mimeType, PlaySlideshowBody.FileIdType.ROGUE);
        } else {
            String mimeType = indexItem.getMimeType();
            // A missing MIME type falls back to the same video/image choice used for raw items.
            if (mimeType == null) {
                mimeType = indexItem.isVideo() ? "video/quicktime" : "image/jpg";
            }
            PlaySlideshowBody playSlideshowBody = new PlaySlideshowBody();
            String id = Long.toString(indexItem.getId());
            fileId = playSlideshowBody.new FileId(id, mimeType, PlaySlideshowBody.FileIdType.INDEXED);
        }
        return fileId;
    }


    /**
     * Builds the request directly from a session and a list. Local items are skipped, so only
     * remote and raw items are sent.
     */
    public Observable<PlaySlideshowResponse> playSlideshowPhotosShoebox(String action, StorageProviderSession storageProviderSession, List<IndexItem> list) {
        String baseUrl;
        if (storageProviderSession.getScheme().equalsIgnoreCase("https") && storageProviderSession.getPort().intValue() == 443) {
            baseUrl = String.format("%s://%s/", storageProviderSession.getScheme(), storageProviderSession.getHost());
        } else {
            baseUrl = String.format("%s://%s:%s/", storageProviderSession.getScheme(), storageProviderSession.getHost(), storageProviderSession.getPort());
        }
        ShoeboxService shoeboxService = new Retrofit.Builder().client(RetrofitHelper.getOkHttpClient()).baseUrl(baseUrl).addCallAdapterFactory(RxJavaCallAdapterFactory.create()).addConverterFactory(GsonConverterFactory.create()).build().create(ShoeboxService.class);
        List<PlaySlideshowBody.FileId> fileIds = null;
        List<PlaySlideshowBody.Cookie> cookies = null;
        // For "stop" or a null list, both fileIds and cookies stay null in the body.
        if (!"stop".equals(action) && list != null) {
            fileIds = new ArrayList<>();
            for (IndexItem indexItem : list) {
                if (!indexItem.isLocal()) {
                    PlaySlideshowBody.FileId fileId = getFileIdFor(indexItem);
                    if (fileId != null) {
                        fileIds.add(fileId);
                    }
                }
            }
            cookies = new ArrayList<>();
            Iterator<HttpCookie> iterator = KwiltServer.getActiveServer().getCookieStore().getCookies().iterator();
            while (true) {
                if (!iterator.hasNext()) {
                    break;
                }
                HttpCookie cookie = iterator.next();
                // Only the first cookie with this name is copied; the loop stops there.
                if (cookie.getName().equals("HIPPLAYCSID")) {
                    PlaySlideshowBody playSlideshowBody = new PlaySlideshowBody();
                    String name = cookie.getName();
                    String value = cookie.getValue();
                    cookies.add(playSlideshowBody.new Cookie(name, value));
                    break;
                }
            }
        }
        return shoeboxService.playSlideshowPhotosShoebox(storageProviderSession.getRefreshToken(), new PlaySlideshowBody(action, cookies, fileIds));
    }

    /**
     * Wraps the single item in a one-element list and uses the list overload, so it goes through
     * the same drive lookup and upload steps.
     */
    public Observable<PlaySlideshowResponse> playSlideshowPhotoShoebox(String action, MediaSource mediaSource, IndexItem indexItem) {
        List<IndexItem> items = new ArrayList<>();
        items.add(indexItem);
        return playSlideshowPhotoShoebox(action, mediaSource, items);
    }

    /**
     * Uses the same base-URL rule as the other methods: no port for https on 443.
     */
    private ShoeboxService getShoeBoxService(StorageProviderSession storageProviderSession) {
        String baseUrl;
        if (storageProviderSession.getScheme().equalsIgnoreCase("https") && storageProviderSession.getPort().intValue() == 443) {
            baseUrl = String.format("%s://%s/", storageProviderSession.getScheme(), storageProviderSession.getHost());
        } else {
            baseUrl = String.format("%s://%s:%s/", storageProviderSession.getScheme(), storageProviderSession.getHost(), storageProviderSession.getPort());
        }
        return new Retrofit.Builder().client(RetrofitHelper.getOkHttpClient()).baseUrl(baseUrl).addCallAdapterFactory(RxJavaCallAdapterFactory.create()).addConverterFactory(GsonConverterFactory.create()).build().create(ShoeboxService.class);
    }

    /**
     * A stop request sends only the action, with null cookies and null file ids.
     */
    public Observable<PlaySlideshowResponse> stopSlideshowPhotoShoebox(String action, MediaSource mediaSource) {
        StorageProviderSession session = mediaSource.getSession();
        return getShoeBoxService(session).playSlideshowPhotosShoebox(session.getRefreshToken(), new PlaySlideshowBody(action, null, null));
    }

    /**
     * The drive list must arrive before any item is handled, because local uploads need the
     * uploadDir it sets. Its work is subscribed on the io scheduler.
     */
    public Observable<PlaySlideshowResponse> playSlideshowPhotoShoebox(final String action, final MediaSource mediaSource, final List<IndexItem> list) {
        final StorageProviderSession session = mediaSource.getSession();
        Timber.d("playSlideshowPhotoShoebox", new Object[0]);
        return new TransferMediaService().getListDriveShoebox(mediaSource.getSession()).subscribeOn(Schedulers.io())
                .doOnNext(response -> PartitionsHolder.getInstance().updateCache(mediaSource.getId(), response))
                .switchMap(response -> {
                    // Only the first device and its first partition are used. An empty list makes
                    // get(0) throw, which RxJava delivers to the subscriber as an error.
                    ShoeboxUSBDevice shoeboxUSBDevice = response.getData().get(0);
                    // uploadDir is an instance field, so concurrent calls on one service object
                    // share the last value written.
                    uploadDir = shoeboxUSBDevice.getPartitions().get(0).getCustomUploadDir();
                    return Observable.from(list);
                }).flatMap(new Func1<IndexItem, Observable<PlaySlideshowBody.FileId>>() {
            @Override
            public rx.Observable<PlaySlideshowBody.FileId> call(final IndexItem indexItem) {
                Timber.d("PlaySlideshowBody item %s", indexItem);
                // A local item is uploaded first. Its id is the uploaded file name under the
                // .KwiltCast folder, typed LOCAL.
                if (indexItem.isLocal()) {
                    return uploadMedia(session, uploadDir, indexItem)
                            .flatMap(new Func1<String, Observable<PlaySlideshowBody.FileId>>() {
                                @Override
                                public rx.Observable<PlaySlideshowBody.FileId> call(String localFile) {
                                    String folder = indexItem.isVideo() ? ".KwiltCast/videos/" : ".KwiltCast/images/";
                                    PlaySlideshowBody playSlideshowBody = new PlaySlideshowBody();
                                    PlaySlideshowBody.FileId fileId = playSlideshowBody.new FileId(folder + localFile, indexItem.isVideo() ? "video/quicktime" : "image/jpg", PlaySlideshowBody.FileIdType.LOCAL);
                                    return Observable.just(fileId);
                                }
                            });
                }
                PlaySlideshowBody.FileId fileId = getFileIdFor(indexItem);
                // An item with no id is dropped by emitting nothing, rather than failing the whole
                // stream.
                return fileId != null ? Observable.just(fileId) : Observable.<PlaySlideshowBody.FileId>empty();
            }
        }).toList().flatMap(new Func1<List<PlaySlideshowBody.FileId>, Observable<PlaySlideshowResponse>>() {
            @Override
            public rx.Observable<PlaySlideshowResponse> call(List<PlaySlideshowBody.FileId> fileIds) {
                List<PlaySlideshowBody.Cookie> cookies = new ArrayList<>();
                Iterator<HttpCookie> iterator = KwiltServer.getActiveServer().getCookieStore().getCookies().iterator();
                while (true) {
                    if (!iterator.hasNext()) {
                        break;
                    }
                    HttpCookie cookie = iterator.next();
                    if (cookie.getName().equals("HIPPLAYCSID")) {
                        PlaySlideshowBody playSlideshowBody = new PlaySlideshowBody();
                        String name = cookie.getName();
                        String value = cookie.getValue();
                        cookies.add(playSlideshowBody.new Cookie(name, value));
                        break;
                    }
                }
                return getShoeBoxService(session).playSlideshowPhotosShoebox(session.getRefreshToken(), new PlaySlideshowBody(action, cookies, fileIds));
            }
        });
    }

    /**
     * Uploads one local file as multipart form data to targetDir. It emits the file's bare name
     * once the server responds.
     */
    private Observable<String> uploadMedia(StorageProviderSession storageProviderSession, String targetDir, IndexItem indexItem) {
        String baseUrl;
        if (storageProviderSession.getScheme().equalsIgnoreCase("https") && storageProviderSession.getPort().intValue() == 443) {
            baseUrl = String.format("%s://%s/", storageProviderSession.getScheme(), storageProviderSession.getHost());
        } else {
            baseUrl = String.format("%s://%s:%s/", storageProviderSession.getScheme(), storageProviderSession.getHost(), storageProviderSession.getPort());
        }
        // Every "file:/" in the source URL is removed to get a filesystem path.
        File file = new File(indexItem.getSourceUrl().replace("file:/", ""));
        // The progress callbacks do nothing here, so upload progress is not shown.
        ProgressRequestBody progressRequestBody = new ProgressRequestBody(file, new ProgressRequestBody.UploadCallbacks() {
            int oldPercentage = 0;

            @Override
            public void onProgressUpdate(int percentage) {
            }

            @Override
            public void onError() {
            }

            @Override
            public void onFinish() {
            }
        });
        MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", file.getName(), progressRequestBody);
        RequestBody typeBody = RequestBody.create(MediaType.parse("text/plain"), indexItem.isVideo() ? "videos" : "images");
        RequestBody folderBody = RequestBody.create(MediaType.parse("text/plain"), ".KwiltCast");
        RequestBody dateBody = null;
        String mimeType = NewOffloadPhotosService.getMimeType(indexItem.getSourceUrl().replace("file:/", ""));
        // Only PNG files send a date part. For every other type dateBody stays null.
        if (mimeType.equalsIgnoreCase("image/png")) {
            // lastModified is in milliseconds, so 1,700,000 ms becomes "1700" seconds.
            dateBody = RequestBody.create(MediaType.parse("text/plain"), Long.toString(file.lastModified() / 1000));
        }
        final String name = file.getName();
        return new Retrofit.Builder().client(RetrofitHelper.getOkHttpClient()).baseUrl(baseUrl).addCallAdapterFactory(RxJavaCallAdapterFactory.create()).addConverterFactory(GsonConverterFactory.create()).build().create(ShoeboxService.class)
                .uploadMedia(targetDir, storageProviderSession.getRefreshToken(), filePart, typeBody, folderBody, dateBody)
                .flatMap(response -> Observable.just(name));
    }
}
