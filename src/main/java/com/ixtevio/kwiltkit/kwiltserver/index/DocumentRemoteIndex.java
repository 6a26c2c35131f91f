/*
 * Fetches one page of documents for a media source from a remote REST service and maps each result
 * into a raw IndexItem. startSearch reads the page to load for the source from the shared
 * DataManager.nextPageDocuments map, and builds a Retrofit service on baseUrl. After a successful
 * response it stores the next page number back, or -1 when there is none, so later calls for that
 * source return an empty list without a request. The token given to startSearch is kept in a field
 * and written into the source and thumbnail URLs, so those helpers depend on startSearch having
 * set it. buildBaseUrl derives the server root, ending in a slash, from the source's session.
 */
package com.ixtevio.kwiltkit.kwiltserver.index;

import com.ixtevio.kwiltkit.Helper.DataManager;
import com.ixtevio.kwiltkit.domain.SearchNewResponse;
import com.ixtevio.kwiltkit.domain.SearchNewResponseData;
import com.ixtevio.kwiltkit.domain.SearchNewResponseDataChildrenItem;
import com.ixtevio.kwiltkit.domain.SearchNewService;
import com.ixtevio.kwiltkit.index.IndexItem;
import com.ixtevio.kwiltkit.kwiltserver.providers.StorageProviderSession;
import com.ixtevio.kwiltkit.mediasources.MediaSource;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;

import timber.log.Timber;

/**
 * Given a media source will make a remote query to get a list of documents
 */
public class DocumentRemoteIndex {
    /**
     * Page size sent as the limit of every document request.
     */
    private static final int MAXIMUM_LIMIT = 1000;
    private String baseUrl;
    private String token;

    public DocumentRemoteIndex(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public static String buildBaseUrl(MediaSource mediaSource) {

        final StorageProviderSession session = mediaSource.getSession();
        if(session != null) {
            if(session.getScheme().equals("https") && session.getPort() == 443) {
                return String.format("%s://%s/", session.getScheme(), session.getHost());
            } else {
                return String.format("%s://%s:%s/", session.getScheme(), session.getHost(), session.getPort());
            }
        }
        return null;
    }

    public Observable<List<IndexItem>> startSearch(String token, long mediaSourceId) {
        final long pageToLoad;

        // The read here and the write in map() both lock the shared map, so the page number is not
        // read while a response is storing the next one.
        synchronized (DataManager.nextPageDocuments) {
            // The first call for a source starts at page 0.
            if (DataManager.nextPageDocuments.get(mediaSourceId) == null) {
                DataManager.nextPageDocuments.put(mediaSourceId, 0L);
            }
            Long pageToLoadForDocument = DataManager.nextPageDocuments.get(mediaSourceId);
            if (pageToLoadForDocument == null) {
                return Observable.just(new ArrayList<>());
            } else if (pageToLoadForDocument < 0) {
                return Observable.just(new ArrayList<>());
            }
            pageToLoad = pageToLoadForDocument;
        }
        this.token = token;

        // A new Retrofit client is built on each call, with RxJava call adaptation and Gson body
        // conversion.
        SearchNewService searchNewService = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(SearchNewService.class);

        // The response is mapped through several steps: body to children list, list to single
        // children, each child to an IndexItem, then back to one list.
        return searchNewService.getFiles(token, MAXIMUM_LIMIT, "document", pageToLoad)
                .map(response -> {
                    // An error status is turned into an error so the stream fails instead of
                    // mapping an empty body.
                    if(!response.isSuccessful()) {
                        throw new HttpException(response);
                    }
                    SearchNewResponse searchNewResponse = response.body();
                    SearchNewResponseData data = searchNewResponse == null ? null : searchNewResponse.getData();

                    // Missing data, a missing next value or a non-numeric one all store -1, which
                    // ends paging. For example, next "2" stores 2, so the following call requests
                    // page 2.
                    synchronized (DataManager.nextPageDocuments) {
                        try {
                            String next = data == null ? null : data.getNext();
                            if (next == null) {
                                DataManager.nextPageDocuments.put(mediaSourceId, -1L);
                            } else {
                                DataManager.nextPageDocuments.put(mediaSourceId, Long.parseLong(next));
                            }
                        } catch (NumberFormatException e) {
                            DataManager.nextPageDocuments.put(mediaSourceId, -1L);
                        }
                    }

                    // With no children an empty list is returned, so flatMapIterable emits nothing
                    // and toList yields an empty list.
                    return data != null && data.getChildren() != null ? data.getChildren() : new ArrayList<SearchNewResponseDataChildrenItem>();
                })
                .flatMapIterable(data -> data)
                .map((child) -> {
                    // A null child becomes a null entry in the emitted list rather than being
                    // dropped.
                    if(child == null) return null;
                    IndexItem indexItem = new IndexItem();
                    // Both the numeric id and the raw id string come from rawIndexIdProvider,
                    // keyed by the source id and the server's file id.
                    indexItem.setId(DataManager.rawIndexIdProvider.getIdFor(mediaSourceId, child.getId()));
                    indexItem.setRaw(true);
                    indexItem.setRawId(DataManager.rawIndexIdProvider.getIdStringFor(mediaSourceId, child.getId()));
                    indexItem.setTitle(child.getName());
                    indexItem.setSourceUrl(buildSourceURL(child));
                    indexItem.setMimeType(child.getMimeType());
                    indexItem.setMediaSourceId(mediaSourceId);
                    indexItem.setThumbnailUrl(buildThumbnailUrl(child));
                    // The child's time is read as epoch milliseconds and used for both the recent
                    // and the sorting time.
                    indexItem.setRecentTime(new Date(child.getTime()));
                    indexItem.setSortingTime(new Date(child.getTime()));
                    return indexItem;
                })
                .toList()
                .doOnNext(otherVideos -> {
                })
                .doOnError(e -> {
                    Timber.e(e, "startSearch():  Caught exception");

                    if (e instanceof HttpException) {
                        Observable.just(e);
                    }
                });
    }

    /**
     * Both URL helpers join baseUrl, the file id and the token kept by startSearch, and differ
     * only in the final path segment.
     */
    private String buildThumbnailUrl(SearchNewResponseDataChildrenItem item) {
        return baseUrl + "api/2.0/rest/files/" + item.getId() + "/webview?token=" + token;
    }

    private String buildSourceURL(SearchNewResponseDataChildrenItem item) {
        return baseUrl + "api/2.0/rest/files/" + item.getId() + "/src?token=" + token;
    }

}
