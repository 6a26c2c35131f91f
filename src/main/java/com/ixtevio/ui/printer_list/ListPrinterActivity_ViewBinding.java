/*
 * Binds ListPrinterActivity's view fields and click handlers to views found in a given view tree,
 * using ButterKnife's Utils lookups. The constructor assigns each target field and attaches
 * debounced click listeners that call back into the activity. It also keeps its own references to
 * the clickable views. unbind later clears the target's fields and detaches those listeners.
 * Binding happens once per instance; unbind may run only once afterward.
 */
package com.ixtevio.ui.printer_list;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixtevio.companion.R;
import com.ixtevio.kwiltkit.views.KwiltTextView;

public class ListPrinterActivity_ViewBinding implements Unbinder {
  private ListPrinterActivity target;

  /**
   * Each clickable view is held here only so unbind can remove its listener; the target's own
   * fields for these views are cleared separately.
   */
  private View printView;

  private View doneView;

  private View clearImageView;

  private View toggleDialogView;

  private View transferView;

  private View shareView;

  private View cancelView;

  /**
   * Uses the window's decor view as the search root, so every view in the activity's layout can be
   * found.
   */
  public ListPrinterActivity_ViewBinding(ListPrinterActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public ListPrinterActivity_ViewBinding(final ListPrinterActivity target, View source) {
    this.target = target;

    View view;
    // A required lookup throws when the id is absent or the view has the wrong type, and the
    // quoted description names the field in that error.
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.txt_title, "field 'mTitle'", KwiltTextView.class);
    target.transferWrapperLayout = Utils.findRequiredViewAsType(source, com.ixtevio.kwiltkit.R.id.transfer_btn_wrapper, "field 'transferWrapperLayout'", LinearLayout.class);
    target.bottomTab = Utils.findRequiredView(source, com.ixtevio.sample.R.id.bottomTab, "field 'bottomTab'");
    // The view is looked up once and then cast, so the mPrint field and the click listener share
    // the same instance; the description names both uses for the error message.
    view = Utils.findRequiredView(source, com.ixtevio.kwiltkit.R.id.print_btn, "field 'mPrint' and method 'printerImage'");
    target.mPrint = Utils.castView(view, com.ixtevio.kwiltkit.R.id.print_btn, "field 'mPrint'", AppCompatTextView.class);
    printView = view;
    // The debouncing listener drops further clicks until it is re-enabled on a later main-thread
    // pass, so a quick double tap calls printerImage once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.printerImage();
      }
    });
    view = Utils.findRequiredView(source, com.ixtevio.sample.R.id.txt_done, "field 'mDone' and method 'printerDone'");
    target.mDone = Utils.castView(view, com.ixtevio.sample.R.id.txt_done, "field 'mDone'", KwiltTextView.class);
    doneView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.printerDone();
      }
    });
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    view = Utils.findRequiredView(source, com.ixtevio.sample.R.id.clear_image, "field 'mClearImage' and method 'clearImage'");
    target.mClearImage = Utils.castView(view, com.ixtevio.sample.R.id.clear_image, "field 'mClearImage'", AppCompatButton.class);
    clearImageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clearImage();
      }
    });
    target.rootLayout = Utils.findRequiredViewAsType(source, R.id.root_layout, "field 'rootLayout'", RelativeLayout.class);
    target.dialogLayout = Utils.findRequiredViewAsType(source, com.ixtevio.kwiltkit.R.id.dialog_layout, "field 'dialogLayout'", RelativeLayout.class);
    target.playSlideshowWrapper = Utils.findRequiredViewAsType(source, com.ixtevio.kwiltkit.R.id.play_slide_show_wrapper, "field 'playSlideshowWrapper'", LinearLayout.class);
    target.loadingOverlay = Utils.findRequiredViewAsType(source, com.ixtevio.kwiltkit.R.id.loading_overlay, "field 'loadingOverlay'", RelativeLayout.class);
    target.throbberImg = Utils.findRequiredViewAsType(source, com.ixtevio.kwiltkit.R.id.throbber_img, "field 'throbberImg'", ImageView.class);
    // Only a click handler is bound here; the target gets no field for this view, so only
    // toggleDialogView keeps a reference to it.
    view = Utils.findRequiredView(source, com.ixtevio.sample.R.id.toggle_dialog_btn, "method 'toggleDialog'");
    toggleDialogView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toggleDialog();
      }
    });
    view = Utils.findRequiredView(source, com.ixtevio.kwiltkit.R.id.transfer_btn, "method 'transferPhotos'");
    transferView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.transferPhotos();
      }
    });
    view = Utils.findRequiredView(source, com.ixtevio.kwiltkit.R.id.share_btn, "method 'share'");
    shareView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.share();
      }
    });
    // Each listener captures target, so the activity stays reachable through these views until
    // unbind detaches them.
    view = Utils.findRequiredView(source, com.ixtevio.kwiltkit.R.id.button_cancel, "method 'cancelDialog'");
    cancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancelDialog();
      }
    });
  }

  /**
   * Sets target to null before clearing anything, so a second unbind finds null and throws instead
   * of clearing twice.
   */
  @Override
  public void unbind() {
    ListPrinterActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields means the activity no longer references these views after unbinding; code
    // that reads them afterward gets null.
    target.mTitle = null;
    target.transferWrapperLayout = null;
    target.bottomTab = null;
    target.mPrint = null;
    target.mDone = null;
    target.mToolbar = null;
    target.mClearImage = null;
    target.rootLayout = null;
    target.dialogLayout = null;
    target.playSlideshowWrapper = null;
    target.loadingOverlay = null;
    target.throbberImg = null;

    // Removing each listener drops the anonymous class's hold on the activity, and the local
    // references are then cleared as well.
    printView.setOnClickListener(null);
    printView = null;
    doneView.setOnClickListener(null);
    doneView = null;
    clearImageView.setOnClickListener(null);
    clearImageView = null;
    toggleDialogView.setOnClickListener(null);
    toggleDialogView = null;
    transferView.setOnClickListener(null);
    transferView = null;
    shareView.setOnClickListener(null);
    shareView = null;
    cancelView.setOnClickListener(null);
    cancelView = null;
  }
}
