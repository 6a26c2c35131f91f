/*
 * Binds DestinationFragment's refresh layout and recycler view from its inflated layout, failing
 * at once if either id is missing or has the wrong type. unbind nulls both fields and throws if it
 * is called a second time.
 */
package com.ixtevio.ui.main_menu.transferpreferences.fragments;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtevio.sample.R;

public class DestinationFragment_ViewBinding implements Unbinder {
  private DestinationFragment target;

  public DestinationFragment_ViewBinding(DestinationFragment target, View source) {
    this.target = target;

    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.srl, "field 'refreshLayout'", SwipeRefreshLayout.class);
    target.groups = Utils.findRequiredViewAsType(source, R.id.rv_groups, "field 'groups'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    DestinationFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.refreshLayout = null;
    target.groups = null;
  }
}
