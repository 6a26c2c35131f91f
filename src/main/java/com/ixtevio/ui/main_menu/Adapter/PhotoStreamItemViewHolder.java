/*
 * Fills one row of the photo-stream source list from a PhotoStreamItem and turns the row's taps,
 * switch toggles and undo into actions on that item or on the hosting activity. The constructor
 * binds the annotated views, and init must run before any handler because each handler reads the
 * item field that init sets. Much of the layout depends on which activity the row's context is. In
 * PhotoStreamActivity the row shows an add button; in PhotoStreamFilterActivity it shows a switch,
 * error text and swipe-to-remove. Network state, login state and the media source's state then
 * decide the subtitle, whether the switch can be used, and which path onAddSourceClicked takes.
 */
package com.ixtevio.ui.main_menu.Adapter;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.ixtevio.kwiltkit.Helper.DataManager;
import com.ixtevio.kwiltkit.Helper.Helper;
import com.ixtevio.kwiltkit.domain.PhotoStreamItem;
import com.ixtevio.kwiltkit.domain.PhotoStreamResourceProvider;
import com.ixtevio.kwiltkit.mediasources.MediaSourceProduct;
import com.ixtevio.kwiltkit.mediasources.MediaSourceState;
import com.ixtevio.kwiltkit.session.SessionManager;
import com.ixtevio.kwiltkit.util.NetworkStateReceiver;
import com.ixtevio.kwiltkit.views.styles.ColorScheme;
import com.ixtevio.kwiltkit.views.styles.ColorSchemeManager;
import com.ixtevio.sample.R;
import com.ixtevio.ui.main_menu.Activity.PhotoStreamActivity;
import com.ixtevio.ui.main_menu.Activity.PhotoStreamFilterActivity;
import com.ixtevio.ui.setup_new_device.SetupNewDeviceActivity;

import timber.log.Timber;

public class PhotoStreamItemViewHolder extends BasePhotoStreamItemViewHolder {
    private static final String TAG = PhotoStreamItemViewHolder.class.getSimpleName();

    @BindView(R.id.swipeable_content) public RelativeLayout swipeLayout;
    @BindView(R.id.swipe_background_layout) public RelativeLayout swipeBackgroundLayout;
    @BindView(R.id.undo_text) TextView undoText;
    @BindView(R.id.removed_text) TextView unbindText;
    @BindView(R.id.ms_cell_image) ImageView sourceIcon;
    @BindView(R.id.ms_name_text) TextView sourceTitle;
    @BindView(R.id.ms_info_text) TextView sourceSubtitle;
    @BindView(R.id.ms_switch) SwitchCompat sourceSwitch;
    @BindView(R.id.ms_add) ImageButton addSourceBtn;
    @BindView(com.ixtevio.kwiltkit.R.id.throbber_img) ImageView throbberImg;
    @BindView(R.id.delete_image) ImageView deleteImg;
    @BindView(R.id.device_settings) ImageView deviceSettings;
    @BindView(R.id.item_error_text) TextView tvError;

    /**
     * Set by init from the provider and null until then, so isSwipeAble, the getter and every
     * handler assume init has already run.
     */
    private PhotoStreamItem item;

    public PhotoStreamAdapter.DeviceSettingsClickListener getDeviceSettingsClickListener() {
        return deviceSettingsClickListener;
    }

    void setDeviceSettingsClickListener(PhotoStreamAdapter.DeviceSettingsClickListener deviceSettingsClickListener) {
        this.deviceSettingsClickListener = deviceSettingsClickListener;
    }

    /**
     * Optional callback; while it is null, row, icon and settings clicks do nothing.
     */
    private PhotoStreamAdapter.DeviceSettingsClickListener deviceSettingsClickListener;

    PhotoStreamItemViewHolder(View itemView) {
        super(itemView);
        // Binding must happen here, before init, because init writes to every bound view field.
        ButterKnife.bind(this, itemView);
    }

    @Override
    public boolean isSwipeAble() {
        // Only bound, non-local sources can be swiped away; a local source returns false even when
        // it is bound.
        return item.isBound() && !item.isLocalSource();
    }

