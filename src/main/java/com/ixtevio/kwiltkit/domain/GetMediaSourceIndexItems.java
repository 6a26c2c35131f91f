/*
 * Builds the lists of index entries for a browsing view from Realm data and emits each list
 * through an RxJava Observable. execute runs on a single-thread scheduler owned by the instance.
 * When the storage provider parameter is ANY_STORAGE_PROVIDER, it builds one top-level collection
 * entry per media source. Otherwise getItemsList lists the non-empty child collections and then
 * the items directly inside one collection. Recursive per-collection counts are cached in a static
 * map per media source and rebuilt when missing or stale. The QueryParameters builders store the
 * provider id, parent collection id and flag in the three slots that execute and getItemsList read
 * back.
 */
package com.ixtevio.kwiltkit.domain;

import android.os.Build;
import android.util.Log;
import android.util.LongSparseArray;

import com.ixtevio.kwiltkit.DebugTimer;
import com.ixtevio.kwiltkit.config.Preferences;
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource;
import com.ixtevio.kwiltkit.index.IndexCollection;
import com.ixtevio.kwiltkit.index.IndexItem;
import com.ixtevio.kwiltkit.mediasources.MediaSource;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import rx.Emitter;
import rx.Observable;
import rx.Scheduler;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class GetMediaSourceIndexItems {

    /**
     * Static, so every instance shares it: media source id to (collection id to CollectionCount),
     * filled by refreshCollectionCountsForMediaSource and read through
     * getCollectionCountsForMediaSource.
     */
    private static LongSparseArray<LongSparseArray<CollectionCount>> mediaSourceCollectionCounts = new LongSparseArray<>();

    /**
     * One worker thread per instance, so subscriptions to this instance's Observables run one at a
     * time, and each Realm opened in execute is used and closed on that same thread.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    private Scheduler msScheduler = Schedulers.from(executor);

    /**
     * Storage provider value that makes execute build one root entry per media source instead of
     * listing one collection.
     */
    public static final String ANY_STORAGE_PROVIDER = "-500";

    /**
     * Slot positions inside QueryParameters.getParameters(); buildQueryParameters writes them in
     * this layout and execute and getItemsList read them back.
     */
    public static final int INDEX_STORAGE_PROVIDER_ID = 0;
    public static final int INDEX_PARENT_COLLECTION_ID = 1;
    public static final int INDEX_REPRESENTS_MEDIA_SOURCE = 2;

    /**
     * Parent id used by the root builders; getItemsList parses it as long 0, the key the count
     * cache uses for the root.
     */
    public static final String ROOT_PARENT_COLLECTION_ID = "0";

    public GetMediaSourceIndexItems() {
    }

    /**
     * Nothing runs until subscription, because the Realm work sits inside Observable.create and
     * subscribeOn moves it to msScheduler; exactly one list is emitted, then completion.
     */
    public Observable<List<IndexItem>> execute(final QueryParameters queryParameters, final Date queryTime) {
        // Read eagerly when execute is called, not at subscription, so later changes to these ids
        // are not seen by an existing Observable.
        Long[] ids = QueryParameters.getStorageProviderIdsForMediaSource();
        final String storageProviderId = queryParameters.getParameters()[INDEX_STORAGE_PROVIDER_ID];
        final String parentCollectionId = queryParameters.getParameters()[INDEX_PARENT_COLLECTION_ID];
        // get the ids of the media source. The final result is just a list of all of these.
        return Observable.create(new Action1<Emitter<List<IndexItem>>>() {
            @Override
            public void call(Emitter<List<IndexItem>> listEmitter) {
                // With no media source ids, an empty list is emitted even for a non-root query,
                // and no Realm is opened.
                if (ids == null || ids.length == 0) {
                    listEmitter.onNext(new ArrayList<IndexItem>());
                    listEmitter.onCompleted();
                    return;
                }
                // Every path below reaches realm.close() before emitting, so the list must hold
                // unmanaged objects only; managed Realm objects cannot be read after close.
                Realm realm = Realm.getDefaultInstance();
                DebugTimer debugTimer = new DebugTimer();
                debugTimer.start();
                List<IndexItem> indexItems = new ArrayList<IndexItem>();

                // Builds the root view one media source at a time; indexItems grows across
                // iterations, which the duplicate check below relies on.
                if (storageProviderId.equals(ANY_STORAGE_PROVIDER)) {
                    /**
                     * Create a "magic" storage provider for every media source we have, represented by
                     * one collection IndexItem each.
                     */
                    for (final long mediaSourceId : ids) {
                        // Stays null when no usable collection is found; then only the placeholder
                        // branch below can add an entry for this source.
                        IndexCollection mediaSourceCollection = null;

                        // get the root collection for the media source.

                        if (mediaSourceId == -1L) {
                            // Id -1 is handled as local content: the first collection under the
                            // requested parent is used as is, with no name matching or synthetic
                            // collection.
                            RealmResults<IndexCollection> rootCollection = realm.where(IndexCollection.class).equalTo("mediaSourceId", mediaSourceId).equalTo("parentCollectionId", Long.parseLong(parentCollectionId)).findAll();
                            if (rootCollection.size() >= 1) {
                                mediaSourceCollection = rootCollection.get(0);
                            }
                        } else {
                            // A remote source only gets a root entry if it already has at least
                            // one collection under the requested parent.
                            RealmResults<IndexCollection> rootCollection = realm.where(IndexCollection.class).equalTo("mediaSourceId", mediaSourceId).equalTo("parentCollectionId", Long.parseLong(parentCollectionId)).findAll();
                            if (rootCollection.size() >= 1) {
                                MediaSource mediaSource = RemoteDataSource.getInstance().getMediaSourceById(mediaSourceId);
                                String mediaSourceName = null;
                                if (mediaSource != null) {
                                    mediaSourceName = mediaSource.getFriendlyName();
                                }
                                // Attempt to find a collection that matches the name of the media source. This should
                                // be that storage providers "root" collection. Since Kwilt itself doesn't have
                                // a root collection we'll either find the one from the storage provider or make one.
                                if (mediaSource != null && mediaSourceName != null) {
                                    for (final IndexCollection indexCollection : rootCollection) {
                                        // Name match against the remote friendly name; several
                                        // collections can match, and the last matching one with an
                                        // updated time wins.
                                        if (indexCollection.getName().equals(mediaSourceName)) {
                                            // A null updated time marks a legacy root: its
                                            // children are moved to parent 0 and it is deleted, so
                                            // it never becomes mediaSourceCollection.
                                            if (indexCollection.getUpdatedTime() == null) {
                                                // This is a old legacy collection, need to clean it up.
                                                for (final IndexCollection subIndexCollection : realm.where(IndexCollection.class).equalTo("mediaSourceId", mediaSourceId).equalTo("parentCollectionId", indexCollection.getId()).findAll()) {
                                                    // Each child is reparented in its own transaction,
                                                    // so a failure part way leaves earlier children
                                                    // already moved.
                                                    realm.executeTransaction(new Realm.Transaction() {
                                                        @Override
                                                        public void execute(Realm realm) {
                                                            subIndexCollection.setParentCollectionId(0);
                                                            realm.copyToRealmOrUpdate(subIndexCollection);
                                                        }
                                                    });
                                                }
                                                // This collection is now empty, we can delete it.
                                                realm.executeTransaction(new Realm.Transaction() {
                                                    @Override
                                                    public void execute(Realm realm) {
                                                        indexCollection.deleteFromRealm();
                                                    }
                                                });
                                            } else {
                                                mediaSourceCollection = indexCollection;
                                            }
                                        }
                                    }
                                    if (mediaSourceCollection == null) {
                                        mediaSourceCollection = new IndexCollection();
                                        mediaSourceCollection.setName(mediaSourceName);
                                        // Synthetic negative id; for media source 5 it is
                                        // -999999999 - 5 = -1000000004. getItemsList turns any
                                        // negative parent of a non-local source into 0.
                                        mediaSourceCollection.setId(-999999999L - mediaSourceId);
                                        mediaSourceCollection.setParentCollectionId(0);
                                        mediaSourceCollection.setMediaSourceId(mediaSourceId);
                                    }
                                }
                            }
                        }
                        // Build the IndexItem and add it to the list.
                        if (mediaSourceCollection != null && mediaSourceCollection.isValid()) {
                            // Sum up all items referenced in the media source.
                            long count = realm.where(IndexItem.class).equalTo("mediaSourceId", mediaSourceId).count();
                            // The item count covers every item of the media source, not only those
                            // in this collection.
                            IndexItem rootMediaSourceIndexItem = new IndexItem();
                            rootMediaSourceIndexItem.setTitle(mediaSourceCollection.getName());
                            rootMediaSourceIndexItem.setItemCount(count);
                            rootMediaSourceIndexItem.setCollectionId(mediaSourceCollection.getId());
                            rootMediaSourceIndexItem.setId(mediaSourceCollection.getId());
                            // Get the last item uploaded or updated to the collection.
                            IndexItem representitiveItem = null;
                            // getIndexItem returns the newest item found by depth-first search
                            // from the collection; an id of 0 skips that and scans the collections
                            // under the requested parent instead.
                            if (mediaSourceCollection.getId() != 0) {
                                representitiveItem = getIndexItem(realm, mediaSourceCollection.getId());
                            }
                            // Also reached when the synthetic collection's negative id holds no
                            // items; then the first collection under the requested parent that
                            // yields an item supplies the thumbnail.
                            if (representitiveItem == null) {
                                RealmResults<IndexCollection> indexCollections = realm.where(IndexCollection.class).equalTo("mediaSourceId", mediaSourceId).equalTo("parentCollectionId", Long.parseLong(parentCollectionId)).findAll();

                                for (IndexCollection indexCollection : indexCollections) {
                                    representitiveItem = getIndexItem(realm, indexCollection.getId());
                                    if (representitiveItem != null) {
                                        break;
                                    }
                                }
                            }
                            if (representitiveItem != null) {
                                rootMediaSourceIndexItem.setThumbnailUrl(representitiveItem.getThumbnailUrl());
                            } else {
                                rootMediaSourceIndexItem.setThumbnailUrl("");
                            }

                            rootMediaSourceIndexItem.setMediaSourceId(mediaSourceId);
                            rootMediaSourceIndexItem.setCollection(true);
                            // Sorting time is the build time, and buildQueryParameters reads it,
                            // so it must be set before the next line.
                            rootMediaSourceIndexItem.setSortingTime(new Date());
                            rootMediaSourceIndexItem.setQueryParameters(buildQueryParameters(rootMediaSourceIndexItem, true));
                            indexItems.add(rootMediaSourceIndexItem);
                        }
                        // Detects whether this media source already got an entry, either from the
                        // block above or from an earlier iteration.
                        boolean found = false;
                        for (IndexItem indexItem1 : indexItems) {
                            if (indexItem1.getMediaSourceId() == mediaSourceId) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) { // No item for this media source yet, add an empty placeholder.
                            if (RemoteDataSource.getInstance().getMediaSourceById(mediaSourceId) != null) {
                                // Substring check on the raw parameter: for source 5 it skips the
                                // placeholder when the parent id text contains "1000000004".
                                if (!parentCollectionId.contains(String.valueOf(999999999L + mediaSourceId))) {
                                    IndexItem rootMediaSourceIndexItem = new IndexItem();
                                    rootMediaSourceIndexItem.setTitle(RemoteDataSource.getInstance().getMediaSourceById(mediaSourceId).getFriendlyName());
                                    rootMediaSourceIndexItem.setCollection(true);
                                    rootMediaSourceIndexItem.setItemCount(0);
                                    rootMediaSourceIndexItem.setSourceUrl("");
                                    rootMediaSourceIndexItem.setThumbnailUrl("");
                                    // The placeholder's collection id is positive, 999999999 +
                                    // mediaSourceId, unlike the negative synthetic collection id
                                    // above.
                                    rootMediaSourceIndexItem.setCollectionId(999999999L + mediaSourceId);
                                    rootMediaSourceIndexItem.setMediaSourceId(mediaSourceId);
                                    rootMediaSourceIndexItem.setRecentTime(new Date());
                                    rootMediaSourceIndexItem.setSortingTime(new Date());
                                    rootMediaSourceIndexItem.setQueryParameters(buildQueryParameters(rootMediaSourceIndexItem, true));
                                    indexItems.add(rootMediaSourceIndexItem);
                                }
                            }
                        }
                        // Re-sorted by title after every source, case-insensitively, so the list
                        // is in title order when the loop ends.
                        Collections.sort(indexItems, new Comparator<IndexItem>() {
                            @Override
                            public int compare(IndexItem o1, IndexItem o2) {
                                return o1.getTitle().compareToIgnoreCase(o2.getTitle());
                            }
                        });
                    }
                } else {
                    // For a single collection the result is non-empty child collections by name,
                    // followed by direct items newest first.
                    indexItems = getItemsList(queryParameters, realm);
                }
                // Closed before sorting and emitting; everything in indexItems is built or copied
                // as unmanaged, so reads after this point do not touch the Realm.
                realm.close();
                // The preference is applied on top of whatever order the branch produced: "od"
                // reverses it, for example putting the oldest direct items first and collections
                // last, while "az" and "za" ignore the earlier order.
                String sortBy = Preferences.getInstance().getSortBy();
                if (sortBy.equals("od")) {
                    Collections.reverse(indexItems);
                } else if (sortBy.equals("az")) {
                    sortByAz(indexItems);
                } else if (sortBy.equals("za")) {
                    sortByAz(indexItems);
                    Collections.reverse(indexItems);
                }
                // Emission happens on msScheduler's thread, so subscribers receive it there unless
                // they observeOn another scheduler.
                listEmitter.onNext(indexItems);
                listEmitter.onCompleted();
                debugTimer.stop();
                Log.d(GetMediaSourceIndexItems.class.getSimpleName(), String.format("Querying %s media source items took: %s", indexItems.size(), debugTimer.toString()));
            }
        }, Emitter.BackpressureMode.BUFFER).subscribeOn(msScheduler);    }

    /**
     * Case-insensitive title order that puts null titles after all non-null ones; two nulls
     * compare equal.
     */
    private void sortByAz(List<IndexItem> indexItems) {
        Collections.sort(indexItems, (o1, o2) -> {
            if (o1.getTitle() == null) {
                return o2.getTitle() == null ? 0 : 1;
            }
            return o2.getTitle() == null ? -1 : o1.getTitle().toLowerCase().compareTo(o2.getTitle().toLowerCase());
        });
    }

    /**
     * Lists one collection level of one media source; parameters are parsed with Long.parseLong,
     * so non-numeric text throws inside the Observable.
     */
    private List<IndexItem> getItemsList(QueryParameters queryParameters, Realm realm) {
        String mediaSourceId = queryParameters.getParameters()[INDEX_STORAGE_PROVIDER_ID];
        String parentCollectionId = queryParameters.getParameters()[INDEX_PARENT_COLLECTION_ID];
        String represenstsCollection = queryParameters.getParameters()[INDEX_REPRESENTS_MEDIA_SOURCE];
        long parentLongId = Long.parseLong(parentCollectionId);
        // Local content (-1) keeps negative parent ids as given; for other sources a synthetic
        // negative id maps to root 0.
        if (Long.parseLong(mediaSourceId) != -1L && parentLongId < 0) {
            // outside of local content a negative parent id stands for the root collection
            parentLongId = 0;
        }
        // Compares the stored item total with the cached root count (key 0); a mismatch, for
        // example 120 stored items against a cached 118, rebuilds the cache before counts are
        // read.
        if (represenstsCollection.equals("true")) {
            if (realm.where(IndexItem.class).equalTo("mediaSourceId", Long.parseLong(mediaSourceId)).count() != getItemCount(Long.parseLong(mediaSourceId), 0, realm)) {
                refreshCollectionCountsForMediaSource(Long.parseLong(mediaSourceId), realm);
            }
        }
        List<IndexItem> indexItems = new ArrayList<>();
        // add collections to the list.
        RealmResults<IndexCollection> realmResults = realm.where(IndexCollection.class).equalTo("mediaSourceId", Long.parseLong(mediaSourceId)).equalTo("parentCollectionId", parentLongId).findAllSorted("name", Sort.ASCENDING);

        // Collections come sorted by name; counts come from the cache and include all nested
        // items, so a collection with only sub-collection items is still shown.
        for (IndexCollection indexCollection : realmResults) {
            IndexItem indexItem = new IndexItem();
            indexItem.setItemCount(getItemCount(indexCollection.getMediaSourceId(), indexCollection.getId(), realm));
            // Zero also covers collections missing from the cache, since getItemCount returns 0
            // when no entry exists.
            if (indexItem.getItemCount() == 0) { // Don't need to display empty collections.
                continue;
            }

            indexItem.setMediaSourceId(Long.parseLong(mediaSourceId));
            indexItem.setCollectionId(indexCollection.getId());
            indexItem.setId(indexCollection.getId());
            indexItem.setTitle(indexCollection.getName());
            indexItem.setCollection(true);
            indexItem.setSortingTime(new Date());
            indexItem.setQueryParameters(buildQueryParameters(indexItem, false));
            indexItems.add(indexItem);
        }

        // Add unmanaged copies of the items directly inside the collection, newest first.
        List<IndexItem> items = new ArrayList<>();

        // Only items whose collection id equals the parent are listed; items of child collections
        // appear only through their collection entries.
        RealmResults<IndexItem> indexItemRealmResults = realm.where(IndexItem.class).equalTo("mediaSourceId", Long.parseLong(mediaSourceId)).equalTo("collectionId", parentLongId).findAllSorted("recentTime", Sort.DESCENDING);
        for (IndexItem indexItem : indexItemRealmResults) {
            // Field-by-field copy into a new unmanaged object, so it stays readable after execute
            // closes the Realm.
            IndexItem item = new IndexItem();
            item.setId(indexItem.getId());
            item.setCollectionId(indexItem.getCollectionId());
            item.setMediaSourceId(indexItem.getMediaSourceId());
            item.setThumbnailUrl(indexItem.getThumbnailUrl());
            item.setSourceUrl(indexItem.getSourceUrl());
            item.setMimeType(indexItem.getMimeType());
            item.setRecentTime(indexItem.getRecentTime());
            item.setSortingTime(indexItem.getSortingTime());
            item.setTitle(indexItem.getTitle());
            item.setContinent(indexItem.getContinent());
            item.setCountry(indexItem.getCountry());
            item.setCity(indexItem.getCity());
            item.setMediaSourceId(indexItem.getMediaSourceId());
            item.setLatitude(indexItem.getLatitude());
            item.setLongitude(indexItem.getLongitude());
            item.setOrientation(indexItem.getOrientation());
            item.setQueryParameters(buildQueryParameters(item, false));
            items.add(item);
        }
        // Collections always precede items in the returned list, before execute applies the sort
        // preference.
        indexItems.addAll(items);
        return indexItems;
    }


    /**
     * Depth-first search for a representative item: the newest item directly in the collection,
     * else the first hit in child collections taken in name order.
     */
    private static IndexItem getIndexItem(Realm realm, Long collectionId) {
        // Filters by collection id only, not media source, and first(null) yields null for an
        // empty result.
        IndexItem realmObject = realm.where(IndexItem.class).equalTo("collectionId", collectionId).findAllSorted("recentTime", Sort.DESCENDING).first(null);
        if (realmObject == null) {
        // Recursion descends until a collection with items is found or the tree is exhausted,
        // returning null then.
        RealmResults<IndexCollection> indexCollections = realm.where(IndexCollection.class).equalTo("parentCollectionId", collectionId).findAllSorted("name", Sort.ASCENDING);
            for (IndexCollection indexCollection :
                    indexCollections) {
                realmObject = getIndexItem(realm, indexCollection.getId());
                if (realmObject != null) {
                    break;
                }
            }
        }
        if (realmObject != null) {
            // The found object is copied out of Realm, so callers get an unmanaged item that
            // survives closing the Realm.
            if (realmObject.isManaged()) {
                realmObject = realm.copyFromRealm(realmObject);
            }
        }
        return realmObject;
    }


    /**
     * Opens its own default Realm and closes it in finally; the result is safe to use afterwards
     * because getIndexItem returns an unmanaged copy or null.
     */
    public static IndexItem getChildIndexItem(long collectionId) {
        Realm realm = Realm.getDefaultInstance();
        try {
            IndexItem indexItem = getIndexItem(realm, collectionId);
            return indexItem;
        } finally {
            realm.close();
        }
    }

    /**
     * Looks up the cached total for one collection, building the media source's cache first if
     * needed; unknown collection ids give 0.
     */
    private long getItemCount(long mediaSourceId, long collectionId, Realm realm) {
        LongSparseArray<CollectionCount> sparseArray = getCollectionCountsForMediaSource(mediaSourceId, realm);
        CollectionCount collectionCount = sparseArray.get(collectionId);
        return collectionCount != null ? collectionCount.getTotalCount() : 0;
    }

    /**
     * Query for the local root: provider -1, parent 0, flag "true", titled with the device model
     * name from Build.MODEL.
     */
    static final QueryParameters buildRootLocalQueryParameters() {
        String parameters[] = new String[3];
        parameters[GetMediaSourceIndexItems.INDEX_STORAGE_PROVIDER_ID] = String.valueOf(-1L);
        parameters[GetMediaSourceIndexItems.INDEX_PARENT_COLLECTION_ID] = GetMediaSourceIndexItems.ROOT_PARENT_COLLECTION_ID;
        parameters[GetMediaSourceIndexItems.INDEX_REPRESENTS_MEDIA_SOURCE] = String.valueOf(true);
        return new QueryParameters(parameters, 3, 0).withTitle(Build.MODEL);
    }

    /**
     * Encodes an entry so that passing it back to execute lists its contents: the entry's media
     * source and its collection id as the new parent.
     */
    private QueryParameters buildQueryParameters(IndexItem indexItem, Boolean representsMediaSource) {
        String parameters[] = new String[3];
        parameters[GetMediaSourceIndexItems.INDEX_STORAGE_PROVIDER_ID] = String.valueOf(indexItem.getMediaSourceId());
        parameters[GetMediaSourceIndexItems.INDEX_PARENT_COLLECTION_ID] = String.valueOf(indexItem.getCollectionId());
        parameters[GetMediaSourceIndexItems.INDEX_REPRESENTS_MEDIA_SOURCE] = String.valueOf(representsMediaSource);
        // Reads getSortingTime, so callers set or copy a sorting time before calling.
        return new QueryParameters(parameters, 3, indexItem.getSortingTime().getTime()).withTitle(indexItem.getTitle());
    }

    /**
     * Only slots 0 and 1 are filled; the flag slot stays null, which works because the
     * ANY_STORAGE_PROVIDER branch of execute never reads it.
     */
    static final QueryParameters buildRootQueryParameters() {
        String parameters[] = new String[3];
        parameters[GetMediaSourceIndexItems.INDEX_STORAGE_PROVIDER_ID] = ANY_STORAGE_PROVIDER;
        parameters[GetMediaSourceIndexItems.INDEX_PARENT_COLLECTION_ID] = GetMediaSourceIndexItems.ROOT_PARENT_COLLECTION_ID;
        return new QueryParameters(parameters, 3, 0);
    }

    /**
     * Return the cached recursive counts for each collection of the media source, rebuilding them when missing.
     */
    private LongSparseArray<CollectionCount> getCollectionCountsForMediaSource(long mediaSourceId, Realm realm) {
        LongSparseArray<CollectionCount> collectionCountLongSparseArray = mediaSourceCollectionCounts.get(mediaSourceId);
        // Since refreshCollectionCountsForMediaSource always stores the root entry, a built cache
        // is never empty and is reused until getItemsList forces a rebuild.
        if (collectionCountLongSparseArray == null || collectionCountLongSparseArray.size() == 0) {
            return refreshCollectionCountsForMediaSource(mediaSourceId, realm);
        }
        return collectionCountLongSparseArray;
    }

    /**
     * Rebuilds the cache for one media source from scratch: own item counts per collection, then
     * each count rolled up into every ancestor.
     */
    private LongSparseArray<CollectionCount> refreshCollectionCountsForMediaSource(long mediaSourceId, Realm realm) {
        final LongSparseArray<CollectionCount> parentArray = new LongSparseArray<CollectionCount>();
        CollectionCount laestPartentCollection = new CollectionCount();
        laestPartentCollection.parentID = -1L;
        // Key 0 is the root; its parent id of -1 has no entry, which ends every roll-up walk.
        parentArray.put(0, laestPartentCollection);
        // Stored before it is filled, replacing the previous array for this media source.
        mediaSourceCollectionCounts.put(mediaSourceId, parentArray);
        // Fetch all collections of the media source
        RealmResults<IndexCollection> indexCollections = realm.where(IndexCollection.class).equalTo("mediaSourceId", mediaSourceId).findAll();
        // create the count structure for each of the collections so that we can fill in the individual counts
        for (IndexCollection indexCollection : indexCollections) {
            CollectionCount collectionCount = new CollectionCount();
            // Each collection's entry keeps its parent id so the roll-up below can walk upward.
            parentArray.put(indexCollection.getId(), collectionCount);
            collectionCount.parentID = indexCollection.getParentCollectionId();
        }
        // run through all of the items and up the individual counts in the array
        RealmResults<IndexItem> indexItems = realm.where(IndexItem.class).equalTo("mediaSourceId", mediaSourceId).findAll();
        for (IndexItem indexItem :
                indexItems) {
            // Items whose collection has no entry get a fresh one, created with CollectionCount's
            // default parent id.
            long collectionID = indexItem.getCollectionId();
            CollectionCount collectionCount = parentArray.get(collectionID);
            // there can be a case where the item doesn't have a collection associated with it. In this case there will not yet be a representation of the collection in the cache.
            if (collectionCount == null) {
                Log.w(GetMediaSourceIndexItems.class.getSimpleName(), "Orphan item");
                collectionCount = new CollectionCount();
                parentArray.put(collectionID, collectionCount);
            }
            collectionCount.incrementItemCount();
        }
        // Now do the rolling up of the counts and store it in the cache.
        for (int i = 0; i < parentArray.size(); i++) {
            CollectionCount collectionCount = parentArray.valueAt(i);
            CollectionCount currentParent = parentArray.get(collectionCount.parentID);
            // The walk stops only at a parent id with no entry, so it relies on parent links
            // ending at the root's -1 or another missing key.
            while (currentParent != null) {
                currentParent.addToChildItemCount(collectionCount.getItemCount());
                currentParent = parentArray.get(currentParent.parentID);
            }
        }
        // Returns the same array that was placed in the cache, so callers and the cache share it.
        return parentArray;
    }
}
