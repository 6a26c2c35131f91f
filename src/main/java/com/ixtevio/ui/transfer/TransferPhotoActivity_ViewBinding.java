/*
 * Connects TransferPhotoActivity to its layout. The constructor fills each of the activity's view
 * fields and attaches debounced click listeners that call its handler methods. Ids are resolved
 * from three resource classes: this app's R, the companion R and the kwiltkit R. unbind clears the
 * fields and listeners once. The constructor must run before any view field is used or any click
 * arrives; afterwards those fields stay null until a new binding is made.
 */
package com.ixtevio.ui.transfer;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.dinuscxj.progressbar.CircleProgressBar;
import com.ixtevio.sample.R;

public class TransferPhotoActivity_ViewBinding implements Unbinder {
    /**
     * Non-null while bound; unbind nulls it first, and a later unbind uses that to detect a
     * repeated call.
     */
    private TransferPhotoActivity target;

    /**
     * One field per view that gets a listener. They exist only so unbind can detach each listener;
     * views that only fill a field are not kept here.
     */
    private View view2131362018;
    private View view2131361922;
    private View view2131362028;
    private View view2131362013;
    private View view2131362011;
    private View view2131362627;
    private View view2131362626;
    private View view2131362628;
    private View view2131361994;
    private View view2131361998;
    private View view2131361995;
    private View view2131362004;

    public TransferPhotoActivity_ViewBinding(TransferPhotoActivity target) {
        // Searches from the decor view, so every id must be somewhere in this activity's window.
        this(target, target.getWindow().getDecorView());
    }

