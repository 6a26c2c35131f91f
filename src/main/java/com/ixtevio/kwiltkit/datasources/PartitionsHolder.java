/*
 * Keeps a cache of ShoeboxGetResponse values keyed by media source id and refreshes it on a timer.
 * start() schedules getData() for 5 seconds after the call and then every PARTITION_RELOAD_TIME
 * seconds. Each refresh first drops the entry of every active source, then refetches only for
 * shoebox sources that are not Offline and stores each response under its source id. updateCache
 * lets callers write or clear one entry directly, while getCachedData and contains read entries.
 * Every map access goes through lock, and finish() cancels the timer so that start() can schedule
 * a new one.
 */
package com.ixtevio.kwiltkit.datasources;

import android.util.Pair;

import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource;
import com.ixtevio.kwiltkit.domain.ShoeboxGetResponse;
import com.ixtevio.kwiltkit.domain.TransferMediaService;
import com.ixtevio.kwiltkit.mediasources.MediaSource;
import com.ixtevio.kwiltkit.mediasources.MediaSourceState;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.TimeInterval;

import timber.log.Timber;

public class PartitionsHolder {
    /**
     * Created lazily by the first getInstance() call and kept for the life of the process.
     */
    private static PartitionsHolder instance;
    /**
     * Period of the refresh timer, in seconds: 300 gives one refresh every five minutes after the
     * first one.
     */
    private static final long PARTITION_RELOAD_TIME = 300;

    /**
     * Non-null while a refresh timer is scheduled. start() checks it to avoid scheduling twice,
     * and finish() resets it.
     */
    private Subscription updateSubscription = null;

    /**
     * Guards every read and write of cache. Refreshes run on RxJava's computation scheduler
     * through Observable.interval, while the public methods run on the callers' threads.
     */
    private final Object lock = new Object();
    /**
     * Key is the media source id; a missing key reads as an empty response in getCachedData.
     */
    private HashMap<Long, ShoeboxGetResponse> cache = new HashMap<>();

    private PartitionsHolder(){
    }

    public static PartitionsHolder getInstance() {
        if (instance == null) {
            instance = new PartitionsHolder();
        }
        return instance;
    }

    /**
     * The removal in doOnNext runs for every active source before the filter. A source that is no
     * longer a shoebox or has gone Offline therefore loses its entry, and so does a source whose
     * fetch fails or returns nothing.
     */
    private void getData(){
        Observable.from(RemoteDataSource.getInstance().getActiveMediaSources())
                .doOnNext(new Action1<MediaSource>() {
                    @Override
                    public void call(MediaSource mediaSource) {
                        synchronized (lock) {
                            cache.remove(mediaSource.getId());
                        }
                    }
                })
                .filter(new Func1<MediaSource, Boolean>() {
                    @Override
                    public Boolean call(MediaSource mediaSource) {
                        return mediaSource.isShoebox() && !(mediaSource.getState() == MediaSourceState.Offline);
                    }
                })
                .flatMap(new Func1<MediaSource, Observable<ShoeboxGetResponse>>() {
                    @Override
                    public Observable<ShoeboxGetResponse> call(MediaSource mediaSource) {
                        // Only an exception thrown while building the request is caught here; it
                        // turns into an empty stream so the other sources still refresh.
                        try {
                            return new TransferMediaService().getListDriveShoebox(mediaSource.getSession());
                        } catch (Exception e) {
                            Timber.e("getData.getListDriveShoebox():  Exception caught, returning empty");
                            return Observable.empty();
                        }
                    }
                }, new Func2<MediaSource, ShoeboxGetResponse, Pair<Long, ShoeboxGetResponse>>() {
                    // Result selector of flatMap: pairs each response with the id of the source
                    // that produced it, so the subscriber knows which key to write.
                    @Override
                    public Pair<Long, ShoeboxGetResponse> call(MediaSource mediaSource, ShoeboxGetResponse shoeboxGetResponse) {
                        return new Pair<>(mediaSource.getId(), shoeboxGetResponse);
                    }
                }).subscribe(new Action1<Pair<Long, ShoeboxGetResponse>>() {
                    @Override
                    public void call(Pair<Long, ShoeboxGetResponse> pair) {
                        synchronized (lock) {
                            // A later response for the same id overwrites the earlier one.
                            cache.put(pair.first, pair.second);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // An error ends only this refresh's own subscription; the timer in start()
                        // keeps ticking and the next tick refreshes again.
                        Timber.e(throwable,"getData():  Exception caught");
                    }
                });
    }

    /**
     * A non-null response replaces the entry, and null removes it. The warning is logged only when
     * an entry actually existed.
     */
    public void updateCache(long mediaSourceId, ShoeboxGetResponse shoeboxGetResponse) {
        synchronized (lock) {
            if (shoeboxGetResponse != null) {
                cache.put(mediaSourceId, shoeboxGetResponse);
            } else {
                ShoeboxGetResponse result = cache.remove(mediaSourceId);
                if (result != null) {
                    Timber.w("updateCache():  Removed mediaSourceId=%d from cache:  shoeboxGetResponse is null.",
                            mediaSourceId);
                }
            }
        }
    }

    public void start(){
        if (updateSubscription == null){
            // First tick after 5 seconds, then every PARTITION_RELOAD_TIME seconds: called at t=0,
            // refreshes run at 5 s, 305 s, 605 s and so on. A second call while the timer is set
            // does nothing.
            updateSubscription = Observable.interval(5, PARTITION_RELOAD_TIME, TimeUnit.SECONDS)
            .timeInterval()
            .subscribe(new Action1<TimeInterval<Long>>() {
                @Override
                public void call(TimeInterval<Long> aLong) {
                    // The tick value and its interval are ignored; each tick only triggers a full
                    // refresh.
                    getData();
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    Timber.e(throwable,"start():  Caught exception");
                }
            });
        }
    }

    /**
     * Returns a single-item Observable holding the entry as it is at call time. An unknown id
     * yields a new, empty ShoeboxGetResponse instead of an empty stream, so subscribers always
     * receive one item.
     */
    public Observable<ShoeboxGetResponse> getCachedData(long mediaSourceId) {
        synchronized (lock) {
            if (cache.containsKey(mediaSourceId)) {
                ShoeboxGetResponse result;

                result = cache.get(mediaSourceId);
                return Observable.just(result);
            } else {
                // Nothing cached for this source: return an empty response.
                return Observable.just(new ShoeboxGetResponse());
            }
        }
    }

    public boolean contains(long mediaSourceId) {
        synchronized (lock) {
            return cache.containsKey(mediaSourceId);
        }
    }

    /**
     * Stops future refreshes but leaves the cached entries in place. Afterwards start() can
     * schedule a fresh timer.
     */
    public void finish() {
        if (updateSubscription != null && !updateSubscription.isUnsubscribed()){
            updateSubscription.unsubscribe();
            updateSubscription = null;
        }
    }
}
