/*
 * Binds one indexed item to a grid tile. Media items get a loaded thumbnail, other files get a
 * type icon with an optional extension label, video gets a play badge, and the tile can also carry
 * a check mark and an icon for the item's media source. The constructor finds the child views
 * once, installs the placeholder and registers for colour-scheme events. init runs on each bind
 * and resets labels, visibility and click handlers for the new item. Check toggles flip the item's
 * flag before onCheck is called, plain taps go to onImageSelected and long presses go to
 * onLongImageSelectedImage.
 */
package com.ixtevio.kwiltkit.views;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtevio.kwiltkit.R;
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource;
import com.ixtevio.kwiltkit.index.IndexItem;
import com.ixtevio.kwiltkit.mediasources.MediaSourceToIconMapper;
import com.ixtevio.kwiltkit.util.KwiltMimeType;
import com.ixtevio.kwiltkit.views.styles.ColorSchemeEvent;
import com.ixtevio.kwiltkit.views.styles.ColorSchemeListener;
import com.ixtevio.kwiltkit.views.styles.ColorSchemeManager;

final class KeyImageTileViewHolder extends KwiltViewHolder implements ColorSchemeListener {
    public final ImageViewWithId thumbnailView;
    private ImageView playView;
    private ImageView mCheck;
    private ImageView mUnCheck;
    private RelativeLayout checkImage;
    private TextView titleType;

    private long lastClickTime = 0L;
    private Placeholder thumbnailPlaceholder;
    private ViewTreeObserver.OnPreDrawListener mPreDrawListener;
    private boolean hasRequestedThumbnailLoad = false;
    private IndexItem indexItem;

    private LinearLayout sourceContainer;
    private ImageView ivSource;
    private boolean ShowCheck;
    private boolean showSource = false;
    private ItemSelectionListener listner;

