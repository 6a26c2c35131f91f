/*
 * Loads index items for the selected storage providers from Realm, filtered by a media type code
 * and sorted by the preferred sort code. Each row is copied into a detached IndexItem so the list
 * outlives the Realm instance. executeAsync wraps the query in one cached, shared Observable that
 * runs on its own HandlerThread and emits a partial list, the full list, then completes, while
 * execute runs the same query synchronously for every media type. Each query also compares its
 * local-device items with those of the previous query and pushes the new ones to LocalDataSource,
 * then starts ThumbnailManager.
 */
package com.ixtevio.kwiltkit.domain;

import android.os.HandlerThread;

import com.ixtevio.kwiltkit.Helper.ThumbnailManager;
import com.ixtevio.kwiltkit.config.Preferences;
import com.ixtevio.kwiltkit.datasources.local.LocalDataSource;
import com.ixtevio.kwiltkit.index.IndexItem;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rx.Emitter;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

/**
 * @exclude
 */
public class GetMosaicIndexItems {
    /**
     * Built on the first executeAsync call and returned unchanged afterwards, so the arguments of
     * later calls do not change the query it runs.
     */
    private Observable<List<IndexItem>> listObservable = null;
    /**
     * Result of the most recent query; each query replaces it with a new list.
     */
    private List<IndexItem> indexItems;

    /**
     * Local-device items found by the previous query on any instance, since the field is static;
     * every read and write happens while synchronized on this list.
     */
    private static final List<IndexItem> localItems = new ArrayList<>();
    /**
     * Running item count for this instance that is never reset, so the early partial emission can
     * fire at most once per instance.
     */
    private int count = 0;

    public Observable<List<IndexItem>> executeAsync(Date date, int mediaType) {

        // Only the first call builds the pipeline and the thread; later calls reuse both.
        if (null == listObservable) {
            //manages its own thread
            HandlerThread backgroundThreadMosaic = new HandlerThread("backgroundThreadMosaic");
            // A freshly constructed HandlerThread is not alive, so it is always started here;
            // getLooper below blocks until that thread has prepared its looper.
            if (!backgroundThreadMosaic.isAlive()) {
                backgroundThreadMosaic.start();
            }

            // The query runs on the background looper when subscribed; BUFFER queues emitted lists
            // for slow subscribers, and share() lets concurrent subscribers use one run of the
            // query.
            listObservable = Observable.<List<IndexItem>>create(emitter -> query(emitter, mediaType), Emitter.BackpressureMode.BUFFER)
                    .subscribeOn(AndroidSchedulers.from(backgroundThreadMosaic.getLooper()))
                    .share();
        }

        return listObservable;
    }

    /**
     * Runs the query on the calling thread with media type 1, which selects items of every type,
     * and emits nothing.
     */
    public List<IndexItem> execute(Date date) {


        return query(null, 1);

    }

