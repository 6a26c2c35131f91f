/*
 * Binds a thumbnail tile that loads its image on the next draw and shows a play overlay for
 * videos. A tap on the thumbnail sends the item from the latest init to onDeleteImage. The
 * listener and item are kept in fields so the single click handler, created in the constructor,
 * follows each rebind. A colour scheme change swaps in a new placeholder, but only while no
 * thumbnail has replaced it.
 */
package com.ixtevio.kwiltkit.views;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ixtevio.kwiltkit.R;
import com.ixtevio.kwiltkit.index.IndexItem;
import com.ixtevio.kwiltkit.views.styles.ColorSchemeEvent;
import com.ixtevio.kwiltkit.views.styles.ColorSchemeListener;
import com.ixtevio.kwiltkit.views.styles.ColorSchemeManager;

final class KeyImagePrinterViewHolder extends KwiltViewHolder implements ColorSchemeListener {

    private final SimpleDraweeView thumbnailView;
    private ImageView playView;
    /**
     * Set by init and read by the click handler, so a tap before the first init finds null and
     * does nothing.
     */
    private ItemSelectionListener listner;
    private Placeholder thumbnailPlaceholder;
    private IndexItem indexItem;

    KeyImagePrinterViewHolder(View itemView) {
        super(itemView);
        thumbnailView = (SimpleDraweeView) itemView.findViewById(R.id.thumbnail);
        playView = (ImageView) itemView.findViewById(R.id.play_image_view);
        thumbnailPlaceholder = new Placeholder();
        thumbnailView.setImageDrawable(thumbnailPlaceholder);
        ColorSchemeManager.INSTANCE.addListener(this);

        thumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listner != null) {
                    listner.onDeleteImage(indexItem);
                }
            }
        });

    }

    public void init(final IndexItem logo, final ItemSelectionListener listner) {
        this.indexItem = logo;
        this.listner = listner;


        // Defers loading until the next draw, and the listener removes itself first so it loads
        // once; each init adds a new listener.
        itemView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                itemView.getViewTreeObserver().removeOnPreDrawListener(this);
                loadThumbnail(logo, thumbnailView, itemView.getResources());
                return true;
            }
        });


        // The play overlay shows only for non-empty mime types starting with "video".
        if (!TextUtils.isEmpty(logo.getMimeType()) && logo.getMimeType().startsWith("video")) {
            playView.setVisibility(View.VISIBLE);
        } else {
            playView.setVisibility(View.GONE);
        }

    }


    @Override
    public void colorSchemeEvent(ColorSchemeEvent e) {
        // The new placeholder is displayed only if the old one is still showing, so a loaded
        // thumbnail is kept.
        Placeholder drawable = new Placeholder();
        if (thumbnailView.getDrawable() == thumbnailPlaceholder) {
            thumbnailPlaceholder = drawable;
            thumbnailView.setImageDrawable(thumbnailPlaceholder);
        } else {
            thumbnailPlaceholder = drawable; // if not using...
        }

    }
}
