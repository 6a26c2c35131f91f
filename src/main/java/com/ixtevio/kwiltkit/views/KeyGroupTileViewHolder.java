/*
 * Binds a group tile with a title rendered from HTML, an item count or offline label, and a
 * thumbnail loaded once on first pre-draw or on detach. When init gets b as true, it also fetches
 * the cached drive list for the item's media source on an IO thread. Back on the main thread, it
 * replaces the title with the matching partition's name and rounded size. Each bind cancels the
 * previous subscription and listeners, so a reused holder shows only its current item.
 */
package com.ixtevio.kwiltkit.views;

import android.content.Context;
import android.graphics.Color;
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
import com.ixtevio.kwiltkit.views.styles.ColorSchemeManager;

import java.util.List;
import java.util.Locale;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

 class KeyGroupTileViewHolder extends KwiltViewHolder {

    private final SimpleDraweeView thumbnailView;
    private final TextView titleView;
    private final TextView numberOfPhotosView;
    private final ImageView imageOption;
    private boolean hasRequestedThumbnailLoad = false;
    private ViewTreeObserver.OnPreDrawListener mPreDrawListener;
    private ItemSelectionListener itemSelectionListener;
    private View.OnAttachStateChangeListener mAttachListener;
    /**
     * Pending friendly-name lookup; kept so a rebind can cancel it before its result overwrites
     * another item's title.
     */
    private Subscription friendlyNameSubscription;

    KeyGroupTileViewHolder(View itemView, Context context, int filterType) {
        super(itemView);
        this.context = context;
        this.filterType = filterType;

        thumbnailView = (SimpleDraweeView) itemView.findViewById(R.id.thumbnail);
        titleView = (TextView) itemView.findViewById(R.id.title);
        numberOfPhotosView = (TextView) itemView.findViewById(R.id.number_of_photos);
        imageOption = (ImageView) itemView.findViewById(R.id.iv_show_more);
    }

    public void init(final IndexItem indexItem, boolean b, ItemSelectionListener selectionListener) {
        itemView.setOnClickListener(view -> {
            if (KeyGroupTileViewHolder.this.itemSelectionListener != null) {
                KeyGroupTileViewHolder.this.itemSelectionListener.onGroupSelected(indexItem, view);
            }
        });
        imageOption.setVisibility(View.GONE);
        titleView.setText(NewAndroidAPI.fromHtml(indexItem.getTitle()));
        // Text is white on every background except pure white, as in PhotoStreamFragment.
        titleView.setTextColor(ColorSchemeManager.INSTANCE.getCurrentScheme(context).getBackgroundColor() != Color.WHITE ? Color.WHITE : Color.BLACK);
        // The count line takes the title's colour, so both change together with the scheme.
        numberOfPhotosView.setTextColor(titleView.getCurrentTextColor());
        // Offline media source tiles show the offline label and keep a null listener, so the click
        // handler above ignores taps.
        if (indexItem.getMediaSourceId() != -1 && filterType == FilterType.MEDIA_SOURCE &&
                !NetworkStateReceiver.isHasInternetConnection(context)) {
            numberOfPhotosView.setText(context.getResources().getString(R.string.offline));
            itemSelectionListener = null;
        } else {
            // Pluralises by count: 1 gives "1 ITEM", while 0 and 3 give "0 ITEMS" and "3 ITEMS".
            numberOfPhotosView.setText(String.format(Locale.getDefault(), "%d ITEM%s", indexItem.getItemCount(), (indexItem.getItemCount() == 1 ? "" : "S")));
            itemSelectionListener = selectionListener;
        }
        // The old pre-draw listener is removed and the flag reset; the new listener loads the
        // thumbnail on the first draw, then removes itself.
        if (mPreDrawListener != null) {
            itemView.getViewTreeObserver().removeOnPreDrawListener(mPreDrawListener);
            mPreDrawListener = null;
        }
        hasRequestedThumbnailLoad = false;
        mPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                itemView.getViewTreeObserver().removeOnPreDrawListener(this);
                mPreDrawListener = null;

                if (hasRequestedThumbnailLoad) {
                    return true;
                }

                loadThumbnail(indexItem, thumbnailView, itemView.getResources());
                hasRequestedThumbnailLoad = true;
                return true;
            }
        };
        itemView.getViewTreeObserver().addOnPreDrawListener(mPreDrawListener);

        if (mAttachListener != null) {
            itemView.removeOnAttachStateChangeListener(mAttachListener);
        }
        mAttachListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // If the view is detached before drawing, the thumbnail is loaded anyway and the
                // pending pre-draw listener dropped; the flag keeps this from repeating a load
                // already done.
                if (hasRequestedThumbnailLoad) {
                    return;
                }

                v.getViewTreeObserver().removeOnPreDrawListener(mPreDrawListener);
                mPreDrawListener = null;

                loadThumbnail(indexItem, thumbnailView, itemView.getResources());
                hasRequestedThumbnailLoad = true;
            }
        };
        itemView.addOnAttachStateChangeListener(mAttachListener);
        // Cancels a lookup from an earlier bind before any new one starts, whether or not b is
        // set.
        if (friendlyNameSubscription != null) {
            friendlyNameSubscription.unsubscribe();
            friendlyNameSubscription = null;
        }
        if (b) {
            getFriendlyNames(indexItem, titleView);
        }
    }


    /**
     * Checks every partition of every device; a partition matches when its custom upload directory
     * contains the item title. The name is the partition's file system label, else its partition
     * label. If a device with a match still has no name, its product name is used. The loops never
     * stop early, so the last matching partition sets the size and name, and a name found earlier
     * carries over past devices without a match.
     */
    private void getFriendlyNames(IndexItem indexItem, TextView textView) {
        friendlyNameSubscription = PartitionsHolder.getInstance().getCachedData(indexItem.getMediaSourceId()).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(shoeboxGetResponse -> {
                            // An unsuccessful response leaves the title as init set it; errors
                            // only go to the log.
                            if (shoeboxGetResponse.isSuccess()) {
                                List<ShoeboxUSBDevice> usbDevices = shoeboxGetResponse.getData();
                                String shortName = null, volume = "";
                                for (ShoeboxUSBDevice usbDevice : usbDevices) {
                                    boolean matched = false;
                                    List<ShoeboxUSBDevice.Partition> partitions = usbDevice.getPartitions();
                                    for (ShoeboxUSBDevice.Partition partition : partitions) {
                                        if (partition.getCustomUploadDir()
                                                .contains(indexItem.getTitle())) {
                                            volume = getRoundedVolume(partition.getBytesTotal());
                                            matched = true;
                                            shortName = partition.getFileSystemLabel();
                                            if (shortName == null || shortName.isEmpty()) {
                                                shortName = partition.getParitionLabel();
                                            }
                                        }
                                    }
                                    if (matched && (shortName == null || shortName.isEmpty())) {
                                        shortName = usbDevice.getProduct();
                                    }
                                }
                                // With no match shortName stays null and the title is left alone;
                                // a match labelled "MEDIA" of about 60 GB would show "MEDIA 64
                                // GB".
                                if (shortName != null)
                                    textView.setText(shortName + " " + volume);
                            }
                        }, e-> Log.e("SEA","",e)
                );
    }

    private String getRoundedVolume(long bytesTotal) {
        int volumeGB = getRoundedGigabyte(bytesTotal);
        // Sizes of 1024 GB or more are shown in TB by integer division, so 2048 gives "2 TB".
        if (volumeGB >= 1024) {
            return volumeGB / 1024 + " TB";
        }
        return volumeGB + " GB";
    }

    // Rounds the size in gigabytes up to the next power of two.
    private int getRoundedGigabyte(long bytesTotal) {
        // Divides by 2^30, the bytes in a binary gigabyte; 64,000,000,000 bytes gives about 59.6,
        // which rounds up to 64.
        float volumeGB = (float) bytesTotal / 1073741824L;
        int volumeGBRounded = 1;
        // Starting at 1 means any size up to one gigabyte, zero bytes included, gives 1;
        // 2,000,000,000,000 bytes is about 1862.6 and doubles up to 2048.
        while (volumeGB > volumeGBRounded) {
            volumeGBRounded *= 2;
        }
        return volumeGBRounded;
    }

}
