/*
 * Collects document index items across shoebox media sources. For each enabled shoebox that is
 * neither Offline nor FailedAuth, a remote DocumentRemoteIndex search is zipped with a local Realm
 * query. These per-source lists are concatenated, flattened, sorted by title or by time according
 * to Preferences, and emitted as a single list. Remote failures become empty lists, and the names
 * of sources that answered 404 are posted on the EventBus when the stream completes. One shared
 * instance is reached through getInstance.
 */
package com.ixtevio.kwiltkit.domain;

import android.os.HandlerThread;

import com.ixtevio.kwiltkit.Singleton;
import com.ixtevio.kwiltkit.config.Preferences;
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource;
import com.ixtevio.kwiltkit.index.IndexItem;
import com.ixtevio.kwiltkit.kwiltserver.index.DocumentRemoteIndex;
import com.ixtevio.kwiltkit.lifecycle.Lifecycle;
import com.ixtevio.kwiltkit.mediasources.MediaSource;
import com.ixtevio.kwiltkit.mediasources.MediaSourceState;
import com.ixtevio.kwiltkit.session.SessionManager;

import io.realm.Realm;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import rx.Emitter;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class GetDocumentIndexItems extends BaseRepository {

    private static final String SORTING_TIME = "sortingTime";
    private static final String MEDIA_SOURCE_ID = "mediaSourceId";
    /**
     * Replaced by each executeAsycn call, filled by the error handlers in executeRemoteAysn, and
     * posted on completion.
     */
    private ArrayList<String> mediaSource404Arr;

    private static Singleton<GetDocumentIndexItems> singleton = new Singleton<GetDocumentIndexItems>() {
        @Override
        protected GetDocumentIndexItems createInstance() {
            return new GetDocumentIndexItems();
        }
    };

    public static GetDocumentIndexItems getInstance() {
        return singleton.getInstance();
    }


    public void init() {
    }

    /**
     * Private, so instances come only from the singleton.
     */
    private GetDocumentIndexItems() {
    }

    /**
     * parameters is not read, so every call searches all qualifying shoeboxes. With no qualifying
     * source, concat over an empty list completes at once and toSortedList emits an empty list.
     */
    Observable<List<IndexItem>> executeAsycn(QueryParameters parameters) {


        // A new HandlerThread per call supplies the looper the searches subscribe on, and it is
        // quit on unsubscribe.
        HandlerThread queryBackgroundThread = new HandlerThread("backgroundThreadSearch");
        if (!queryBackgroundThread.isAlive())
            queryBackgroundThread.start();

        List<MediaSource> mediaSourceList = RemoteDataSource.getInstance().getAllMediaSources();
        List<Observable<List<IndexItem>>> remoteResultList = new ArrayList<>();
        mediaSource404Arr = new ArrayList<>();

        // Build one search per reachable, enabled shoebox
        for (MediaSource ms : mediaSourceList) {

            if (ms.isShoebox() && ms.getState() != MediaSourceState.Offline
                    && ms.getState() != MediaSourceState.FailedAuth && ms.isEnabled())
                remoteResultList.add(mergeSearch(ms));

        }

        // concat subscribes to one source's search at a time, so shoeboxes are queried in sequence
        // and not in parallel.
        return Observable.concat(remoteResultList).subscribeOn(AndroidSchedulers.from(queryBackgroundThread.getLooper()))
                .flatMapIterable(items -> items).map(indexItem ->
                {
                    // Items with a recent time get QueryParameters of type 6 built from that time;
                    // items without one keep their existing parameters.
                    if (indexItem.getRecentTime() != null)
                        indexItem.setQueryParameters(buildDocumentIndexQueryParam(6, indexItem.getRecentTime()));
                    return indexItem;
                }).toSortedList(((indexItem, indexItem2) ->
                {
                    // The sort setting is read from Preferences on every comparison; "az" and "za"
                    // both go to sortByAz, and any other value goes to sortByDate.
                    if (Preferences.getInstance().getSortBy().equals("az") || Preferences.getInstance().getSortBy().equals("za"))
                        return sortByAz(indexItem, indexItem2);
                    else
                        return sortByDate(indexItem, indexItem2);
                })).doOnNext((indexItemList ->
                {
                })).doOnError(Timber::e)
                .doOnCompleted(() -> {
                    // Posts the list itself as the event, and only when at least one source
                    // answered 404.
                    if (!mediaSource404Arr.isEmpty()) {
                        EventBus.getDefault().post(mediaSource404Arr);
                    }
                }).doOnUnsubscribe(queryBackgroundThread::quit);
    }

    /**
     * Uses an empty first string, the given type and the date as epoch milliseconds.
     */
    private QueryParameters buildDocumentIndexQueryParam(int type, Date queryDate) {
        return new QueryParameters(new String[]{"", null, null}, type, queryDate.getTime());
    }

    /**
     * Compares titles ignoring case, with untitled items after titled ones; for example [null,
     * "b", "A"] sorts to ["A", "b", null].
     */
    private int sortByAz(IndexItem indexItem, IndexItem indexItem2) {
        if (indexItem.getTitle() == null) {
            if (indexItem2.getTitle() == null)
                return 0;
            return 1;
        } else {
            if (indexItem2.getTitle() == null)
                return -1;
            return indexItem.getTitle().toLowerCase().compareTo(indexItem2.getTitle().toLowerCase());
        }
    }

    /**
     * Oldest first by recent time, with items that have no recent time placed last.
     */
    private int sortByDate(IndexItem indexItem, IndexItem indexItem2) {
        if (indexItem.getRecentTime() == null) {
            if (indexItem2.getRecentTime() == null)
                return 0;
            return 1;
        } else {
            if (indexItem2.getRecentTime() == null)
                return -1;
            return indexItem.getRecentTime().compareTo(indexItem2.getRecentTime());
        }
    }

    /**
     * zip emits one combined list for each pair of remote and local emissions, appending the local
     * items to the remote list. It emits nothing if either side completes without a list.
     */
    private Observable<List<IndexItem>> mergeSearch(MediaSource validMediaSource) {
        Observable<List<IndexItem>> remoteResults = executeRemoteAysn(validMediaSource);

        Observable<List<IndexItem>> localResults = Observable.create(subscriber -> {
            executeLocalAysn(subscriber);
            subscriber.onCompleted();
        }, Emitter.BackpressureMode.BUFFER);

        // Combine to form a list of merged results
        return Observable.zip(remoteResults, localResults,
                (remoteResult, localResult) -> {
                    remoteResult.addAll(localResult);
                    return remoteResult;
                });
    }

    private Observable<List<IndexItem>> executeRemoteAysn(MediaSource validMediaSource) {

        // With no logged-in session, no source or no source session, there is nothing to query, so
        // the remote side contributes an empty list.
        if (SessionManager.getInstance().isLoggedOut() || validMediaSource == null || validMediaSource.getSession() == null)
            return Observable.just(new ArrayList<>());

        DocumentRemoteIndex documentRemoteIndex = new DocumentRemoteIndex(DocumentRemoteIndex.buildBaseUrl(validMediaSource));

        // An error whose text contains "404" records the source's friendly name. Every error is
        // then turned into an empty list, so the zip and the concat carry on.
        return documentRemoteIndex.startSearch(validMediaSource.getSession().getRefreshToken(), validMediaSource.getId()).doOnError(e -> {
            if (e.toString().contains("404")) {
                mediaSource404Arr.add(validMediaSource.getFriendlyName());
            }
        })
                .onErrorReturn(e -> new ArrayList<>());
    }

    /**
     * Queries Realm for items with mediaSourceId -1 whose mimeType contains "document", newest
     * first. It then drops items whose year is 0 or 1970 and emits the remaining list once on
     * subscriber.
     */
    private void executeLocalAysn(Emitter<List<IndexItem>> subscriber) {
        Long[] id = {-1L};

        List<IndexItem> databaseItems;

        // Realm.init runs on every call, before getDefaultInstance, using the application context.
        Realm.init(Lifecycle.getInstance().getApplicationContext());
        Realm db = Realm.getDefaultInstance();
        db.setAutoRefresh(true);

        // copyFromRealm detaches the results so that they remain usable after db.close below.
        databaseItems = db.copyFromRealm(db.where(IndexItem.class)
                .in(MEDIA_SOURCE_ID, id).contains("mimeType", "document").findAllSorted(SORTING_TIME, Sort.DESCENDING));

        db.close();

        Observable<List<IndexItem>> observable = Observable.just(databaseItems);
        observable.flatMapIterable(indexItems1 -> indexItems1)
                .filter(indexItem -> indexItem.getYear() != 0 && indexItem.getYear() != 1970)
                .toList()
                .onErrorReturn(e -> new ArrayList<>())
                .doOnNext(subscriber::onNext)
                .subscribe(indexItems -> {
                }, e -> {
                });
    }
}
