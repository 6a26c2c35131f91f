/*
 * Binds one indexed item to a grid tile that shows its thumbnail, a play badge for video and an
 * optional check mark, and routes taps to an ItemSelectionListener. The constructor looks up the
 * child views once, installs the placeholder drawable and registers the holder for colour-scheme
 * events. init then runs on each bind and replaces the item, the listener and the click handlers.
 * Check toggles flip the item's own flag before onCheck is called, plain taps go to
 * onImageSelected and long presses go to onLongImageSelectedImage.
 */
package com.ixtevio.kwiltkit.views;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixtevio.kwiltkit.R;
import com.ixtevio.kwiltkit.index.IndexItem;
import com.ixtevio.kwiltkit.views.styles.ColorSchemeEvent;
import com.ixtevio.kwiltkit.views.styles.ColorSchemeListener;
import com.ixtevio.kwiltkit.views.styles.ColorSchemeManager;

final class KeyImageTileTransferViewHolder extends KwiltViewHolder implements ColorSchemeListener {
    public final ImageViewWithId thumbnailView;
    private ImageView playView;
    private ImageView mCheck;
    private ImageView mUnCheck;
    private RelativeLayout checkImage;
    private long lastClickTime = 0L;
    private Placeholder thumbnailPlaceholder;
    private ViewTreeObserver.OnPreDrawListener mPreDrawListener;
    private boolean hasRequestedThumbnailLoad = false;
    private IndexItem indexItem;

    private boolean ShowCheck;
    private ItemSelectionListener listner;

    KeyImageTileTransferViewHolder(View itemView) {
        super(itemView);
        thumbnailView = itemView.findViewById(R.id.thumbnail);
        playView = itemView.findViewById(R.id.play_image_view);
        mCheck = itemView.findViewById(R.id.image_check);
        mUnCheck = itemView.findViewById(R.id.image_uncheck);
        checkImage = itemView.findViewById(R.id.check_image);

        thumbnailPlaceholder = new Placeholder();
        // The placeholder is kept in a field because colorSchemeEvent compares the view's drawable
        // against it by reference.
        thumbnailView.setImageDrawable(thumbnailPlaceholder);

        // Registers this holder so the manager can call colorSchemeEvent on it.
        ColorSchemeManager.INSTANCE.addListener(this);

        View shareMessenger = itemView.findViewById(R.id.messengerButtonBackground);
        Button shareMessengerButton = itemView.findViewById(R.id.shareMessengerButton);
        shareMessengerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the listner and indexItem fields at click time, so each init call
                // retargets this button without a new handler.
                if (listner != null) {
                    listner.shareMessengerImage(indexItem);
                }
            }
        });
        shareMessenger.setVisibility(View.GONE);
    }

    public void init(final IndexItem indexItem, ItemSelectionListener listner, boolean showCheck, boolean checkSelectMode) {
        this.indexItem = indexItem;
        thumbnailView.setTagId(indexItem.getId());
        loadThumbnail(indexItem, thumbnailView, itemView.getResources());
        this.listner = listner;
        this.ShowCheck = showCheck;
        hasRequestedThumbnailLoad = false;

        // These handlers are rebuilt on each bind and capture the init parameters indexItem and
        // listner rather than the fields.
        checkImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listner != null) {
                    // Flips the item's flag and both icons before onCheck, so the listener sees
                    // the new state; with a null listener the tap changes nothing.
                    if (indexItem.isCheck()) {
                        mCheck.setVisibility(View.GONE);
                        mUnCheck.setVisibility(View.VISIBLE);
                        indexItem.setCheck(false);
                        listner.onCheck(indexItem);
                    } else {
                        mCheck.setVisibility(View.VISIBLE);
                        mUnCheck.setVisibility(View.GONE);
                        indexItem.setCheck(true);
                        listner.onCheck(indexItem);
                    }
                }
            }
        });
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (listner != null) {
                    // ShowCheck is read from the field at tap time. In check mode a tap on the
                    // tile toggles like the check box; otherwise it reports null, the item, its
                    // current layout position and the tapped view.
                    if (ShowCheck) {
                        if (indexItem.isCheck()) {
                            mCheck.setVisibility(View.GONE);
                            mUnCheck.setVisibility(View.VISIBLE);
                            indexItem.setCheck(false);
                            listner.onCheck(indexItem);
                        } else {
                            mCheck.setVisibility(View.VISIBLE);
                            mUnCheck.setVisibility(View.GONE);
                            indexItem.setCheck(true);
                            listner.onCheck(indexItem);
                        }
                    } else {
                        listner.onImageSelected(null, indexItem, getLayoutPosition(), v);
                    }
                }
            }
        });

        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (listner != null) {
                    listner.onLongImageSelectedImage(indexItem);
                }
                // Returning true consumes the long press, so the click handler does not also fire.
                return true;
            }
        });

        // Icons are restored from the item's flag because a recycled tile may still show the
        // previous item's marks.
        if (showCheck) {
            checkImage.setVisibility(View.VISIBLE);
            if (indexItem.isCheck()) {
                mCheck.setVisibility(View.VISIBLE);
                mUnCheck.setVisibility(View.GONE);
            } else {
                mCheck.setVisibility(View.GONE);
                mUnCheck.setVisibility(View.VISIBLE);
            }
        } else {
            checkImage.setVisibility(View.GONE);
        }

        // Runs after the branch above and only turns mCheck on; mUnCheck keeps what that branch
        // set.
        if (checkSelectMode) {
            mCheck.setVisibility(View.VISIBLE);
        }

        // A null or empty mime type hides the badge, while a value such as "video/mp4" shows it.
        if (!TextUtils.isEmpty(indexItem.getMimeType()) && indexItem.getMimeType().startsWith("video")) {
            playView.setVisibility(View.VISIBLE);
        } else {
            playView.setVisibility(View.GONE);
        }
    }

    @Override
    public void colorSchemeEvent(ColorSchemeEvent event) {
        // A new placeholder goes into the view only if the view still shows the old one, so a
        // loaded thumbnail stays. The field always moves to the new placeholder so that later
        // checks compare against it.
        final Placeholder newThumb = new Placeholder();
        if (thumbnailView.getDrawable() == thumbnailPlaceholder) {
            thumbnailPlaceholder = newThumb;
            thumbnailView.setImageDrawable(thumbnailPlaceholder);
        } else {
            thumbnailPlaceholder = newThumb;
        }
    }

}
