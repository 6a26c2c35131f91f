/*
 * Attaches the views of a PhotoStreamFilterActivity to its fields and wires its add button, using
 * ButterKnife. The constructor looks up each required view by id inside the source view, checks
 * its type and stores it in the target. It then puts a debounced click listener on the add view
 * that calls showAddPhotoStream. unbind undoes both: it nulls every bound field and removes the
 * listener, and it may run only once per binding.
 */
package com.ixtevio.ui.main_menu.Activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixtevio.companion.R;

public class PhotoStreamFilterActivity_ViewBinding implements Unbinder {
  /**
   * Holds the activity until unbind; a null value marks the bindings as cleared.
   */
  private PhotoStreamFilterActivity target;

  /**
   * Kept only so that unbind can detach the click listener it set.
   */
  private View msAddView;

  /**
   * Uses the window's decor view as the source, so ids are searched across the whole activity
   * layout, which must already be set.
   */
  public PhotoStreamFilterActivity_ViewBinding(PhotoStreamFilterActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public PhotoStreamFilterActivity_ViewBinding(final PhotoStreamFilterActivity target,
      View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is absent or the view has another type, and the quoted
    // description names the field in the error.
    target.rootLayout = Utils.findRequiredViewAsType(source, R.id.root_layout, "field 'rootLayout'", CoordinatorLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.mediaSourceList = Utils.findRequiredViewAsType(source, R.id.media_source_recycler, "field 'mediaSourceList'", RecyclerView.class);
    target.swipeLayout = Utils.findRequiredViewAsType(source, R.id.swipe_container, "field 'swipeLayout'", SwipeRefreshLayout.class);
    target.loadingOverlay = Utils.findRequiredViewAsType(source, R.id.loading_overlay, "field 'loadingOverlay'", RelativeLayout.class);
    target.throbberImg = Utils.findRequiredViewAsType(source, R.id.throbber_img, "field 'throbberImg'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.ms_add, "method 'showAddPhotoStream'");
    msAddView = view;
    // The debouncing listener drops repeated taps that arrive before the first one has been
    // handled, so showAddPhotoStream does not run twice for one double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showAddPhotoStream();
      }
    });
  }

  @Override
  public void unbind() {
    PhotoStreamFilterActivity target = this.target;
    // A second unbind fails here instead of dereferencing a cleared binding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootLayout = null;
    target.toolbar = null;
    target.mediaSourceList = null;
    target.swipeLayout = null;
    target.loadingOverlay = null;
    target.throbberImg = null;

    // Detaching the listener drops the anonymous class's reference to the target, so the view no
    // longer keeps the activity alive.
    msAddView.setOnClickListener(null);
    msAddView = null;
  }
}
