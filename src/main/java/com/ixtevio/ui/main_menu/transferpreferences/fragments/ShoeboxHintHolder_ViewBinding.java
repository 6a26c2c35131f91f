/*
 * Attaches the two text views of a ShoeboxHintHolder by id from the row view and detaches them on
 * unbind. The holder stays in target until then, and a null target means the binding is already
 * gone.
 */
package com.ixtevio.ui.main_menu.transferpreferences.fragments;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtevio.sample.R;

public class ShoeboxHintHolder_ViewBinding implements Unbinder {
  private ShoeboxHintHolder target;

  public ShoeboxHintHolder_ViewBinding(ShoeboxHintHolder target, View source) {
    this.target = target;

    // Both lookups fail if the row view lacks the id, so the hint layout must hold both text
    // views.
    target.tvShoeboxName = Utils.findRequiredViewAsType(source, R.id.tv_shoebox_name, "field 'tvShoeboxName'", TextView.class);
    target.tvShoeboxHint = Utils.findRequiredViewAsType(source, R.id.tv_shoebox_hint, "field 'tvShoeboxHint'", TextView.class);
  }

  @Override
  public void unbind() {
    ShoeboxHintHolder target = this.target;
    // Once target is null, any further unbind call throws rather than clearing the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvShoeboxName = null;
    target.tvShoeboxHint = null;
  }
}
