/*
 * Attaches the root layout, toolbar and share list views of a ShareTheLoveActivity to its fields
 * with ButterKnife. It also routes debounced taps on the disabled overlay to onOverlayClicked.
 * unbind clears those fields and the overlay listener, and throws if it is called again.
 */
package com.ixtevio.ui.main_menu.Activity;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixtevio.companion.R;

public class ShareTheLoveActivity_ViewBinding implements Unbinder {
  private ShareTheLoveActivity target;

  /**
   * Kept only so that unbind can remove the overlay's click listener.
   */
  private View disabledOverlayView;

  public ShareTheLoveActivity_ViewBinding(ShareTheLoveActivity target) {
    // Searches the whole window, so this constructor needs setContentView to have run first.
    this(target, target.getWindow().getDecorView());
  }

  public ShareTheLoveActivity_ViewBinding(final ShareTheLoveActivity target, View source) {
    this.target = target;

    View view;
    // Throws, naming the quoted field, if the id is missing or the view has another type.
    target.rootLayout = Utils.findRequiredViewAsType(source, R.id.root_layout, "field 'rootLayout'", RelativeLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.shareList = Utils.findRequiredViewAsType(source, R.id.shareList, "field 'shareList'", ExpandableListView.class);
    view = Utils.findRequiredView(source, R.id.disabled_overlay, "method 'onOverlayClicked'");
    disabledOverlayView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOverlayClicked();
      }
    });
  }

  @Override
  public void unbind() {
    ShareTheLoveActivity target = this.target;
    // Guards against a second unbind after the target reference has been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootLayout = null;
    target.toolbar = null;
    target.shareList = null;

    // Removing the listener drops the anonymous class's reference to the activity.
    disabledOverlayView.setOnClickListener(null);
    disabledOverlayView = null;
  }
}
