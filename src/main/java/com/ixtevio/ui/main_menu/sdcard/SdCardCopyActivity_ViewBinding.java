/*
 * Finds the SD card copy screen's views under the given root and stores them in the activity's
 * fields. It wires two clicks: the transfer button to onTransferMediaClick() and cancel_btn to
 * cancel(). Those two views are kept until unbind(), which clears every field, detaches both
 * listeners and throws if called again. The ids come from three R classes, and each id must be
 * present in the inflated layout with the class named here. The one-argument constructor searches
 * the whole window, so the content view must already be set.
 */
package com.ixtevio.ui.main_menu.sdcard;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.dinuscxj.progressbar.CircleProgressBar;
import com.ixtevio.sample.R;

/**
 * Binds SdCardCopyActivity's annotated views and click handlers under one root view; unbind() clears them.
 * Every lookup is required, so a layout without one of these ids makes construction throw.
 */
public class SdCardCopyActivity_ViewBinding implements Unbinder {
  private SdCardCopyActivity target;

  /**
   * Cancel has no field on the activity, so this reference is the only way unbind() can reach its
   * listener.
   */
  private View viewCancelBtn;

  private View viewButtonTransfer;

  public SdCardCopyActivity_ViewBinding(SdCardCopyActivity target) {
    // Uses the window's decor view as root, so the lookups see the whole content layout.
    this(target, target.getWindow().getDecorView());
  }

  public SdCardCopyActivity_ViewBinding(final SdCardCopyActivity target, View source) {
    this.target = target;

    View view;
    // The transfer button is bound twice: as the btnTrasfer field and as the click that runs
    // onTransferMediaClick().
    view = Utils.findRequiredView(source, R.id.button_transfer, "field 'btnTrasfer' and method 'onTransferMediaClick'");
    target.btnTrasfer = Utils.castView(view, R.id.button_transfer, "field 'btnTrasfer'", AppCompatButton.class);
    viewButtonTransfer = view;
    // Debounced, so a quick second tap before the first click is handled does not start a second
    // transfer.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTransferMediaClick();
      }
    });
    target.transfer_photo_text_title = Utils.findRequiredViewAsType(source, R.id.transfer_photo_text_title, "field 'transfer_photo_text_title'", AppCompatTextView.class);
    target.transfer_photo_text_description = Utils.findRequiredViewAsType(source, R.id.transfer_photo_text_description, "field 'transfer_photo_text_description'", AppCompatTextView.class);
    target.listView = Utils.findRequiredViewAsType(source, R.id.listview_drive, "field 'listView'", ListView.class);
    // Bound as a RecyclerView; findRequiredViewAsType throws if the view with this id is of
    // another class.
    target.gridView = Utils.findRequiredViewAsType(source, R.id.gridview_shoebox, "field 'gridView'", RecyclerView.class);
    target.overAllPercentTextView = Utils.findRequiredViewAsType(source, R.id.overall_percent_tv, "field 'overAllPercentTextView'", AppCompatTextView.class);
    target.fileTransferredTextView = Utils.findRequiredViewAsType(source, R.id.file_transferred_txt, "field 'fileTransferredTextView'", AppCompatTextView.class);
    target.totalFileTransferredTextView = Utils.findRequiredViewAsType(source, R.id.total_file_transferred_txt, "field 'totalFileTransferredTextView'", AppCompatTextView.class);
    target.singlePercentFrameLayout = Utils.findRequiredViewAsType(source, R.id.singlePercent_frame, "field 'singlePercentFrameLayout'", FrameLayout.class);
    target.overallPercentFrameLayout = Utils.findRequiredViewAsType(source, R.id.overallPercent_frame, "field 'overallPercentFrameLayout'", FrameLayout.class);
    // These two ids come from the kwiltkit R class, as do the overlay and throbber in the setup
    // account screen.
    target.loadingOverlay = Utils.findRequiredViewAsType(source, com.ixtevio.kwiltkit.R.id.loading_overlay, "field 'loadingOverlay'", RelativeLayout.class);
    target.throbberImg = Utils.findRequiredViewAsType(source, com.ixtevio.kwiltkit.R.id.throbber_img, "field 'throbberImg'", ImageView.class);
    // The layout must use this third-party class for both progress bars, or the typed lookup
    // fails.
    target.singleFileProgressBar = Utils.findRequiredViewAsType(source, R.id.single_file_progressBar, "field 'singleFileProgressBar'", RoundCornerProgressBar.class);
    target.overAllprogressBar = Utils.findRequiredViewAsType(source, com.ixtevio.companion.R.id.overAllprogressBar, "field 'overAllprogressBar'", RoundCornerProgressBar.class);
    target.rootLayout = Utils.findRequiredViewAsType(source, com.ixtevio.companion.R.id.root_layout, "field 'rootLayout'", RelativeLayout.class);
    target.fileTransferredTv = Utils.findRequiredViewAsType(source, com.ixtevio.companion.R.id.file_trensferred_tv, "field 'fileTransferredTv'", AppCompatTextView.class);
    // Here the container is a LinearLayout, while the discovery and first-step bindings take a
    // view with this id as a RelativeLayout; each layout must match its own binding.
    target.mCircleProgressBarContainer = Utils.findRequiredViewAsType(source, com.ixtevio.companion.R.id.circleProgressBarContainer, "field 'mCircleProgressBarContainer'", LinearLayout.class);
    target.mShoeboxFindingProgress = Utils.findRequiredViewAsType(source, R.id.circleProgressBar, "field 'mShoeboxFindingProgress'", CircleProgressBar.class);
    // Only the click is bound for cancel_btn, so the description names just the method.
    view = Utils.findRequiredView(source, R.id.cancel_btn, "method 'cancel'");
    viewCancelBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancel();
      }
    });
  }

  @Override
  public void unbind() {
    SdCardCopyActivity target = this.target;
    // A second unbind() throws here, since the target was nulled by the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields lets the views be collected once the activity's view tree is gone.
    target.btnTrasfer = null;
    target.transfer_photo_text_title = null;
    target.transfer_photo_text_description = null;
    target.listView = null;
    target.gridView = null;
    target.overAllPercentTextView = null;
    target.fileTransferredTextView = null;
    target.totalFileTransferredTextView = null;
    target.singlePercentFrameLayout = null;
    target.overallPercentFrameLayout = null;
    target.loadingOverlay = null;
    target.throbberImg = null;
    target.singleFileProgressBar = null;
    target.overAllprogressBar = null;
    target.rootLayout = null;
    target.fileTransferredTv = null;
    target.mCircleProgressBarContainer = null;
    target.mShoeboxFindingProgress = null;

    // The activity's fields are cleared by now, so the kept views are the only way left to detach
    // the two listeners.
    viewCancelBtn.setOnClickListener(null);
    viewCancelBtn = null;
    viewButtonTransfer.setOnClickListener(null);
    viewButtonTransfer = null;
  }
}
