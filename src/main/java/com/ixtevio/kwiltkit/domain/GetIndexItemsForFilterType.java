/*
 * Routes an index-item query to the fetcher that matches the filter type in queryParameters.
 * Mosaic and per-kind recent queries go to GetMosaicIndexItems with a type code. Timeline,
 * location and media-source queries go to their own fetchers along with the query date. Search and
 * document queries go to shared singletons without a date. Each instance builds its own four
 * fetchers, and updateIndexItems is a static subject that starts at false.
 */
package com.ixtevio.kwiltkit.domain;

import com.ixtevio.kwiltkit.grouping.FilterType;
import com.ixtevio.kwiltkit.index.IndexItem;

import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.subjects.BehaviorSubject;

public class GetIndexItemsForFilterType {

    private final GetMosaicIndexItems getMosaicIndexItems;
    private final GetTimelineIndexItems getTimelineIndexItems;
    private final GetLocationIndexItems getLocationIndexItems;
    private final GetMediaSourceIndexItems getMediaSourceIndexItems;

    /**
     * Replays its latest value, initially false, to each new subscriber; no code in this class
     * pushes a value to it.
     */
    public static final BehaviorSubject<Boolean> updateIndexItems = BehaviorSubject.create(false);

    public GetIndexItemsForFilterType() {
        getMosaicIndexItems = new GetMosaicIndexItems();
        getTimelineIndexItems = new GetTimelineIndexItems();
        getLocationIndexItems = new GetLocationIndexItems();
        getMediaSourceIndexItems = new GetMediaSourceIndexItems();
    }

    /**
     * The banner variants reuse the timeline and location paths, and an unknown filter type throws
     * IllegalArgumentException. For example, MEDIA_SOURCE_VIDEOS calls
     * getMosaicIndexItems.executeAsync(queryDate, 5).
     */
    public Observable<List<IndexItem>> executeAsync(QueryParameters queryParameters, Date queryDate) {
        switch (queryParameters.getFilterType()) {
            case FilterType.TIMELINE:
                return executeTimelineAsync(queryParameters, queryDate);
            case FilterType.MOSAIC:
                return executeRecentAsync(queryDate,1);
            case FilterType.LOCATION:
                return executeLocationAsync(queryParameters,queryDate);
            case FilterType.MEDIA_SOURCE:
                return executeMediaSourceAsync(queryParameters,queryDate);
            case FilterType.MEDIA_SOURCE_IMAGES:
                return executeRecentAsync(queryDate, 4);
            case FilterType.MEDIA_SOURCE_VIDEOS:
                return executeRecentAsync(queryDate, 5);
            case FilterType.MEDIA_SOURCE_DOCUMENTS:
                return executeDocumentAsnc(queryParameters);
            case FilterType.SEARCH:
                return executeSearchAsync(queryParameters);
            case FilterType.BANNER_LOCATION:
                return executeLocationAsync(queryParameters,queryDate);
            case FilterType.BANNER_TIMELINE:
                return executeTimelineAsync(queryParameters, queryDate);
            default:
                throw new IllegalArgumentException("Invalid grouping type");
        }
    }

    private Observable<List<IndexItem>> executeRecentAsync(Date queryDate, int type) {
        return getMosaicIndexItems.executeAsync(queryDate, type);
    }

    private Observable<List<IndexItem>> executeTimelineAsync(QueryParameters queryParameters, Date queryDate) {
        return getTimelineIndexItems.execute(queryParameters, queryDate);
    }

    private Observable<List<IndexItem>> executeLocationAsync(QueryParameters queryParameters, Date queryDate) {
        return getLocationIndexItems.execute(queryParameters, queryDate);
    }

    private Observable<List<IndexItem>> executeMediaSourceAsync(QueryParameters queryParameters,Date queryDate) {
        return getMediaSourceIndexItems.execute(queryParameters, queryDate);
    }

    private Observable<List<IndexItem>> executeSearchAsync(QueryParameters queryParameters) {
        return GetSearchIndexItems.getInstance().executeAsycn(queryParameters);
    }

    /**
     * queryDate is not passed on; the shared GetDocumentIndexItems searches all qualifying
     * shoeboxes.
     */
    private Observable<List<IndexItem>> executeDocumentAsnc(QueryParameters queryParameters) {
        return GetDocumentIndexItems.getInstance().executeAsycn(queryParameters);
    }
}
