/*
 * Connects the activity's annotated view fields and click handlers to its layout, and later
 * releases them. The one-argument constructor searches the window's decor view. The two-argument
 * constructor looks up each required view by id, casts it to the field's type and stores it on the
 * activity, then wires Add and Cancel to addShoebox() and cancel() through debouncing listeners.
 * unbind() clears the same fields and listeners and can run only once.
 */
package com.ixtevio.ui.login;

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

import com.dinuscxj.progressbar.CircleProgressBar;
import com.ixtevio.companion.R;

public class AddKwiltCompatibleRouterActivity_ViewBinding implements Unbinder {
  private AddKwiltCompatibleRouterActivity target;

  /**
   * Kept so that unbind() can detach the listener after the activity's field has been cleared.
   */
  private View addButtonView;

  private View cancelButtonView;

  public AddKwiltCompatibleRouterActivity_ViewBinding(AddKwiltCompatibleRouterActivity target) {
    // Because lookups go through the decor view, binding must follow setContentView(), as it does
    // in onCreate, or the required lookups throw.
    this(target, target.getWindow().getDecorView());
  }

  public AddKwiltCompatibleRouterActivity_ViewBinding(final AddKwiltCompatibleRouterActivity target,
      View source) {
    this.target = target;

    View view;
    // Each id must name the same resource as the activity's @BindView annotation; the ids come
    // from several R classes, and a missing view or a wrong type throws an error naming the quoted
    // field.
    target.mRootLayout = Utils.findRequiredViewAsType(source, R.id.root_layout, "field 'mRootLayout'", LinearLayout.class);
    target.mCircleProgressBarContainer = Utils.findRequiredViewAsType(source, R.id.circleProgressBarContainer, "field 'mCircleProgressBarContainer'", LinearLayout.class);
    target.mShoeboxFindingProgress = Utils.findRequiredViewAsType(source, com.ixtevio.sample.R.id.circleProgressBar, "field 'mShoeboxFindingProgress'", CircleProgressBar.class);
    target.mTitle = Utils.findRequiredViewAsType(source, ly.kite.R.id.title, "field 'mTitle'", TextView.class);
    target.mDetail = Utils.findRequiredViewAsType(source, com.ixtevio.sample.R.id.detail, "field 'mDetail'", TextView.class);
    target.compatibleRouterRecycleView = Utils.findRequiredViewAsType(source, com.ixtevio.sample.R.id.compatibleRouterRecycleView, "field 'compatibleRouterRecycleView'", RecyclerView.class);
    // The Add view is both a field and the click source, so the quoted description names both uses
    // for any lookup error.
    view = Utils.findRequiredView(source, com.ixtevio.sample.R.id.addButton, "field 'mAdd' and method 'addShoebox'");
    target.mAdd = Utils.castView(view, com.ixtevio.sample.R.id.addButton, "field 'mAdd'", AppCompatButton.class);
    addButtonView = view;
    // The debouncing listener drops a repeat click that arrives before the first has been handled,
    // so a double tap calls addShoebox() once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.addShoebox();
      }
    });
    view = Utils.findRequiredView(source, com.ixtevio.sample.R.id.cancelButton, "field 'mCancel' and method 'cancel'");
    target.mCancel = Utils.castView(view, com.ixtevio.sample.R.id.cancelButton, "field 'mCancel'", AppCompatButton.class);
    cancelButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancel();
      }
    });
    target.mLoadingContainer = Utils.findRequiredViewAsType(source, com.ixtevio.kwiltkit.R.id.loading_overlay, "field 'mLoadingContainer'", RelativeLayout.class);
    target.mLoadingIcon = Utils.findRequiredViewAsType(source, com.ixtevio.kwiltkit.R.id.throbber_img, "field 'mLoadingIcon'", ImageView.class);
  }

  @Override
  public void unbind() {
    AddKwiltCompatibleRouterActivity target = this.target;
    // A second unbind() throws because target is cleared just below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRootLayout = null;
    target.mCircleProgressBarContainer = null;
    target.mShoeboxFindingProgress = null;
    target.mTitle = null;
    target.mDetail = null;
    target.compatibleRouterRecycleView = null;
    target.mAdd = null;
    target.mCancel = null;
    target.mLoadingContainer = null;
    target.mLoadingIcon = null;

    // Listeners are removed through the saved views because the activity's button fields were just
    // set to null.
    addButtonView.setOnClickListener(null);
    addButtonView = null;
    cancelButtonView.setOnClickListener(null);
    cancelButtonView = null;
  }
}
