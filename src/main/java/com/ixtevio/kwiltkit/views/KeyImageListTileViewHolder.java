/*
 * Binds one list tile for an item: a thumbnail or document icon chosen from the mime type, the
 * name, a kind label, the source name, and the check and option controls. init picks one of three
 * displays. Image, video or null mime types load a real thumbnail. A type that KwiltMimeType
 * recognises gets a fixed drawable with an extension label. Any other type switches to the
 * separate document-icon layout. Taps go to the listener, and showCheck decides whether a row tap
 * toggles the check or opens the item. The holder registers with ColorSchemeManager on
 * construction so scheme changes can swap its placeholder.
 */
package com.ixtevio.kwiltkit.views;

import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtevio.kwiltkit.R;
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource;
import com.ixtevio.kwiltkit.index.IndexItem;
import com.ixtevio.kwiltkit.mediasources.MediaSource;
import com.ixtevio.kwiltkit.util.KwiltMimeType;
import com.ixtevio.kwiltkit.views.styles.ColorSchemeEvent;
import com.ixtevio.kwiltkit.views.styles.ColorSchemeListener;
import com.ixtevio.kwiltkit.views.styles.ColorSchemeManager;

import timber.log.Timber;

final class KeyImageListTileViewHolder extends KwiltViewHolder implements ColorSchemeListener {


    private final ImageViewWithId thumbnailView;

    private TextView titleType, nameFile, sizeFile, source;
    private ImageView playView, ivOption, iconDocument;
    private ImageView checkImage;
    private ItemSelectionListener listener;
    private boolean showCheck;
    /**
     * Drawable shown until a thumbnail replaces it; colorSchemeEvent compares against it by
     * identity to tell whether a real image has been set.
     */
    private Placeholder thumbnailPlaceholder;
    private FrameLayout layoutIconDocument, layoutImage;

    KeyImageListTileViewHolder(View itemView) {
        super(itemView);
        thumbnailView = (ImageViewWithId) itemView.findViewById(R.id.thumbnail);
        playView = (ImageView) itemView.findViewById(R.id.play_image_view);
        ivOption = itemView.findViewById(R.id.image_option);
        checkImage = (ImageView) itemView.findViewById(R.id.check_image);
        thumbnailPlaceholder = new Placeholder();
        thumbnailView.setImageDrawable(thumbnailPlaceholder);
        titleType = itemView.findViewById(R.id.txt_title_type);
        nameFile = itemView.findViewById(R.id.tv_name);
        sizeFile = itemView.findViewById(R.id.tv_size);
        source = itemView.findViewById(R.id.tv_source);
        iconDocument = itemView.findViewById(R.id.ic_document);
        layoutIconDocument = itemView.findViewById(R.id.layout_icon_document);
        layoutImage = itemView.findViewById(R.id.layout_image);

        ColorSchemeManager.INSTANCE.addListener(this);
    }