    public void init(PhotoStreamResourceProvider provider) {
        // The cast assumes each provider passed here is a PhotoStreamItem; any other type throws
        // ClassCastException.
        item = (PhotoStreamItem) provider;

        // Clear changes from removed layout
        swipeLayout.setVisibility(item.isFlaggedForRemoval() ? View.GONE : View.VISIBLE);

        // A recycled view may keep an old offset, so flagged rows are pushed left by their full
        // width and unflagged rows are reset to zero.
        if (!item.isFlaggedForRemoval()) {
            swipeLayout.setTranslationX(0f);
        } else {
            swipeLayout.setTranslationX(-swipeLayout.getWidth());
        }
        // Flagged rows also hide the background layer, so nothing of the removed row stays visible
        // until onUndoClicked restores both layers.
        swipeBackgroundLayout.setVisibility(item.isFlaggedForRemoval() ? View.GONE : View.VISIBLE);

        // Hides a throbber that an earlier add on this recycled view may have left visible.
        throbberImg.setVisibility(View.GONE);

        // Add the name of the source
        sourceTitle.setText(item.getTitle());

        // Error text appears only on the filter screen, and only when a source exists whose state
        // is not Ok; INVISIBLE keeps its space in the layout.
        if (item.getMediaSource() != null && item.getMediaSource().getState() != MediaSourceState.Ok && itemView.getContext() instanceof PhotoStreamFilterActivity) {
            tvError.setVisibility(View.VISIBLE);
        }else{
            tvError.setVisibility(View.INVISIBLE);
        }

        // Set the source icon
        sourceIcon.setImageDrawable(item.getDrawable(itemView.getContext()));

        // Show the source name
        sourceTitle.setVisibility(View.VISIBLE);
        sourceSubtitle.setSelected(true);

        // Runs before the switch setup and reads the same connectivity check, so the subtitle and
        // the switch agree on the offline state.
        setItemSubtitle();

        // Remote sources without a connection get an unchecked, unclickable switch; local sources
        // stay usable offline.
        if (NetworkStateReceiver.isHasInternetConnection(itemView.getContext()) || item.isLocalSource()) {
            sourceSwitch.setChecked(item.isChecked(itemView.getContext()));
            sourceSwitch.setClickable(true);
        } else {
            sourceSwitch.setChecked(false);
            sourceSwitch.setClickable(false);
        }
        sourceTitle.setTextColor(ContextCompat.getColor(itemView.getContext(),android.R.color.white));
        if (itemView.getContext() instanceof PhotoStreamActivity) {
            // Setup for the add screen
            sourceSwitch.setVisibility(View.GONE);
            addSourceBtn.setVisibility(View.VISIBLE);

            sourceSubtitle.setVisibility(View.GONE);

            // For media-connect devices on the add screen, the subtitle comes back only when it is
            // non-empty. The add button is hidden once the device is bound, or when the subtitle
            // is empty, except on the placeholder row whose title is the add-device string.
            if (item.isMediaConnectDevice()) {
                    if (!item.getSubtitle().equals("")) {
                        sourceSubtitle.setVisibility(View.VISIBLE);
                    }

                    if (item.isBound() || (item.getSubtitle().equals("") && !item.getTitle().equals("Add a Kwilt device"))) {
                        addSourceBtn.setVisibility(View.GONE);
                    }
                }
        } else {
            // Setup for the conf screen
            sourceSwitch.setVisibility(View.VISIBLE);
            addSourceBtn.setVisibility(View.GONE);

            sourceSubtitle.setVisibility(View.VISIBLE);
        }

        // The settings icon shows only for shoebox sources; a null source is logged and also hides
        // it.
        if (item.getMediaSource() != null) {
            if (item.getMediaSource().isShoebox()) {
                deviceSettings.setVisibility(View.VISIBLE);
            } else {
                deviceSettings.setVisibility(View.GONE);
            }
        } else {
            Timber.tag(TAG).w("init():  Media source is null: item=%s", item);
            deviceSettings.setVisibility(View.GONE);
        }

        // A tap anywhere on the row acts like the settings icon, but only while that icon is
        // visible, so rows without it ignore row taps.
        itemView.setOnClickListener( view -> {
            if (deviceSettingsClickListener != null && deviceSettings.getVisibility() == View.VISIBLE) {
                deviceSettingsClickListener.onDeviceSettingsClick(item.getMediaSource());
            }
        });

        // The undo text, removed text and delete icon follow the current color scheme's main
        // color, while the row background uses a fixed hex color.
        ColorScheme colorScheme = ColorSchemeManager.INSTANCE.getCurrentScheme(itemView.getContext());

        swipeLayout.setBackgroundColor(Color.parseColor("#2D2D2D"));
        unbindText.setTextColor(colorScheme.getMainColor());
        undoText.setTextColor(colorScheme.getMainColor());
        deleteImg.setColorFilter(colorScheme.getMainColor(), PorterDuff.Mode.SRC_IN);

        // Runs on every init, so showcase hints are registered each time a row is bound.
        createShowCaseItem();
    }