    /**
     * Returns the copied items and, when an emitter is given, reports progress through it; a null
     * emitter turns it into a plain synchronous call.
     */
    private List<IndexItem> query(Emitter<List<IndexItem>> emitter, int mediaType) {

        RealmResults<IndexItem> results = null;
        Long[] mediaSourceIds = QueryParameters.getStorageProviderIds();

        // With no providers the emitter completes without any onNext, and the empty list returned
        // here is not stored in indexItems.
        if (null == mediaSourceIds || 0 == mediaSourceIds.length) {
            if (null != emitter) {
                emitter.onCompleted();
            }
            return new ArrayList<>();
        }

        // The Realm instance belongs to the calling thread and is closed once all managed rows
        // have been read, because managed results cannot be used after close.
        Realm realm = Realm.getDefaultInstance();
        realm.setAutoRefresh(true);

        String sortBy = Preferences.getInstance().getSortBy();
        // Type codes: 1 selects every type, 5 video, 6 documents, and any other value, such as the
        // 4 used by buildImagesQueryParameters, selects photos.
        if (mediaType == 1) {
            results = getIndexItemsMosaic(realm, mediaSourceIds, sortBy);
        } else if (mediaType == 5) {
            results = getIndexItemsVideo(realm, mediaSourceIds, sortBy);
        } else if (mediaType == 6) {
            results = getIndexItemsDocument(realm, mediaSourceIds, sortBy);
        } else {
            results = getIndexItemsPhoto(realm, mediaSourceIds, sortBy);
        }

        indexItems = new ArrayList<>(results.size());
        List<IndexItem> localSourceItems = new ArrayList<>();

        List<IndexItem> newLocalItems;
        if (!results.isEmpty()) {

            for (IndexItem item : results) {
                // The copy carries only title, source id, id and recent time, so subscribers never
                // hold managed Realm objects.
                IndexItem indexItem = new IndexItem();

                indexItem.setTitle(item.getTitle());
                indexItem.setMediaSourceId(item.getMediaSourceId());
                indexItem.setId(item.getId());
                indexItem.setRecentTime(item.getRecentTime());

                indexItems.add(indexItem);

                // sends the first batch of items quickly
                if (count++ == 500 && (null != emitter)) {
                    // The check compares the old value, so a fresh instance sends a copy once the
                    // 501st item is added; the copy keeps later appends out of the list already
                    // handed to subscribers.
                    emitter.onNext(new ArrayList<>(indexItems));
                }


                // items from the local device get their file name as title
                if (item.getMediaSourceId() == -1L) {

                    // Local items are fully copied with the IndexItem(item) constructor before the
                    // Realm is closed, because the title rewrite below needs the source URL.
                    IndexItem localIndexItem = new IndexItem(item);
                    String sourceUrl = localIndexItem.getSourceUrl();
                    // Keeps the text after the last slash, so "/sdcard/DCIM/a.jpg" becomes
                    // "a.jpg"; with no slash lastIndexOf gives -1 and the whole string is kept.
                    sourceUrl = sourceUrl.substring(sourceUrl.lastIndexOf("/") + 1);
                    localIndexItem.setTitle(sourceUrl);
                    localSourceItems.add(localIndexItem);

                }
            }


            if (null != emitter) {
                // Sends the full list itself rather than a copy.
                emitter.onNext(indexItems);
            }
        }
        // Guarantees subscribers receive one value, an empty list, before completion when no rows
        // matched.
        if (indexItems.isEmpty() && (null != emitter)) {
            emitter.onNext(new ArrayList<>(indexItems));
        }

        realm.close();

        // No update is pushed when the previous query found no local items, which includes the
        // first query ever made.
        synchronized (localItems) {
            if (!localItems.isEmpty()) {

                newLocalItems = new ArrayList<>();
                for (IndexItem item : localSourceItems) {
                    // Relies on IndexItem equality to decide which local items were already
                    // present last time.
                    if (!localItems.contains(item)) {
                        newLocalItems.add(item);
                    }
                }

                // The pushed list can be empty when nothing new appeared.
                LocalDataSource.getInstance().onUpdateItems.onNext(newLocalItems);
            }

            // The snapshot is replaced even when no update was pushed, so the next comparison is
            // against this query's items.
            localItems.clear();
            localItems.addAll(localSourceItems);
        }

        // Runs after every query, including synchronous ones, but not on the early return for
        // missing providers.
        ThumbnailManager.getInstance().start();

        if (null != emitter) {
            emitter.onCompleted();
        }

        return indexItems;


    }


    /**
     * Sort codes shared by the four query helpers: "od" is recent time ascending, "az" title
     * ascending, "za" title descending, and "nd" or any other string is recent time descending; a
     * null code throws NullPointerException from the string switch.
     */
    private RealmResults<IndexItem> getIndexItemsMosaic(Realm realm, Long []mediaSourceIds, String sortBy) {

        RealmResults<IndexItem> results;

        switch (sortBy) {

            case "od":
                results = realm.where(IndexItem.class).in("mediaSourceId", mediaSourceIds).findAllSorted("recentTime", Sort.ASCENDING);
                break;
            case "az":
                results = realm.where(IndexItem.class).in("mediaSourceId", mediaSourceIds).findAllSorted("title", Sort.ASCENDING);
                break;
            case "za":
                results = realm.where(IndexItem.class).in("mediaSourceId", mediaSourceIds).findAllSorted("title", Sort.DESCENDING);
                break;
            // "nd" falls through to the default case.
            case "nd":

            default:
                results = realm.where(IndexItem.class).in("mediaSourceId", mediaSourceIds).findAllSorted("recentTime", Sort.DESCENDING);
                break;

        }

        return results;
    }


