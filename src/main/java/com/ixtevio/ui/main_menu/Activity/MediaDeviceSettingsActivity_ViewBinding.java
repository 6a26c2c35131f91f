/*
 * Connects the settings activity to its layout: each annotated field is looked up by id under a
 * root view and assigned, and each clickable row or button gets a listener that calls the matching
 * handler on the activity. The view references are kept so unbind can detach the listeners and
 * clear the activity's fields, and a binding can be unbound only once.
 */
package com.ixtevio.ui.main_menu.Activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixtevio.companion.R;

public class MediaDeviceSettingsActivity_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and cleared by unbind; null marks a binding that has already been
   * unbound.
   */
  private MediaDeviceSettingsActivity target;

  /**
   * Held only so unbind can remove the listener from this view; the same holds for the four view
   * fields below.
   */
  private View changeDeviceNameView;

  private View changeDevicePasswordView;

  private View changeDeviceNetworkView;

  private View removeDeviceView;

  private View rebootView;

  public MediaDeviceSettingsActivity_ViewBinding(MediaDeviceSettingsActivity target) {
    // Uses the window's decor view as the search root, so the content view must be set before this
    // runs, as onCreate does.
    this(target, target.getWindow().getDecorView());
  }

  public MediaDeviceSettingsActivity_ViewBinding(final MediaDeviceSettingsActivity target,
      View source) {
    this.target = target;

    View view;
    // Each lookup is required: a missing view, or one of another type, fails here, and the quoted
    // text names the field in the error.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.mediaSourceList = Utils.findRequiredViewAsType(source, com.ixtevio.sample.R.id.media_source_recycler, "field 'mediaSourceList'", RecyclerView.class);
    target.swipeLayout = Utils.findRequiredViewAsType(source, com.ixtevio.sample.R.id.swipe_container, "field 'swipeLayout'", SwipeRefreshLayout.class);
    target.loadingOverlay = Utils.findRequiredViewAsType(source, com.ixtevio.kwiltkit.R.id.loading_overlay, "field 'loadingOverlay'", RelativeLayout.class);
    target.throbberImg = Utils.findRequiredViewAsType(source, com.ixtevio.kwiltkit.R.id.throbber_img, "field 'throbberImg'", ImageView.class);
    target.tvNameDevice = Utils.findRequiredViewAsType(source, com.ixtevio.sample.R.id.tv_device_name, "field 'tvNameDevice'", TextView.class);
    view = Utils.findRequiredView(source, com.ixtevio.sample.R.id.ll_change_device_name, "method 'onChangeDeviceNameClick'");
    changeDeviceNameView = view;
    // Debouncing listeners drop a click that arrives right after another, so a quick double tap
    // runs the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onChangeDeviceNameClick();
      }
    });
    view = Utils.findRequiredView(source, com.ixtevio.sample.R.id.ll_change_device_password, "method 'onChangeDevicePasswordClick'");
    changeDevicePasswordView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onChangeDevicePasswordClick();
      }
    });
    view = Utils.findRequiredView(source, com.ixtevio.sample.R.id.ll_change_device_network, "method 'onChangeDeviceNetworkClick'");
    changeDeviceNetworkView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onChangeDeviceNetworkClick();
      }
    });
    view = Utils.findRequiredView(source, com.ixtevio.sample.R.id.ll_remove_device, "method 'onRemoveDeviceClick'");
    removeDeviceView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRemoveDeviceClick();
      }
    });
    view = Utils.findRequiredView(source, com.ixtevio.sample.R.id.btn_reboot, "method 'onRebootDeviceClick'");
    rebootView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRebootDeviceClick();
      }
    });
  }

  @Override
  public void unbind() {
    MediaDeviceSettingsActivity target = this.target;
    // A second call throws instead of quietly doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.mediaSourceList = null;
    target.swipeLayout = null;
    target.loadingOverlay = null;
    target.throbberImg = null;
    target.tvNameDevice = null;

    // Listeners are removed before the references are dropped, so the views no longer call into
    // the activity.
    changeDeviceNameView.setOnClickListener(null);
    changeDeviceNameView = null;
    changeDevicePasswordView.setOnClickListener(null);
    changeDevicePasswordView = null;
    changeDeviceNetworkView.setOnClickListener(null);
    changeDeviceNetworkView = null;
    removeDeviceView.setOnClickListener(null);
    removeDeviceView = null;
    rebootView.setOnClickListener(null);
    rebootView = null;
  }
}
