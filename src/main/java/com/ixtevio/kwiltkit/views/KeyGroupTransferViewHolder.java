/*
 * Binds one group row: its title, either an item count or an offline note, an optional checkbox,
 * and a thumbnail that is loaded lazily. The holder is reused across items, so init resets its
 * per-bind state each time. It replaces the earlier pre-draw and attach listeners and cancels any
 * pending device-name lookup. The thumbnail loads once per bind, on the first pre-draw or on
 * detach if the row was never drawn, and hasRequestedThumbnailLoad decides which path runs. When
 * drawUSBName is set, partition data is fetched off the main thread, and the title is replaced on
 * the main thread with a device name and a rounded capacity.
 */
package com.ixtevio.kwiltkit.views;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ixtevio.kwiltkit.R;
import com.ixtevio.kwiltkit.datasources.PartitionsHolder;
import com.ixtevio.kwiltkit.domain.ShoeboxUSBDevice;
import com.ixtevio.kwiltkit.grouping.FilterType;
import com.ixtevio.kwiltkit.index.IndexItem;
import com.ixtevio.kwiltkit.util.NetworkStateReceiver;
import com.ixtevio.kwiltkit.util.NewAndroidAPI;

import java.util.Locale;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

class KeyGroupTransferViewHolder extends KwiltViewHolder {
    private final TextView titleView;
    private final TextView numberOfPhotosView;
    private final SimpleDraweeView thumbnailView;
    /**
     * Listener that row taps and checkbox toggles report to; init sets it to null when a
     * media-source group is offline, which silences those taps.
     */
    private ItemSelectionListener itemSelectionListener;
    private ImageView ivCheckBox;
    private ImageView ivShowMore;
    /**
     * Shared by the pre-draw and detach callbacks so only one of them loads the thumbnail; reset
     * to false on every init.
     */
    private boolean hasRequestedThumbnailLoad = false;
    private ViewTreeObserver.OnPreDrawListener mPreDrawListener;
    private View.OnAttachStateChangeListener mAttachStateListener;
    /**
     * Lookup left by the previous bind; init cancels it so a late result cannot rewrite the title
     * of a reused row.
     */
    private Subscription mFriendlyNameSubscription;

    KeyGroupTransferViewHolder(View itemView, Context context, int filterType) {
        super(itemView);
        this.context = context;
        this.filterType = filterType;
        this.thumbnailView = (SimpleDraweeView) itemView.findViewById(R.id.thumbnail);
        this.titleView = (TextView) itemView.findViewById(R.id.title);
        this.numberOfPhotosView = (TextView) itemView.findViewById(R.id.number_of_photos);
        this.ivCheckBox = itemView.findViewById(R.id.iv_checkbox);
        this.ivShowMore = itemView.findViewById(R.id.iv_show_more);
    }