    /**
     * Same sort codes, restricted to items whose mimeType contains "video".
     */
    private RealmResults<IndexItem> getIndexItemsVideo(Realm realm, Long []mediaSourceIds, String sortBy) {

        RealmResults<IndexItem> results;

        switch (sortBy) {

            case "od":
                results = realm.where(IndexItem.class).in("mediaSourceId", mediaSourceIds).contains("mimeType", "video").findAllSorted("recentTime", Sort.ASCENDING);
                break;
            case "az":
                results = realm.where(IndexItem.class).in("mediaSourceId", mediaSourceIds).contains("mimeType", "video").findAllSorted("title", Sort.ASCENDING);
                break;
            case "za":
                results = realm.where(IndexItem.class).in("mediaSourceId", mediaSourceIds).contains("mimeType", "video").findAllSorted("title", Sort.DESCENDING);
                break;
            case "nd":

            default:
                results = realm.where(IndexItem.class).in("mediaSourceId", mediaSourceIds).contains("mimeType", "video").findAllSorted("recentTime", Sort.DESCENDING);
                break;

        }

        return results;
    }

    /**
     * Same sort codes, limited to mimeType containing "application".
     */
    private RealmResults<IndexItem> getIndexItemsDocument(Realm realm, Long []mediaSourceIds, String sortBy) {

        RealmResults<IndexItem> results;

        switch (sortBy) {

            case "od":
                results = realm.where(IndexItem.class).in("mediaSourceId", mediaSourceIds).contains("mimeType", "application").findAllSorted("recentTime", Sort.ASCENDING);
                break;
            case "az":
                results = realm.where(IndexItem.class).in("mediaSourceId", mediaSourceIds).contains("mimeType", "application").findAllSorted("title", Sort.ASCENDING);
                break;
            case "za":
                results = realm.where(IndexItem.class).in("mediaSourceId", mediaSourceIds).contains("mimeType", "application").findAllSorted("title", Sort.DESCENDING);
                break;
            case "nd":

            default:
                results = realm.where(IndexItem.class).in("mediaSourceId", mediaSourceIds).contains("mimeType", "application").findAllSorted("recentTime", Sort.DESCENDING);
                break;

        }

        return results;
    }

    /**
     * Same sort codes for photos: mimeType containing "image" or no mimeType at all; the group
     * keeps the OR inside the provider filter instead of widening the whole query.
     */
    private RealmResults<IndexItem> getIndexItemsPhoto(Realm realm, Long []mediaSourceIds, String sortBy) {

        RealmResults<IndexItem> results;

        switch (sortBy) {

            case "od":
                results = realm.where(IndexItem.class).in("mediaSourceId", mediaSourceIds).beginGroup().contains("mimeType", "image").or().isNull("mimeType").endGroup().findAllSorted("recentTime", Sort.ASCENDING);
                break;
            case "az":
                results = realm.where(IndexItem.class).in("mediaSourceId", mediaSourceIds).beginGroup().contains("mimeType", "image").or().isNull("mimeType").endGroup().findAllSorted("title", Sort.ASCENDING);
                break;
            case "za":
                results = realm.where(IndexItem.class).in("mediaSourceId", mediaSourceIds).beginGroup().contains("mimeType", "image").or().isNull("mimeType").endGroup().findAllSorted("title", Sort.DESCENDING);
                break;
            case "nd":

            default:
                results = realm.where(IndexItem.class).in("mediaSourceId", mediaSourceIds).beginGroup().contains("mimeType", "image").or().isNull("mimeType").endGroup().findAllSorted("recentTime", Sort.DESCENDING);
                break;

        }

        return results;
    }

    /**
     * The builders differ only in the middle number, which takes the same values, 1, 4, 5 and 6,
     * that query() switches on for all types, photos, videos and documents.
     */
    public static QueryParameters buildRootQueryParameters() {

        return new QueryParameters(new String[3], 1, 0L);
    }

    public static QueryParameters buildImagesQueryParameters() {
        return new QueryParameters(new String[3], 4, 0L);
    }

    public static QueryParameters buildVideosQueryParameters() {
        return new QueryParameters(new String[3], 5, 0L);
    }

    public static QueryParameters buildDocumentsQueryParameters() {
        return new QueryParameters(new String[3], 6, 0L);
    }

}