    public void init(final IndexItem logo, final ItemSelectionListener listener, boolean showCheck, boolean enableLongClick) {
        this.listener = listener;
        this.showCheck = showCheck;
        thumbnailView.setTagId(logo.getId());
        // Hidden by default; only the recognised-document and unknown-type branches can show it
        // again.
        if (titleType != null) titleType.setVisibility(View.GONE);


        // A null mime type still loads a thumbnail, shown in the image layout.
        if (logo.getMimeType() == null) {
            setLayoutIconDocument(false);
            loadThumbnail(logo, thumbnailView, itemView.getResources());
        } else {
            // Substring match, so "image/png" and "video/mp4" both load a real thumbnail.
            if (logo.getMimeType().contains("image") || logo.getMimeType().contains("video")) {
                setLayoutIconDocument(false);
                loadThumbnail(logo, thumbnailView, itemView.getResources());
            } else {

                // Null when the mime type is not recognised, which leads to the document-icon
                // layout below.
                KwiltMimeType kwiltMimeType = KwiltMimeType.fromString(logo.getMimeType());
                if (kwiltMimeType != null) {
                    setLayoutIconDocument(false);
                    if (kwiltMimeType.drawableResource != null) {
                        thumbnailView.setImageResource(kwiltMimeType.drawableResource);
                    } else {
                        thumbnailView.setImageResource(R.drawable.ic_document);
                    }
                    if (titleType != null) {
                        titleType.setText(kwiltMimeType.extension);
                        // The extension label appears only over the generic document icon; a
                        // type-specific drawable is shown without it.
                        if (kwiltMimeType.drawableResource == null || kwiltMimeType.drawableResource == R.drawable.ic_document) {
                            titleType.setVisibility(View.VISIBLE);
                        } else {
                            titleType.setVisibility(View.GONE);
                        }
                    } else {
                        Timber.e("init():  Title type is null!  Does layout have R.id.txt_title_type?");
                    }
                } else {
                    setLayoutIconDocument(true);
                    iconDocument.setImageResource(R.drawable.ic_document);
                    String extension = logo.getMimeType();
                    // "application/pdf" becomes "pdf"; with no slash, lastIndexOf gives -1 and the
                    // whole string is kept.
                    extension = extension.substring(extension.lastIndexOf("/") + 1);
                    titleType.setText(extension);
                    titleType.setVisibility(View.VISIBLE);
                }
            }
        }


        checkImage.setOnClickListener(v -> {
            if (listener != null) {
                handleCheckbox(logo);
            }

        });
        // In check mode a row tap toggles like the checkbox; otherwise the item and its layout
        // position go to onImageSelected.
        itemView.setOnClickListener(v -> {
            if (listener != null) {
                if (showCheck)
                    handleCheckbox(logo);
                else
                    listener.onImageSelected(null, logo, getLayoutPosition(), v);
            }

        });

        // Returns true even with no listener, so the long press is always consumed.
        itemView.setOnLongClickListener(v -> {
            if (listener != null)
                listener.onLongImageSelectedImage(logo);
            return true;
        });

        // Set from the item on every bind because the reused view may still show the previous
        // item's state.
        checkImage.setImageResource(logo.isCheck() ? R.drawable.ic_checkbox_on : R.drawable.ic_checkbox_off);
        checkImage.setVisibility(showCheck ? View.VISIBLE : View.GONE);
        // The checkbox and the options button are shown one at a time: check mode shows the
        // checkbox, otherwise the options button.
        ivOption.setVisibility(showCheck ? View.GONE : View.VISIBLE);


        // The play overlay shows only for mime types starting with "video"; a null or empty type
        // hides it.
        playView.setVisibility((TextUtils.isEmpty(logo.getMimeType()) || !logo.getMimeType().startsWith("video"))
                ? View.GONE : View.VISIBLE);

        nameFile.setText(logo.getTitle() == null || logo.getTitle().isEmpty() ? "Unknown" : logo.getTitle());
        // isPhoto is tested first, so it takes precedence over the mime type.
        if (logo.isPhoto()) {
            sizeFile.setText("Image file");
        } else if (logo.getMimeType() != null && logo.getMimeType().startsWith("video")) {
            sizeFile.setText("Video file");
        } else {
            sizeFile.setText("Document file");
        }

        //source
        if (logo.getMediaSourceId() < 0) {
            source.setText(Build.MODEL);
        } else {
            MediaSource mediaSource = RemoteDataSource.getInstance().getMediaSourceById(logo.getMediaSourceId());
            source.setText(mediaSource == null ? "Unknown" : mediaSource.getFriendlyName());
        }


    }

    private void setLayoutIconDocument(boolean isDocument) {

        if (layoutImage != null) {
            layoutImage.setVisibility(isDocument ? View.GONE : View.VISIBLE);
        } else {
            Timber.w("setLayoutIconDocument():  layout_image is null/missing for %s", itemView);
        }

        if (layoutIconDocument != null) {
            layoutIconDocument.setVisibility(isDocument ? View.VISIBLE : View.GONE);
        } else {
            Timber.w("setLayoutIconDocument():  layoutIconDocument is null");
        }
    }

    /**
     * The image is chosen from the pre-toggle state so it shows the new one; both callers check
     * that listener is non-null first.
     */
    private void handleCheckbox(IndexItem data) {
        checkImage.setImageResource(data.isCheck() ? R.drawable.ic_checkbox_off : R.drawable.ic_checkbox_on);
        data.setCheck(!data.isCheck());
        listener.onCheck(data);
    }

    @Override
    public void colorSchemeEvent(ColorSchemeEvent e) {
        // A fresh placeholder replaces the old one, but it goes on screen only if the old one is
        // still showing, so a loaded thumbnail stays.
        Placeholder drawable = new Placeholder();
        if (thumbnailView.getDrawable() == thumbnailPlaceholder) {
            thumbnailPlaceholder = drawable;
            thumbnailView.setImageDrawable(thumbnailPlaceholder);
        } else {
            thumbnailPlaceholder = drawable; // if not using...
        }

    }
}