    public void init(final IndexItem indexItem, boolean drawUSBName, final ItemSelectionListener itemSelectionListener,
                     boolean noCheck, boolean isSubGroupView) {

        // Reads the field, not the argument, so an offline group ignores taps; with noCheck set, a
        // tap on the row toggles the checkbox instead of opening the group.
        itemView.setOnClickListener(v -> {
            if (this.itemSelectionListener != null)
                if (noCheck) {
                    ivCheckBox.performClick();
                } else {
                    this.itemSelectionListener.onGroupSelected(indexItem, v);
                }
        });
        ivShowMore.setVisibility(View.GONE);
        // Captures the argument itself, so this handler does not depend on the offline check
        // below.
        ivShowMore.setOnClickListener(v -> itemSelectionListener.onSelectOption(indexItem));

        ivCheckBox.setVisibility(noCheck ? View.VISIBLE : View.GONE);
        ivCheckBox.setOnClickListener(v -> {
            // The image is chosen from the state before the toggle, so it ends up matching the new
            // state: an unchecked item shows ic_checkbox_on after the click.
            ivCheckBox.setImageResource(indexItem.isCheck() ? R.drawable.ic_checkbox_off : R.drawable.ic_checkbox_on);
            indexItem.setCheck(!indexItem.isCheck());
            if (this.itemSelectionListener != null)
                this.itemSelectionListener.onCheck(indexItem);
        });
        if (noCheck) {
            ivCheckBox.setImageResource(indexItem.isCheck() ? R.drawable.ic_checkbox_on : R.drawable.ic_checkbox_off);
        }

        // Runs after the noCheck branch and overrides it, showing the checked image whatever the
        // item's own check state.
        if (isSubGroupView) ivCheckBox.setImageResource(R.drawable.ic_checkbox_on);

        if (indexItem.getTitle() == null) {
            titleView.setText("Unknown");
        } else {
            titleView.setText(NewAndroidAPI.fromHtml(indexItem.getTitle()));
        }

        // Only groups with a media source id other than -1 under the MEDIA_SOURCE filter depend on
        // connectivity; without internet they show the offline text and get no listener.
        if (indexItem.getMediaSourceId() != -1 && filterType == FilterType.MEDIA_SOURCE &&
                !NetworkStateReceiver.isHasInternetConnection(context)) {
            numberOfPhotosView.setText(context.getResources().getString(R.string.offline));
            this.itemSelectionListener = null;
        } else {
            // A count of 1 gives "1 Item", and a count of 3 gives "3 Items".
            numberOfPhotosView.setText(String.format(Locale.getDefault(), "%d Item%s", indexItem.getItemCount(), indexItem.getItemCount() == 1 ? "" : "s"));
            this.itemSelectionListener = itemSelectionListener;
        }
        // Drops the listener from an earlier bind of this holder so the previous item's thumbnail
        // is not loaded into it.
        if (mPreDrawListener != null) {
            itemView.getViewTreeObserver().removeOnPreDrawListener(mPreDrawListener);
            mPreDrawListener = null;
        }
        hasRequestedThumbnailLoad = false;

        // Load the thumbnail only once: on the first draw, or on detach if it was never drawn
        mPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // One-shot: the listener removes itself on the first draw, and returning true lets
                // that frame draw either way.
                itemView.getViewTreeObserver().removeOnPreDrawListener(this);
                mPreDrawListener = null;
                if (hasRequestedThumbnailLoad) return true;
                loadThumbnail(indexItem, thumbnailView, itemView.getResources());
                hasRequestedThumbnailLoad = true;
                return true;
            }

        };
        itemView.getViewTreeObserver().addOnPreDrawListener(mPreDrawListener);
        // Same replacement for the attach listener, which otherwise stays registered across attach
        // and detach cycles until the next init.
        if (mAttachStateListener != null)
            itemView.removeOnAttachStateChangeListener(mAttachStateListener);
        mAttachStateListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // If the row is detached before its first draw, the pending pre-draw listener is
                // removed and the thumbnail is requested here instead.
                if (hasRequestedThumbnailLoad)
                    return;

                v.getViewTreeObserver().removeOnPreDrawListener(mPreDrawListener);
                mPreDrawListener = null;
                loadThumbnail(indexItem, thumbnailView, itemView.getResources());
                hasRequestedThumbnailLoad = true;
            }
        };
        itemView.addOnAttachStateChangeListener(mAttachStateListener);


        if (mFriendlyNameSubscription != null) {
            mFriendlyNameSubscription.unsubscribe();
            mFriendlyNameSubscription = null;
        }
        // The old subscription was cancelled just above, so at most one lookup is tracked per
        // holder.
        if (drawUSBName)
            getFriendlyNames(indexItem, titleView);
    }


    /**
     * Scans every partition of every cached device for one whose custom upload directory contains
     * the group title. The last match sets the size text and takes the file-system label as the
     * name, or the partition label if that is empty. After each device, an empty name falls back
     * to the vendor, then the product. The title changes only on a successful result with a
     * non-null name; errors are only logged.
     */
    private void getFriendlyNames(IndexItem item, TextView tvName) {
        // The lookup runs on the io scheduler, and the result is delivered on the main thread,
        // where the TextView may be updated.
        mFriendlyNameSubscription = PartitionsHolder.getInstance().getCachedData(item.getMediaSourceId())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> {
                    if (data.isSuccess()) {
                        String deviceName = null;
                        String volume = "";
                        for (ShoeboxUSBDevice device : data.getData()) {
                            for (ShoeboxUSBDevice.Partition partition : device.getPartitions()) {
                                if (partition.getCustomUploadDir().contains(item.getTitle())) {
                                    volume = getRoundedVolume(partition.getBytesTotal());
                                    deviceName = partition.getFileSystemLabel();
                                    if (deviceName == null || deviceName.isEmpty())
                                        deviceName = partition.getParitionLabel();
                                }
                            }
                            if (deviceName == null || deviceName.isEmpty())
                                deviceName = device.getVendor();
                            if (deviceName == null || deviceName.isEmpty())
                                deviceName = device.getProduct();
                        }
                        if (deviceName != null) {
                            tvName.setText(deviceName + " " + volume);
                        }
                    }
                }, e -> Log.e("SEA", "", e));
    }


    /**
     * Turns the power-of-two gigabyte figure into text and switches to whole terabytes at 1024:
     * 512 gives "512 GB", and 2048 gives "2 TB".
     */
    private String getRoundedVolume(long bytes) {
        int roundedGigabyteVolume = getRoundedGigabyte(bytes);
        String result;
        if (roundedGigabyteVolume >= 1024) {
            result = roundedGigabyteVolume / 1024 + " TB";
        } else {
            result = roundedGigabyteVolume + " GB";
        }
        return result;
    }

    // Rounds the size up to the next power of two in gigabytes
    private int getRoundedGigabyte(long bytes) {
        // Converts bytes to binary gigabytes as a float so a fraction still pushes the result up:
        // 1.5 GB ends at 2, and zero or anything up to 1 GB yields 1.
        float volumeInGigabytes = bytes / (float) (1024L * 1024 * 1024);
        int result = 1;
        // Doubles from 1: for 500 GB it goes 1, 2, 4 … 256, 512 and stops at 512.
        while (volumeInGigabytes > result) {
            result *= 2;
        }
        return result;
    }
}
