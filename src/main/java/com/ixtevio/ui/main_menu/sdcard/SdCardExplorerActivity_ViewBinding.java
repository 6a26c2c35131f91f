/*
 * Binds views in SdCardExplorerActivity's layout to its fields and routes clicks on six views to
 * its handler methods, using Butter Knife's helpers. The second constructor looks up each id under
 * the given root and throws if a required view is missing or has the wrong type. The view
 * references kept here exist only so unbind can detach the click listeners later. unbind clears
 * the activity's fields and every listener, and throws IllegalStateException if it is called a
 * second time.
 */
package com.ixtevio.ui.main_menu.sdcard;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixtevio.companion.R;

public class SdCardExplorerActivity_ViewBinding implements Unbinder {
  private SdCardExplorerActivity target;

  private View mExitView;

  private View mBrowserBackView;

  private View btnSelectView;

  private View btnMenuView;

  private View btnCancelView;

  private View btnCopyView;

  public SdCardExplorerActivity_ViewBinding(SdCardExplorerActivity target) {
    // Uses the window's decor view as the root, so each id is searched for across the activity's
    // whole view tree.
    this(target, target.getWindow().getDecorView());
  }

  public SdCardExplorerActivity_ViewBinding(final SdCardExplorerActivity target, View source) {
    this.target = target;

    View view;
    // If the id is absent, findRequiredView throws, and this description naming both the field and
    // the handler goes into the error message. castView then checks the found view against the
    // expected type.
    view = Utils.findRequiredView(source, R.id.btn_exit_shoebox, "field 'mExit' and method 'exit'");
    target.mExit = Utils.castView(view, R.id.btn_exit_shoebox, "field 'mExit'", Button.class);
    mExitView = view;
    // Butter Knife's debouncing listener ignores further clicks until the main looper re-enables
    // it, so a fast double tap on exit calls exit only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.exit();
      }
    });
    target.mSelectSource = Utils.findRequiredViewAsType(source, R.id.txt_select_source, "field 'mSelectSource'", TextView.class);
    target.mBrowserContainer = Utils.findRequiredViewAsType(source, R.id.ll_browser_container, "field 'mBrowserContainer'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.btn_browser_back, "field 'mBrowserBack' and method 'browserBack'");
    target.mBrowserBack = Utils.castView(view, R.id.btn_browser_back, "field 'mBrowserBack'", ImageView.class);
    mBrowserBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.browserBack();
      }
    });
    target.mCurrentFolderTitle = Utils.findRequiredViewAsType(source, R.id.txt_folder_title, "field 'mCurrentFolderTitle'", TextView.class);
    target.mListItems = Utils.findRequiredViewAsType(source, R.id.rv_shoeboxes, "field 'mListItems'", RecyclerView.class);
    // The loading overlay and throbber ids come from the kwiltkit library's R class rather than
    // the app's, so these views come from that module's resources.
    target.mLoadingContainer = Utils.findRequiredViewAsType(source, com.ixtevio.kwiltkit.R.id.loading_overlay, "field 'mLoadingContainer'", RelativeLayout.class);
    target.mLoadingIcon = Utils.findRequiredViewAsType(source, com.ixtevio.kwiltkit.R.id.throbber_img, "field 'mLoadingIcon'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.select, "field 'btnSelect' and method 'selectClicked'");
    target.btnSelect = Utils.castView(view, R.id.select, "field 'btnSelect'", TextView.class);
    btnSelectView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.selectClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_menu, "field 'btnMenu' and method 'menuClicked'");
    target.btnMenu = Utils.castView(view, R.id.button_menu, "field 'btnMenu'", ImageView.class);
    btnMenuView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.menuClicked();
      }
    });
    target.transferMenu = Utils.findRequiredViewAsType(source, R.id.transfer_menu, "field 'transferMenu'", LinearLayout.class);
    // Cancel and copy are bound only for clicks. The activity has no field for them, so unbind
    // clears their listeners but sets no target field.
    view = Utils.findRequiredView(source, com.ixtevio.kwiltkit.R.id.button_cancel, "method 'cancelClicked'");
    btnCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancelClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_copy, "method 'copyClicked'");
    btnCopyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.copyClicked();
      }
    });
  }

  @Override
  public void unbind() {
    SdCardExplorerActivity target = this.target;
    // A second unbind finds target already null and fails here instead of clearing the fields
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mExit = null;
    target.mSelectSource = null;
    target.mBrowserContainer = null;
    target.mBrowserBack = null;
    target.mCurrentFolderTitle = null;
    target.mListItems = null;
    target.mLoadingContainer = null;
    target.mLoadingIcon = null;
    target.btnSelect = null;
    target.btnMenu = null;
    target.transferMenu = null;

    // Removing the listeners drops the anonymous classes, and with them their captured reference
    // to the activity, from views that may outlive this binding.
    mExitView.setOnClickListener(null);
    mExitView = null;
    mBrowserBackView.setOnClickListener(null);
    mBrowserBackView = null;
    btnSelectView.setOnClickListener(null);
    btnSelectView = null;
    btnMenuView.setOnClickListener(null);
    btnMenuView = null;
    btnCancelView.setOnClickListener(null);
    btnCancelView = null;
    btnCopyView.setOnClickListener(null);
    btnCopyView = null;
  }
}
