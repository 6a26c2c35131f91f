/*
 * Looks up the single title view of a ShoeboxHolder by id and clears it again on unbind.
 */
package com.ixtevio.ui.main_menu.transferpreferences.fragments;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtevio.sample.R;

public class ShoeboxHolder_ViewBinding implements Unbinder {
  private ShoeboxHolder target;

  public ShoeboxHolder_ViewBinding(ShoeboxHolder target, View source) {
    this.target = target;

    // Fails if the row view has no tv_shoebox_name.
    target.tvShoeboxName = Utils.findRequiredViewAsType(source, R.id.tv_shoebox_name, "field 'tvShoeboxName'", TextView.class);
  }

  @Override
  public void unbind() {
    ShoeboxHolder target = this.target;
    // A null target means unbind has already run, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvShoeboxName = null;
  }
}
