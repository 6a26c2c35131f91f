/*
 * Finds the first-step screen's views under the given root and stores them in the activity's
 * fields. It wires goToSettingBtn to setupNewShoebox() and cancelButton to cancel(). Both clicked
 * views are kept so that unbind() can detach their listeners after it clears the fields. A second
 * unbind() throws. The one-argument constructor searches the window's decor view, so the content
 * view must be set first.
 */
package com.ixtevio.ui.main_menu.Activity.Shoeboxes;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixtevio.sample.R;

/**
 * Binds ShoeboxFirstStepActivity's annotated views and click handlers under one root view; unbind() clears them.
 * Every lookup is required, so a layout without one of these ids makes construction throw.
 */
public class ShoeboxFirstStepActivity_ViewBinding implements Unbinder {
  private ShoeboxFirstStepActivity target;

  /**
   * Holds the button whose click runs setupNewShoebox(), so unbind() can remove that listener.
   */
  private View viewGotosettingbtn;

  private View viewCancelbutton;

  public ShoeboxFirstStepActivity_ViewBinding(ShoeboxFirstStepActivity target) {
    // Delegates with the decor view as root, so the lookups cover the whole content layout.
    this(target, target.getWindow().getDecorView());
  }

  public ShoeboxFirstStepActivity_ViewBinding(final ShoeboxFirstStepActivity target, View source) {
    this.target = target;

    View view;
    target.mDetail = Utils.findRequiredViewAsType(source, R.id.detail, "field 'mDetail'", TextView.class);
    target.mDescription = Utils.findRequiredViewAsType(source, R.id.description, "field 'mDescription'", TextView.class);
    target.mCircleProgressBarContainer = Utils.findRequiredViewAsType(source, R.id.circleProgressBarContainer, "field 'mCircleProgressBarContainer'", RelativeLayout.class);
    target.mProgressBarText = Utils.findRequiredViewAsType(source, R.id.progressBarText, "field 'mProgressBarText'", TextView.class);
    target.rootLayout = Utils.findRequiredViewAsType(source, R.id.root_layout, "field 'rootLayout'", LinearLayout.class);
    // Looked up as a plain View first and cast afterwards, so one lookup serves both the field and
    // the click binding.
    view = Utils.findRequiredView(source, R.id.goToSettingBtn, "field 'goToSettingBtn' and method 'setupNewShoebox'");
    target.goToSettingBtn = Utils.castView(view, R.id.goToSettingBtn, "field 'goToSettingBtn'", AppCompatButton.class);
    viewGotosettingbtn = view;
    // Debounced: a second tap that arrives before the first click has been handled on the main
    // thread is dropped.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setupNewShoebox();
      }
    });
    view = Utils.findRequiredView(source, R.id.cancelButton, "field 'cancelButton' and method 'cancel'");
    target.cancelButton = Utils.castView(view, R.id.cancelButton, "field 'cancelButton'", AppCompatButton.class);
    viewCancelbutton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancel();
      }
    });
  }

  @Override
  public void unbind() {
    ShoeboxFirstStepActivity target = this.target;
    // Guards against a second unbind(); the target is cleared before any field, so the check stays
    // valid.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDetail = null;
    target.mDescription = null;
    target.mCircleProgressBarContainer = null;
    target.mProgressBarText = null;
    target.rootLayout = null;
    target.goToSettingBtn = null;
    target.cancelButton = null;

    // The target's fields are already null here, so the two kept views are the only way left to
    // reach the buttons and detach their listeners.
    viewGotosettingbtn.setOnClickListener(null);
    viewGotosettingbtn = null;
    viewCancelbutton.setOnClickListener(null);
    viewCancelbutton = null;
  }
}
