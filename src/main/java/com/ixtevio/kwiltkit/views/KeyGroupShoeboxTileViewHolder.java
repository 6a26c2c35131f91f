/*
 * Binds a folder or USB drive tile with a title, a subtitle, an icon, an option button and a
 * lazily loaded thumbnail. init wires the click handlers, then defers the thumbnail load to the
 * first pre-draw of the item view, or to its detach if it never drew. The shared
 * hasRequestedThumbnailLoad flag makes sure only one of the two loads runs. Listeners from a
 * previous bind are removed first, since init can run again on the same holder for another item.
 */
package com.ixtevio.kwiltkit.views;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ixtevio.kwiltkit.R;
import com.ixtevio.kwiltkit.grouping.FilterType;
import com.ixtevio.kwiltkit.index.IndexItem;
import com.ixtevio.kwiltkit.util.NetworkStateReceiver;

 class KeyGroupShoeboxTileViewHolder extends KwiltViewHolder {
    private final SimpleDraweeView thumbnailView;
    private final TextView titleView;
    private final TextView numberOfPhotosView;
    private final ImageView imageOption;
    private final ImageView iconFile;
    private boolean hasRequestedThumbnailLoad = false;
    private ViewTreeObserver.OnPreDrawListener mPreDrawListener;
    private View.OnAttachStateChangeListener mAttachListener;
    private ItemSelectionListener itemSelectionListener;

    KeyGroupShoeboxTileViewHolder(View itemView, Context context,int filterType) {
        super(itemView);
        this.context = context;
        this.filterType = filterType;
        thumbnailView = (SimpleDraweeView) itemView.findViewById(R.id.thumbnail);
        titleView = (TextView) itemView.findViewById(R.id.title);
        numberOfPhotosView = (TextView) itemView.findViewById(R.id.txt_type);
        imageOption = (ImageView) itemView.findViewById(R.id.iv_show_more);
        iconFile = (ImageView) itemView.findViewById(R.id.icon_file);
    }

    public void init(final IndexItem indexItem, boolean isSelected, ItemSelectionListener selectionListener, boolean hideOption) {
        // Reads the field at click time; the field is null for an offline media source, so the
        // tile ignores taps.
        itemView.setOnClickListener(view -> {
            if (itemSelectionListener != null) {
                itemSelectionListener.onGroupSelected(indexItem, view);
            }
        });
        imageOption.setVisibility(hideOption ? View.GONE : View.VISIBLE);
        // The option button calls the passed listener directly, so the offline check below does
        // not block it.
        imageOption.setOnClickListener(view -> selectionListener.onSelectOption(indexItem));
        titleView.setText(indexItem.getTitle());
        // A tile from a media source keeps no listener when grouping is by media source and there
        // is no internet connection.
        if (indexItem.getMediaSourceId() != -1l && filterType == FilterType.MEDIA_SOURCE &&
                !NetworkStateReceiver.isHasInternetConnection(context)) {
            itemSelectionListener = null;
        } else {
            itemSelectionListener = selectionListener;
        }


        // Drops the pre-draw listener of an earlier bind so that it cannot load the old item's
        // thumbnail into this view.
        if (mPreDrawListener != null) {
            itemView.getViewTreeObserver().removeOnPreDrawListener(mPreDrawListener);
            mPreDrawListener = null;
        }
        hasRequestedThumbnailLoad = false;
        mPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // One-shot: removing itself and clearing the field before loading keeps later
                // frames from reloading.
                itemView.getViewTreeObserver().removeOnPreDrawListener(this);
                mPreDrawListener = null;

                if (hasRequestedThumbnailLoad) {
                    return true;
                }

                loadThumbnail(indexItem, thumbnailView, itemView.getResources(),iconFile);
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
                // If the view leaves the window before it ever drew, the thumbnail is still
                // requested once, and the pending pre-draw listener is dropped.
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
        String title = indexItem.getTitle();
        // A title holding "|" is shown as a drive. With "Stick|32 GB" the item's title is
        // rewritten to "Stick", the title shows "Stick" and the subtitle "Stick 32 GB". The icon
        // becomes a USB drive and the option button is hidden. Because the item itself is changed,
        // a later bind of the same item takes the folder branch.
        if (title.contains("|")) {
            indexItem.setTitle(title.substring(0,title.indexOf("|")));
            titleView.setText(title.substring(0,title.indexOf("|")));
            numberOfPhotosView.setText(title.replace("|", " "));
            iconFile.setImageResource(R.drawable.func_usb_drive);
            imageOption.setVisibility(View.GONE);
        } else {
            numberOfPhotosView.setText(R.string.folder);
            iconFile.setImageResource(R.drawable.ic_folder);
        }
    }
}