    private void createShowCaseItem() {

        // The add screen hints at the add button. On the filter screen, local sources hint at the
        // switch and bound remote ones at swiping; any other row or context adds no hint.
        if (itemView.getContext() instanceof PhotoStreamActivity) {
            ((PhotoStreamActivity)itemView.getContext()).addSourceShowcase(addSourceBtn, "Tap to add");
        }else if (itemView.getContext() instanceof  PhotoStreamFilterActivity) {
            PhotoStreamFilterActivity container = (PhotoStreamFilterActivity)itemView.getContext();
            if (item.isLocalSource()) {
                container.addSwitchShowcaseItem(sourceSwitch , "Toggle to hide or show");
            }else if (item.isBound()){
                container.addSwipeShowcase(swipeLayout, "Swipe left to remove");
            }
        }
    }

    @OnClick(R.id.removed_text)
    void onUnbindClicked() {
    }

    @OnClick(R.id.undo_text)
    void onUndoClicked() {
        // Clearing the flag first means a later init on this row also draws it as present.
        item.setFlaggedForRemoval(false);

        swipeLayout.setVisibility(View.VISIBLE);
        swipeBackgroundLayout.setVisibility(View.VISIBLE);
        // Animates from the row's current offset back to zero, so an undo in mid-swipe slides back
        // from where the row is.
        ObjectAnimator.ofFloat(swipeLayout, "translationX", swipeLayout.getTranslationX(), 0f).start();
    }

    @OnCheckedChanged(R.id.ms_switch)
    void onSwitchToggled(boolean isChecked) {

        // isPressed is false when init calls setChecked, so only a user's toggle reaches the item.
        if (sourceSwitch.isPressed()) {
            if (item.isLocalSource()) {
                item.enableLocalPhotoStream(itemView.getContext(), isChecked);
            } else {
                // Only the null check on this result is used; its value is never read.
                Object res = item.enableRemotePhotoStream(isChecked);
                if (res != null) {
                    // Go through the add flow for this source
                    onAddSourceClicked();
                }
            }
        }
    }

    @OnClick(R.id.device_settings)
    void onSettingsClicked() {
        if (deviceSettingsClickListener != null) deviceSettingsClickListener.onDeviceSettingsClick(item.getMediaSource());
    }