    public TransferPhotoActivity_ViewBinding(final TransferPhotoActivity target, View source) {
        this.target = target;

        View view;
        // The typed lookup also checks the view's class, so changing a widget type in the layout
        // without updating the field type fails here rather than at first use.
        target.listView = Utils.findRequiredViewAsType(source, R.id.listview_drive, "field 'listView'", ListView.class);
        target.gridView = Utils.findRequiredViewAsType(source, R.id.gridview_shoebox, "field 'gridView'", RecyclerView.class);
        target.transferCircleProgressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'transferCircleProgressBar'", CircleProgressBar.class);
        // These ids come from the companion and kwiltkit resource classes; the layout must carry
        // ids from exactly these classes, or the required lookup fails.
        target.transferProgressBarWrapper = Utils.findRequiredViewAsType(source, com.ixtevio.companion.R.id.progressBarWrapper, "field 'transferProgressBarWrapper'", RelativeLayout.class);
        target.transferProgressBarText = Utils.findRequiredViewAsType(source, com.ixtevio.companion.R.id.progressBarText, "field 'transferProgressBarText'", TextView.class);
        target.rootLayout = Utils.findRequiredViewAsType(source, com.ixtevio.companion.R.id.root_layout, "field 'rootLayout'", RelativeLayout.class);
        target.loadingOverlay = Utils.findRequiredViewAsType(source, com.ixtevio.kwiltkit.R.id.loading_overlay, "field 'loadingOverlay'", RelativeLayout.class);
        target.throbberImg = Utils.findRequiredViewAsType(source, com.ixtevio.kwiltkit.R.id.throbber_img, "field 'throbberImg'", ImageView.class);
        target.diaLogComfim = Utils.findRequiredViewAsType(source, R.id.dialog_comfirm, "field 'diaLogComfim'", RelativeLayout.class);
        // A single lookup serves both the field and the click listener; the description string
        // names both, so an error message identifies either use.
        view = Utils.findRequiredView(source, R.id.button_transfer, "field 'btnTrasfer' and method 'onTransferMediaClick'");
        // castView checks that the found view is an AppCompatButton before storing it in the
        // field.
        target.btnTrasfer = Utils.castView(view, R.id.button_transfer, "field 'btnTrasfer'", AppCompatButton.class);
        view2131362018 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onTransferMediaClick();
            }
        });
        // Same pattern as the transfer button: backButton is kept as a field and also routes
        // clicks to backToBrowsing.
        view = Utils.findRequiredView(source, R.id.backButton, "field 'backButton' and method 'backToBrowsing'");
        target.backButton = Utils.castView(view, R.id.backButton, "field 'backButton'", AppCompatButton.class);
        view2131361922 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.backToBrowsing();
            }
        });
        // The title, description and file-count text views are plain field bindings with no
        // listener attached.
        target.transfer_photo_text_title = Utils.findRequiredViewAsType(source, R.id.transfer_photo_text_title, "field 'transfer_photo_text_title'", AppCompatTextView.class);
        target.transfer_photo_text_description = Utils.findRequiredViewAsType(source, R.id.transfer_photo_text_description, "field 'transfer_photo_text_description'", AppCompatTextView.class);
        target.totalFileTransferredTextView = Utils.findRequiredViewAsType(source, R.id.total_file_transferred_txt, "field 'totalFileTransferredTextView'", AppCompatTextView.class);
        // Several progress widgets are bound side by side: a ProgressBar, CircleProgressBar
        // instances and RoundCornerProgressBar instances below. Each field's type must match its
        // layout widget.
        target.prepareToTransferView = Utils.findRequiredViewAsType(source, R.id.preparing_to_transfer, "field 'prepareToTransferView'", ProgressBar.class);
        target.mCircleProgressBarContainer = Utils.findRequiredViewAsType(source, com.ixtevio.companion.R.id.circleProgressBarContainer, "field 'mCircleProgressBarContainer'", LinearLayout.class);
        target.mShoeboxFindingProgress = Utils.findRequiredViewAsType(source, R.id.circleProgressBar, "field 'mShoeboxFindingProgress'", CircleProgressBar.class);
        target.transferSelectDeleteView = Utils.findRequiredViewAsType(source, R.id.transfer_select_delete_view, "field 'transferSelectDeleteView'", LinearLayout.class);
        target.transferSelectTypeMediaView = Utils.findRequiredViewAsType(source, R.id.transfer_select_type_media_view, "field 'transferSelectTypeMediaView'", LinearLayout.class);
        target.menuTransferContainer = Utils.findRequiredViewAsType(source, R.id.menu_transfer_container, "field 'menuTransferContainer'", LinearLayout.class);
        target.transferImageView = Utils.findRequiredViewAsType(source, R.id.transfer_iv, "field 'transferImageView'", ImageView.class);
        target.overallPercentFrameLayout = Utils.findRequiredViewAsType(source, R.id.overallPercent_frame, "field 'overallPercentFrameLayout'", FrameLayout.class);
        target.singlePercentFrameLayout = Utils.findRequiredViewAsType(source, R.id.singlePercent_frame, "field 'singlePercentFrameLayout'", FrameLayout.class);
        target.overAllPercentTextView = Utils.findRequiredViewAsType(source, R.id.overall_percent_tv, "field 'overAllPercentTextView'", AppCompatTextView.class);
        target.fileTransferredTv = Utils.findRequiredViewAsType(source, com.ixtevio.companion.R.id.file_trensferred_tv, "field 'fileTransferredTv'", AppCompatTextView.class);
        target.overAllprogressBar = Utils.findRequiredViewAsType(source, com.ixtevio.companion.R.id.overAllprogressBar, "field 'overAllprogressBar'", RoundCornerProgressBar.class);
        target.singleFileProgressBar = Utils.findRequiredViewAsType(source, R.id.single_file_progressBar, "field 'singleFileProgressBar'", RoundCornerProgressBar.class);
        // Retries and skipped counts each come as a text view plus its surrounding FrameLayout
        // container.
        target.tvRetriesCount = Utils.findRequiredViewAsType(source, R.id.retries_count, "field 'tvRetriesCount'", TextView.class);
        target.retriesContainer = Utils.findRequiredViewAsType(source, R.id.retries_container, "field 'retriesContainer'", FrameLayout.class);
        target.tvSkippedCount = Utils.findRequiredViewAsType(source, R.id.skipped_count, "field 'tvSkippedCount'", TextView.class);
        target.skippedContainer = Utils.findRequiredViewAsType(source, R.id.skipped_container, "field 'skippedContainer'", FrameLayout.class);
        // The cancel button has no field, only a listener; the field is kept here so unbind can
        // clear it.
        view = Utils.findRequiredView(source, R.id.cancelButton, "method 'cancel'");
        view2131362028 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.cancel();
            }
        });
        // Keep and delete buttons each call their own handler on the activity.
        view = Utils.findRequiredView(source, R.id.button_keep_photo, "method 'onKeepPhotoClick'");
        view2131362013 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onKeepPhotoClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.button_delete, "method 'onDeletePhotoClick'");
        view2131362011 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onDeletePhotoClick();
            }
        });
        // The three offload buttons (photos and videos, photos only, videos only) each route to a
        // separate handler, not one handler with a parameter.
        view = Utils.findRequiredView(source, R.id.offload_photo_video_btn, "method 'offloadPhotosAndVideos'");
        view2131362627 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.offloadPhotosAndVideos();
            }
        });
        view = Utils.findRequiredView(source, R.id.offload_photo_btn, "method 'offloadPhotos'");
        view2131362626 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.offloadPhotos();
            }
        });
        view = Utils.findRequiredView(source, R.id.offload_video_btn, "method 'offloadVideos'");
        view2131362628 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.offloadVideos();
            }
        });
        // Transfer all, skip and cancel buttons each call their matching activity handler.
        view = Utils.findRequiredView(source, R.id.btn_transfer_all, "method 'transferAll'");
        view2131361994 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.transferAll();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_transfer_skip, "method 'transferSkip'");
        view2131361998 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.transferSkip();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_transfer_cancel, "method 'transferCancel'");
        view2131361995 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.transferCancel();
            }
        });
        // This kwiltkit id is also bound in TransferChoicesActivity, where it goes to
        // onCancelClick. Here it calls onCancelPhotoClick, because each binding searches only its
        // own activity's window.
        view = Utils.findRequiredView(source, com.ixtevio.kwiltkit.R.id.button_cancel, "method 'onCancelPhotoClick'");
        view2131362004 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onCancelPhotoClick();
            }
        });
    }

    @Override
    public void unbind() {
        TransferPhotoActivity target = this.target;
        // A repeated unbind throws, so the activity must call it only once per binding.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling every view field releases the view tree; any activity code that runs after
        // unbind would see null fields.
        target.listView = null;
        target.gridView = null;
        target.transferCircleProgressBar = null;
        target.transferProgressBarWrapper = null;
        target.transferProgressBarText = null;
        target.rootLayout = null;
        target.loadingOverlay = null;
        target.throbberImg = null;
        target.diaLogComfim = null;
        target.btnTrasfer = null;
        target.backButton = null;
        target.transfer_photo_text_title = null;
        target.transfer_photo_text_description = null;
        target.totalFileTransferredTextView = null;
        target.prepareToTransferView = null;
        target.mCircleProgressBarContainer = null;
        target.mShoeboxFindingProgress = null;
        target.transferSelectDeleteView = null;
        target.transferSelectTypeMediaView = null;
        target.menuTransferContainer = null;
        target.transferImageView = null;
        target.overallPercentFrameLayout = null;
        target.singlePercentFrameLayout = null;
        target.overAllPercentTextView = null;
        target.fileTransferredTv = null;
        target.overAllprogressBar = null;
        target.singleFileProgressBar = null;
        target.tvRetriesCount = null;
        target.retriesContainer = null;
        target.tvSkippedCount = null;
        target.skippedContainer = null;

        // Detaching each listener breaks the link from the views back to the activity held by the
        // anonymous listener classes, and nulling the field drops the view itself.
        view2131362018.setOnClickListener(null);
        view2131362018 = null;
        view2131361922.setOnClickListener(null);
        view2131361922 = null;
        view2131362028.setOnClickListener(null);
        view2131362028 = null;
        view2131362013.setOnClickListener(null);
        view2131362013 = null;
        view2131362011.setOnClickListener(null);
        view2131362011 = null;
        view2131362627.setOnClickListener(null);
        view2131362627 = null;
        view2131362626.setOnClickListener(null);
        view2131362626 = null;
        view2131362628.setOnClickListener(null);
        view2131362628 = null;
        view2131361994.setOnClickListener(null);
        view2131361994 = null;
        view2131361998.setOnClickListener(null);
        view2131361998 = null;
        view2131361995.setOnClickListener(null);
        view2131361995 = null;
        view2131362004.setOnClickListener(null);
        view2131362004 = null;
    }
}