    KeyImageTileViewHolder(View itemView) {
        super(itemView);
        thumbnailView = itemView.findViewById(R.id.thumbnail);
        playView = itemView.findViewById(R.id.play_image_view);
        mCheck = itemView.findViewById(R.id.image_check);
        mUnCheck = itemView.findViewById(R.id.image_uncheck);
        checkImage = itemView.findViewById(R.id.check_image);
        ivSource = itemView.findViewById(R.id.iv_source);
        sourceContainer = itemView.findViewById(R.id.source_container);
        // Kept in a field because colorSchemeEvent compares the view's drawable to it by
        // reference.
        thumbnailPlaceholder = new Placeholder();
        thumbnailView.setImageDrawable(thumbnailPlaceholder);

        titleType = itemView.findViewById(R.id.txt_title_type);

        ColorSchemeManager.INSTANCE.addListener(this);

        View shareMessenger = itemView.findViewById(R.id.messengerButtonBackground);
        Button shareMessengerButton = itemView.findViewById(R.id.shareMessengerButton);
        shareMessengerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the listner and indexItem fields at click time, so init retargets this
                // button just by updating them.
                if (listner != null) {
                    listner.shareMessengerImage(indexItem);
                }
            }
        });
        shareMessenger.setVisibility(View.GONE);

    }

    public void init(final IndexItem indexItem, ItemSelectionListener listner, boolean showCheck, boolean requiresCheck, boolean showSource) {
        this.indexItem = indexItem;
        thumbnailView.setTagId(indexItem.getId());
        // Hidden first so a recycled tile does not keep the previous item's label; only the
        // non-media branches below can show it again.
        titleType.setVisibility(View.GONE);
        if (indexItem.getMimeType() != null) {
            // This is a substring test, so "image/png" or "video/mp4" load a thumbnail. A null
            // mime type also reaches loadThumbnail, through the outer else.
            if (indexItem.getMimeType().contains("image") || indexItem.getMimeType().contains("video")) {
                loadThumbnail(indexItem, thumbnailView, itemView.getResources());
            } else {
                // Non-media files get a type icon, with the extension shown over the generic document icon
                KwiltMimeType mimeType = KwiltMimeType.fromString(indexItem.getMimeType());
                if (mimeType != null) {
                    if (mimeType.drawableResource != null) {
                        thumbnailView.setImageResource(mimeType.drawableResource);
                    } else {
                        thumbnailView.setImageResource(R.drawable.ic_document);
                    }
                    titleType.setText(mimeType.extension);

                    // The label appears only over the generic document icon, because a type with
                    // its own icon already shows what it is. The null test runs first, so the
                    // Integer is never unboxed while null, and == then compares its value with the
                    // resource id.
                    if (mimeType.drawableResource == null || mimeType.drawableResource == R.drawable.ic_document) {
                        titleType.setVisibility(View.VISIBLE);
                    } else {
                        titleType.setVisibility(View.GONE);
                    }
                } else {
                    thumbnailView.setImageResource(R.drawable.ic_document);
                    String mimeString = indexItem.getMimeType();
                    // An unrecognised type is labelled with the text after its last slash:
                    // "application/x-foo" gives "x-foo". With no slash, lastIndexOf returns -1, so
                    // the start index is 0 and the whole string is shown.
                    titleType.setText(mimeString.substring(mimeString.lastIndexOf("/") + 1));
                    titleType.setVisibility(View.VISIBLE);
                }
            }
        } else {
            loadThumbnail(indexItem, thumbnailView, itemView.getResources());
        }
        this.listner = listner;
        this.ShowCheck = showCheck;
        this.showSource = showSource;
        hasRequestedThumbnailLoad = false;

        // Rebuilt on each bind; the lambdas capture the init parameters indexItem and listner, so
        // a recycled tile acts on the item it was last bound to.
        checkImage.setOnClickListener(v -> {
            if (listner != null) {
                // Flips the item's flag and icons before onCheck, so the listener sees the new
                // state; with a null listener the tap has no effect.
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

        });
        itemView.setOnClickListener(v -> {
            if (listner != null) {
                // ShowCheck is read from the field at tap time. In check mode the tile toggles
                // like the check box; otherwise it reports null, the item, its current layout
                // position and the view.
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

        });

        itemView.setOnLongClickListener(v -> {
            if (listner != null) {
                listner.onLongImageSelectedImage(indexItem);
            }
            // Returning true consumes the long press, so no click follows it.
            return true;
        });

        // Icons are restored from the item's flag because a recycled tile may still show the last
        // item's marks.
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
        if (requiresCheck) {
            mCheck.setVisibility(View.VISIBLE);
        }

        // Unlike the substring test above, this needs the mime type to start with "video". A null
        // or empty mime type hides the badge.
        if (!TextUtils.isEmpty(indexItem.getMimeType()) && indexItem.getMimeType().startsWith("video")) {
            playView.setVisibility(View.VISIBLE);
        } else {
            playView.setVisibility(View.GONE);
        }

        if (showSource) {
            try {
                String msType;
                // A negative source id is looked up under the key "local". Any other id is
                // resolved to its remote media source, and that source's class name becomes the
                // key into msMap.
                if (indexItem.getMediaSourceId() < 0) {
                    msType = "local";
                } else {
                    msType = RemoteDataSource.getInstance().getMediaSourceById(Long.valueOf(indexItem.getMediaSourceId()))
                            .getClassName();
                }
                Integer icon = MediaSourceToIconMapper.msMap.get(msType);
                // A key with no mapped icon hides the source container rather than leaving an old
                // icon.
                if (icon != null) {
                    ivSource.setImageResource(icon);
                    sourceContainer.setVisibility(View.VISIBLE);
                } else {
                    sourceContainer.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                sourceContainer.setVisibility(View.GONE);
            }

        } else {
            sourceContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void colorSchemeEvent(ColorSchemeEvent event) {
        // A new placeholder replaces the view's drawable only while the view still shows the old
        // one, so a loaded thumbnail or type icon is kept. The field always moves to the new
        // placeholder for later checks.
        final Placeholder newThumb = new Placeholder();
        if (thumbnailView.getDrawable() == thumbnailPlaceholder) {
            thumbnailPlaceholder = newThumb;
            thumbnailView.setImageDrawable(thumbnailPlaceholder);
        } else {
            thumbnailPlaceholder = newThumb;
        }
    }

}
