package com.ixtevio.kwiltkit.domain;

import androidx.collection.LruCache;

import com.ixtevio.kwiltkit.Helper.DataManager;

import rx.Observable;

public abstract class BaseRepository {

    /**
     * Holds at most 500 cached observables keyed by album id; LruCache counts each entry as size
     * 1, so the least recently used entry is evicted beyond that.
     */
    private LruCache<String, Observable<?>> apiObservables;

    public BaseRepository() {
        apiObservables = createLruCache();
    }

    private LruCache<String, Observable<?>> createLruCache() {
        return new LruCache<>(500);
    }

    /**
     * Uses an LRUCache to retrieve and persist network calls to the server based on the item key
     * @param albumId the cache key
     * @param mediaSource the observable to cache if none is cached yet
     * @param <T>
     * @return An observable of the call (network or cached)
     */
    <T> Observable<T> cacheObservable(String albumId, Observable<T> mediaSource) {
        //Retrieve from the LRUCache
        Observable<T> observable = (Observable<T>) apiObservables.get(albumId);

        //If it exists, return the observable
        if (observable != null) return observable;

        //For a non-empty key, notify the DataManager that something is loading
        if (!albumId.isEmpty()) {
            // The loading signal fires only on a cache miss with a non-empty key; cache hits and
            // empty keys emit nothing.
            DataManager.photoStreamLoadingSubject.onNext(true);
        }

        //If not, update the cache and return the new observable
        updateCache(albumId, mediaSource);

        // The same instance stored under the key is returned, so later calls with this key receive
        // this exact observable.
        return mediaSource;
    }

    private <T> void updateCache(String albumId, Observable<T> mediaSource) {
        apiObservables.put(albumId, mediaSource);
    }

    public <T> void removeCache(String albumId) {
        apiObservables.remove(albumId);
    }

    public void clearCache() {
        // Swaps in a fresh cache instead of evicting entries; callers holding observables from the
        // old cache keep them.
        apiObservables = createLruCache();
    }
}
