/*
 * Looks up the discovery screen's views in the given root and stores them in the activity's
 * fields. It also wires the cancel and go-to-settings buttons to the activity's cancel() and
 * goToSettings(). The binding holds the activity and the two clicked views until unbind() runs,
 * and unbind() may run only once. It nulls every field it set and detaches both listeners, so the
 * views no longer reach the activity through them. The one-argument constructor searches the whole
 * window, so the activity's content view must already be set when it is called.
 */
package com.ixtevio.ui.main_menu.Activity.Shoeboxes;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixtevio.sample.R;

/**
 * Binds ShoeboxDiscoveryActivity's annotated views and click handlers under one root view; unbind() clears them.
 * Every lookup is required, so a layout without one of these ids makes construction throw.
 */
public class ShoeboxDiscoveryActivity_ViewBinding implements Unbinder {
  /**
   * Nulled first in unbind(), so a null here marks the bindings as already cleared.
   */
  private ShoeboxDiscoveryActivity target;

  /**
   * Kept only so unbind() can detach the listener set on this view.
   */
  private View viewGotosettingsbutton;

  private View viewCancelbutton;

  public ShoeboxDiscoveryActivity_ViewBinding(ShoeboxDiscoveryActivity target) {
    // The decor view is the window's top view, so every id in the content layout can be found
    // under it.
    this(target, target.getWindow().getDecorView());
  }

  public ShoeboxDiscoveryActivity_ViewBinding(final ShoeboxDiscoveryActivity target, View source) {
    this.target = target;

    View view;
    target.mRootLayout = Utils.findRequiredViewAsType(source, R.id.root_layout, "field 'mRootLayout'", LinearLayout.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    target.mDetail = Utils.findRequiredViewAsType(source, R.id.detail, "field 'mDetail'", TextView.class);
    target.mShoeboxList = Utils.findRequiredViewAsType(source, R.id.shoeboxes, "field 'mShoeboxList'", RecyclerView.class);
    target.mDescription = Utils.findRequiredViewAsType(source, R.id.description, "field 'mDescription'", TextView.class);
    // The description names both the field and the method, so the error for a missing id points to
    // both uses of this view.
    view = Utils.findRequiredView(source, R.id.cancelButton, "field 'mCancel' and method 'cancel'");
    target.mCancel = Utils.castView(view, R.id.cancelButton, "field 'mCancel'", AppCompatButton.class);
    viewCancelbutton = view;
    // A debouncing listener drops further clicks until the main thread has moved past the first
    // one, so one double tap runs cancel() once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancel();
      }
    });
    view = Utils.findRequiredView(source, R.id.goToSettingsButton, "field 'mGoToSettingsButton' and method 'goToSettings'");
    target.mGoToSettingsButton = Utils.castView(view, R.id.goToSettingsButton, "field 'mGoToSettingsButton'", AppCompatButton.class);
    viewGotosettingsbutton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goToSettings();
      }
    });
    // The loading overlay, throbber and progress views are looked up after the buttons, but each
    // is just as required as the others.
    target.mLoadingContainer = Utils.findRequiredViewAsType(source, R.id.loading_overlay, "field 'mLoadingContainer'", RelativeLayout.class);
    target.mLoadingIcon = Utils.findRequiredViewAsType(source, R.id.throbber_img, "field 'mLoadingIcon'", ImageView.class);
    target.mCircleProgressBarContainer = Utils.findRequiredViewAsType(source, R.id.circleProgressBarContainer, "field 'mCircleProgressBarContainer'", RelativeLayout.class);
    target.mProgressBarText = Utils.findRequiredViewAsType(source, R.id.progressBarText, "field 'mProgressBarText'", TextView.class);
  }

  @Override
  public void unbind() {
    ShoeboxDiscoveryActivity target = this.target;
    // A second unbind() throws here instead of touching views that were already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRootLayout = null;
    target.mTitle = null;
    target.mDetail = null;
    target.mShoeboxList = null;
    target.mDescription = null;
    target.mCancel = null;
    target.mGoToSettingsButton = null;
    target.mLoadingContainer = null;
    target.mLoadingIcon = null;
    target.mCircleProgressBarContainer = null;
    target.mProgressBarText = null;

    // The anonymous listeners hold the activity, so removing them keeps the views from keeping the
    // activity alive.
    viewGotosettingsbutton.setOnClickListener(null);
    viewGotosettingsbutton = null;
    viewCancelbutton.setOnClickListener(null);
    viewCancelbutton = null;
  }
}