    @OnClick(R.id.ms_add)
    void onAddSourceClicked() {
        // Checks run in order. The placeholder add-device row opens device setup with an
        // addExisting extra, and local sources on the add screen do nothing. A remote source with
        // no connection, and then a logged-out session, each show an error dialog instead. Only
        // when every check passes does the add start.
        if (item.getTitle().equals("Add a Kwilt device")){
            Intent intent = new Intent(itemView.getContext(), SetupNewDeviceActivity.class);
            intent.putExtra("addExisting", "add");
            itemView.getContext().startActivity(intent);


        }else if (itemView.getContext() instanceof PhotoStreamActivity && (item.isLocalSource())) {
            // Local sources are not added from this screen
        } else if (!NetworkStateReceiver.isHasInternetConnection(itemView.getContext()) && !item.isLocalSource()) {
            Helper.showMessageDialog(itemView.getContext(),
                    itemView.getContext().getString(R.string.app_name),
                    itemView.getContext().getString(R.string.add_photo_stream_network_error),
                    "",
                    "Ok", null,
                    null);
        } else if (SessionManager.getInstance().isLoggedOut()) {
            Helper.showMessageDialog(itemView.getContext(),
                    itemView.getContext().getString(R.string.app_name),
                    itemView.getContext().getString(R.string.add_photo_stream_error),
                    "",
                    "Ok", null,
                    null);
        } else {
            // Hiding the button stops a second tap during the add; the throbber cast assumes its
            // background is an AnimationDrawable.
            addSourceBtn.setVisibility(View.GONE);
            if (itemView.getContext() instanceof PhotoStreamActivity) {
                ((AnimationDrawable) throbberImg.getBackground()).start();
                throbberImg.setVisibility(View.VISIBLE);
            }

            // On the add screen, a product whose id equals MSP_ID_PETZI opens through openPetzi
            // instead of a bind operation.
            if (itemView.getContext() instanceof PhotoStreamActivity &&
                    item.getMediaSourceProduct() != null && item.getMediaSourceProduct().getId() == MediaSourceProduct.MSP_ID_PETZI) {
                ((PhotoStreamActivity) (itemView.getContext())).openPetzi();
            } else {
                if (itemView.getContext() instanceof PhotoStreamActivity) {
                    // Media-connect devices bind with their bind operation, and every other source
                    // with its auth operation.
                    if (item.isMediaConnectDevice()) {
                        ((PhotoStreamActivity) itemView.getContext()).bindMediaConnectDevice(item.getBindOperation());
                    } else {

                        ((PhotoStreamActivity) itemView.getContext()).bindMediaSource(item.getAuthOperation());
                    }
                } else if (itemView.getContext() instanceof PhotoStreamFilterActivity &&
                        item.getMediaSource() != null &&
                        item.getMediaSource().getState() != MediaSourceState.Ok) {
                    // From the filter screen, a source whose state is not Ok is re-authorized by
                    // opening PhotoStreamActivity with its id under FAILED_RE_AUTHOR_ID. This item
                    // is added to the shared DataManager list first. An Ok source tapped from that
                    // screen does nothing here.
                    Intent intent = new Intent(itemView.getContext(), PhotoStreamActivity.class);
                    intent.putExtra("FAILED_RE_AUTHOR_ID", item.getMediaSource().getId());
                    DataManager.listPhotoStreamItemFailed.add(this.item);
                    itemView.getContext().startActivity(intent);
                }
            }
        }
    }

    @OnClick(R.id.ms_cell_image)
    void onIconClicked() {
        // Uses the same condition as the row click, so the icon acts only while the settings icon
        // is visible.
        if (deviceSettingsClickListener != null && deviceSettings.getVisibility() == View.VISIBLE) deviceSettingsClickListener.onDeviceSettingsClick(item.getMediaSource());
    }

    private void setItemSubtitle() {
        String subtitle = item.getSubtitle();
        // Conditions are checked in priority order: a remote source with no connection, then
        // Offline, then any other state that is not Ok. Each quotes the original subtitle, appends
        // a message and turns the text gray; for example, subtitle A on an offline source becomes
        // the quoted A followed by the offline string. A pending update instead replaces the
        // subtitle with the update message.
        if (!NetworkStateReceiver.isHasInternetConnection(itemView.getContext()) && !item.isLocalSource()) {
            subtitle = "\"" + subtitle + "\" " + itemView.getContext().getString(R.string.source_network_error);
            sourceSubtitle.setTextColor(ContextCompat.getColor(itemView.getContext(),android.R.color.darker_gray));
        } else if (item.getMediaSource() != null && item.getMediaSource().getState() == MediaSourceState.Offline) {
            subtitle = "\"" + subtitle + "\" " + itemView.getContext().getString(R.string.shoebox_is_offline);
            sourceSubtitle.setTextColor(ContextCompat.getColor(itemView.getContext(),android.R.color.darker_gray));
        } else if (item.getMediaSource() != null && item.getMediaSource().getState() != MediaSourceState.Ok) {
            subtitle = "\"" + subtitle + "\" " + itemView.getContext().getString(R.string.source_unauthorize_error);
            sourceSubtitle.setTextColor(ContextCompat.getColor(itemView.getContext(),android.R.color.darker_gray));
        }else if (item.getMediaSource() != null && item.getMediaSource().getHasUpdate()) {
            subtitle = itemView.getContext().getString(R.string.there_is_an_update_shoebox_message);
        } else {
            sourceSubtitle.setTextColor(ContextCompat.getColor(itemView.getContext(),android.R.color.white));
        }
        sourceSubtitle.setText(subtitle);
    }

    /**
     * Returns null until init has run.
     */
    public PhotoStreamItem getPhotoStreamItem() {
        return item;
    }
}
