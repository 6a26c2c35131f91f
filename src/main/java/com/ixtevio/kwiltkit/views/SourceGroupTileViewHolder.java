/*
 * Binds one collection tile in the source-group grid. init stores the item, wires click and
 * long-press callbacks, colours the texts against the current scheme, fills the adapter's shared
 * wrapper for the item's collection and picks a source icon. The status line shows either the
 * wrapper's message or the offline string. It is redrawn whenever the adapter's static update
 * subject emits this tile's collection id. init must run before update, since update reads the
 * wrapper that init sets.
 */
package com.ixtevio.kwiltkit.views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtevio.kwiltkit.R;
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource;
import com.ixtevio.kwiltkit.index.IndexItem;
import com.ixtevio.kwiltkit.mediasources.MediaSourceState;
import com.ixtevio.kwiltkit.util.NewAndroidAPI;
import com.ixtevio.kwiltkit.views.styles.ColorSchemeManager;

import java.util.Locale;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

class SourceGroupTileViewHolder extends KwiltViewHolder {
    private IndexItem indexItem;

    private ImageView iconCrumb;
    private ImageView iconDot;

    private TextView tvStatus;
    private TextView tvName;
    private TextView tvDescription;

    /**
     * Shared with the adapter by collection id, so status text that the adapter's wrapper sets is
     * what update displays here.
     */
    private SourceGroupViewAdapter.IndexItemWrapper wrapper;
    private ItemSelectionListener itemSelectionListener;
    private SourceGroupViewAdapter adapter;
    /**
     * Subscription to SourceGroupViewAdapter.update for the current binding; it is replaced on
     * every init.
     */
    private Subscription subscription;

    SourceGroupTileViewHolder(View itemView, Context context, SourceGroupViewAdapter adapter, final int filterType) {
        super(itemView);
        this.context = context;
        this.filterType = filterType;
        iconCrumb = (ImageView) itemView.findViewById(R.id.icon_crumb);
        iconDot =  (ImageView) itemView.findViewById(R.id.icon_dot);
        tvName = (TextView) itemView.findViewById(R.id.tvName);
        tvStatus = (TextView) itemView.findViewById(R.id.tvStatus);
        tvDescription = (TextView) itemView.findViewById(R.id.tvDescription);
        this.adapter = adapter;
    }


    /**
     * Needs init to have set wrapper first, because the non-offline branch reads wrapper.message.
     */
    void update(boolean isOffline) {
        if (isOffline){
            tvStatus.setText(context.getString(R.string.offline));
        }else tvStatus.setText(wrapper.message);
    }

    public void init(IndexItem indexItem, int position, final ItemSelectionListener itemSelectionListener) {
        this.indexItem = indexItem;
        // Both listeners read the fields when the event fires, not the init parameters, so after
        // the holder is rebound they report the newest item and listener; a null listener makes
        // the gesture a no-op.
        itemView.setOnClickListener(view -> {
            if (this.itemSelectionListener != null){
                this.itemSelectionListener.onGroupSelected(this.indexItem, view);
            }
        });

        itemView.setOnLongClickListener(view -> {
            if (this.itemSelectionListener != null){
                this.itemSelectionListener.onLongImageSelectedImage(this.indexItem);
            }
            // Returning true reports the long press as consumed.
            return true;
        });
        tvName.setText(NewAndroidAPI.fromHtml(this.indexItem.getTitle()));
        // Text is white on every background except pure white, as in PhotoStreamFragment.
        tvName.setTextColor(ColorSchemeManager.INSTANCE.getCurrentScheme(context).getBackgroundColor() != Color.WHITE ? Color.WHITE : Color.BLACK);
        // Status and description copy the name colour so all three texts match.
        tvStatus.setTextColor(tvName.getCurrentTextColor());
        tvDescription.setTextColor(tvName.getCurrentTextColor());
        this.itemSelectionListener = itemSelectionListener;

        // getWrapper creates the wrapper on first use, so every holder bound to the same
        // collection fills and reads one shared object.
        wrapper = this.adapter.getWrapper(this.indexItem.getCollectionId());
        wrapper.itemId = this.indexItem.getCollectionId();
        wrapper.mediaSourceId = this.indexItem.getMediaSourceId();
        wrapper.fileCountCurrent = indexItem.getItemCount();
        wrapper.source= RemoteDataSource.getInstance().getMediaSourceById(this.indexItem.getMediaSourceId());
        // Plural suffix: a count of 1 gives "1 ITEM", while 0 or 7 give "0 ITEMS" and "7 ITEMS".
        wrapper.message = String.format(Locale.getDefault(), "%d ITEM%s", wrapper.fileCountCurrent, wrapper.fileCountCurrent == 1 ? "" : "S");

        // Offline is shown only when the source is known and in the Offline state; an unknown
        // source shows the item count.
        update(wrapper.source != null && wrapper.source.getState()==MediaSourceState.Offline);

        // A null source falls back to the Android crumb; a known source is mapped by its class
        // name.
        if (wrapper.source != null) {
            iconCrumb.setImageResource(getDrawableResource(wrapper.source.getClassName()));
        }else{
            iconCrumb.setImageResource(R.drawable.crumb_android);
        }

        // RecyclerView reuses holders, so the previous binding's subscription is dropped to keep
        // subscriptions from piling up on the static subject.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        // update is a BehaviorSubject, so the latest id is replayed on subscribe, and if it is
        // this collection the status refreshes at once. Ids are filtered on the main thread to
        // this tile's collection, and onBackpressureLatest keeps only the newest id if the main
        // thread falls behind.
        subscription = SourceGroupViewAdapter.update.onBackpressureLatest()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter(changed -> changed == this.indexItem.getCollectionId())
                .subscribe(changed -> {

                    update(wrapper.source != null && wrapper.source.getState()==MediaSourceState.Offline);

                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Errors are only logged; the subscription then terminates and this tile
                        // stops refreshing until the next init.
                        Timber.e(throwable);
                    }
                });
    }

    /**
     * "dropbox" and "dropboxV2" share one icon, and "mediaConnect" and any unlisted name both give
     * the streamers crumb, e.g. "unknownCloud" gives crumb_streamers. A null name throws
     * NullPointerException from the string switch.
     */
    private int getDrawableResource(String mediaClass){
        int result;
            switch (mediaClass) {
                case "microsoft":
                    result = R.drawable.crumb_onedrive;
                    break;

                case "dropbox":
                    result = R.drawable.crumb_dropbox;
                    break;

                case "dropboxV2":
                    result = R.drawable.crumb_dropbox;

                    break;

                case "facebook":
                    result = R.drawable.crumb_facebook;
                    break;

                case "twitter":
                    result = R.drawable.crumb_twitter;
                    break;

                case "googleDrive":
                    result = R.drawable.crumb_googledrive;
                    break;

                case "mediaConnect":
                    result = R.drawable.crumb_streamers;
                    break;

                case "instagram":
                    result = R.drawable.crumb_instagram;
                    break;

                case "flickr":
                    result = R.drawable.crumb_flickr;
                    break;

                case "googlePlus":
                    result = R.drawable.crumb_googlephotos;
                    break;

                case "photobucket":
                    result = R.drawable.crumb_photobucket;
                    break;

                case "tumblr":
                    result = R.drawable.crumb_tumblr;
                    break;

                case "amazonCloudDrive":
                    result = R.drawable.crumb_amazon;
                    break;

                case "petzi":
                    result = R.drawable.crumb_petzi;
                    break;

                case "local":
                    result = R.drawable.crumb_dlna;

                    break;
                default:
                    result = R.drawable.crumb_streamers;
                    break;
            }

        return result;
    }
}
