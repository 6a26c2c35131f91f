/*
 * Feeds collection tiles to a RecyclerView and keeps per-collection status state in
 * IndexItemWrapper objects keyed by collection id. Holders fetch a wrapper through getWrapper,
 * fill it and subscribe to the static update subject. A wrapper's setMessage publishes its item id
 * there so the matching tiles redraw. A 15-second poll on an io thread walks every wrapper while
 * the active fragment value is 3; it starts in the constructor, stops on detach and restarts on
 * reattach.
 */
package com.ixtevio.kwiltkit.views;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ixtevio.kwiltkit.R;
import com.ixtevio.kwiltkit.domain.RetrofitHelper;
import com.ixtevio.kwiltkit.domain.ShoeboxService;
import com.ixtevio.kwiltkit.grouping.FilterType;
import com.ixtevio.kwiltkit.index.IndexItem;
import com.ixtevio.kwiltkit.mediasources.MediaSource;
import com.ixtevio.kwiltkit.mediasources.MediaSourceState;
import com.ixtevio.kwiltkit.util.NetworkStateReceiver;

import java.util.concurrent.ConcurrentHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;

import rx.Observable;
import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

public class SourceGroupViewAdapter extends KeyViewAdapter {

    private static final String TAG = SourceGroupViewAdapter.class.getSimpleName();

    private PhotoStreamFragment fragment = null;
    private Retrofit retrofit = RetrofitHelper.getRetrofit();
    private ShoeboxService shoeboxService = retrofit.create(ShoeboxService.class);

    private Subscription subscription;
    /**
     * ConcurrentHashMap because the polling thread iterates the values while the main thread adds
     * wrappers during binding.
     */
    private Map<Long, IndexItemWrapper> wrappers = new ConcurrentHashMap<>();
    /**
     * Seeded with -1 so it always holds a value; each new subscriber immediately receives the last
     * id pushed by any wrapper.
     */
    public static BehaviorSubject<Long> update = BehaviorSubject.create((long) -1);

    private static final long UPDATE_DELTA = 15;

    SourceGroupViewAdapter(Context context, int filterType, PhotoStreamFragment f){
        super(context, filterType, true);
        this.filterType = filterType;
        this.fragment = f;


        startPolling();
    }

