/*
 * Wires a header view holder to its row layout: the constructor finds the required TextView by id
 * and stores it in the holder's titleText field, and unbind nulls that field so the holder no
 * longer references the view.
 */
package com.ixtevio.ui.main_menu.Adapter;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtevio.sample.R;

public class PhotoStreamHeaderItemViewHolder_ViewBinding implements Unbinder {
  private PhotoStreamHeaderItemViewHolder target;

  @UiThread
  public PhotoStreamHeaderItemViewHolder_ViewBinding(PhotoStreamHeaderItemViewHolder target,
      View source) {
    this.target = target;

    target.titleText = Utils.findRequiredViewAsType(source, R.id.ms_group_name, "field 'titleText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PhotoStreamHeaderItemViewHolder target = this.target;
    // A second unbind finds target already null and throws here instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleText = null;
  }
}