    private void startPolling(){
        // Ticks at once and then every UPDATE_DELTA seconds, and the work is skipped unless
        // KwiltView.activeFragment currently holds 3. An error is logged and ends the poll until
        // the adapter is reattached.
        subscription = Observable.interval(0, UPDATE_DELTA, TimeUnit.SECONDS)
                .timeInterval()
                .filter(t -> KwiltView.activeFragment.getValue() == 3)
                .subscribeOn(Schedulers.io())
                .subscribe(t -> {
                    updateWrappers();
                }, t -> {
                    Log.e(TAG, "", t);
                });
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The constructor already started polling, so a first attach leaves it alone; only a poll
        // that was stopped by detach or by an error is restarted.
        if (subscription == null || subscription.isUnsubscribed()) {
            startPolling();
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    /**
     * Lazily creates one wrapper per key; the tile holder passes the collection id, so a key seen
     * before returns the stored object.
     */
    IndexItemWrapper getWrapper(long key){
        IndexItemWrapper wrapper = wrappers.get(key);
        if (wrapper == null){
            wrapper = new IndexItemWrapper();
            setWrapper(key, wrapper);
        }
        return wrapper;
    }

    private void setWrapper(long mediaSourceId, IndexItemWrapper wrapper){
        wrappers.put(mediaSourceId, wrapper);
    }

    @Override
    public void setIndexItems(List<IndexItem> results) {
        // Replaces the whole list and redraws every row with notifyDataSetChanged.
        this.indexItems.clear();
        this.indexItems.clear();
        this.indexItems.addAll(results);
        Log.i(TAG, "data size: " + indexItems.size());
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Only view type 0 is built; any other type throws.
        switch (viewType){
            case 0:{
                View view = inflater.inflate(R.layout.item_group_source_view, parent, false);
                return new SourceGroupTileViewHolder(view, context, this, filterType);
            }
        }
        throw new IllegalArgumentException("Unknown View Type.");
    }

    /**
     * Passes the adapter itself as the tile's ItemSelectionListener, so tile clicks and long
     * presses reach this adapter's listener methods.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((SourceGroupTileViewHolder) holder).init(indexItems.get(position), position, this);
    }

    /**
     * Runs on the polling io thread and calls each wrapper's update hook once per tick.
     */
    private void updateWrappers(){
        for (IndexItemWrapper wrapper : wrappers.values()){
            wrapper.update();
        }
    }

    /**
     * Inner class, so fillMessage reads the adapter's filterType and context; message and
     * isProgressVisible are the display state that tiles read.
     */
    class IndexItemWrapper {
        String message = "";
        boolean isProgressVisible = false;

        long mediaSourceId = -1;
        long itemId = -1;
        long fileCountCurrent;
        long fileCountExpected;
        long thumbnailCount;
        MediaSource source;

        void update(){

        }

        /**
         * Stores the new text and publishes itemId through update so the tiles showing that
         * collection redraw; itemId stays -1 until a holder sets it.
         */
        void setMessage(String message, boolean isProgressVisible){
            this.message = message;
            this.isProgressVisible = isProgressVisible;
            update.onNext(itemId);
        }

        /**
         * The plain "N ITEM(S)" text is used unless mediaSourceId is set and the filter is
         * MEDIA_SOURCE. In that case, no connection or an Offline source gives the offline string,
         * and a null source gives the plain count.
         */
        void fillMessage(MediaSource source, long fileCountExpected, long fileCount, long thumbnailCount){
            if (mediaSourceId != -1 && filterType == FilterType.MEDIA_SOURCE) {
                if (!NetworkStateReceiver.isHasInternetConnection(context)) {
                    setMessage(context.getResources().getString(R.string.offline), false);
                }else {
                    if (source == null){
                        setMessage(String.format(Locale.getDefault(), "%d ITEM%s", fileCount, fileCount == 1 ? "" : "S"), false);
                    }else if (source.getState() == MediaSourceState.Offline) {
                        setMessage(context.getResources().getString(R.string.offline), false);
                    }else {
                        // Worked cases: expected 5 with count 0 gives "INDEXING"; expected 10 with
                        // count 4 gives "4 ITEMS • UPDATING"; a count above expected gives "UP TO
                        // DATE". Progress shows only while indexing or updating.
                        if (fileCountExpected != 0 && fileCount == 0) {
                            setMessage("INDEXING", true);
                        }else if (fileCountExpected > fileCount){
                            setMessage(String.format(Locale.getDefault(), "%d ITEM%s • UPDATING", fileCount, fileCount == 1 ? "" : "S"), true);
                        }else if (fileCount == fileCountExpected){
                            // mediaConnect sources also check thumbnails: 10 files with 3
                            // thumbnails gives "3/10 ITEMS • UPDATING THUMBNAILS". If
                            // thumbnailCount exceeds fileCountExpected, no branch matches and the
                            // message is left as it was.
                            if (source.getClassName().equals("mediaConnect")){
                                if (fileCountExpected != 0 && thumbnailCount == 0) {
                                    setMessage(String.format(Locale.getDefault(), "%d ITEM%s • QUEUED THUMBNAILS", fileCount, fileCount == 1 ? "" : "S"), true);
                                }else if (fileCountExpected > thumbnailCount){
                                    setMessage(String.format(Locale.getDefault(), "%d/%d ITEM%s • UPDATING THUMBNAILS", thumbnailCount, fileCount, fileCount == 1 ? "" : "S"), true);
                                }else if (fileCountExpected == thumbnailCount){
                                    setMessage(String.format(Locale.getDefault(), "%d ITEM%s • UP TO DATE", fileCount, fileCount == 1 ? "" : "S"), false);
                                }
                            }else {
                                setMessage(String.format(Locale.getDefault(), "%d ITEM%s • UP TO DATE", fileCount, fileCount == 1 ? "" : "S"), false);
                            }
                        }else {
                            setMessage(String.format(Locale.getDefault(), "%d ITEM%s • UP TO DATE", fileCount, fileCount == 1 ? "" : "S"), false);
                        }
                    }
                }

            }else {
                setMessage(String.format(Locale.getDefault(), "%d ITEM%s", fileCount, fileCount == 1 ? "" : "S"), false);
            }
        }

    }

}
