/*
 * Fills each view field of a PartitionHolder from a row view, and clears those fields again
 * through ButterKnife's Unbinder. The constructor finds seven views by resource id. Five of them
 * are cast to TextView or CheckBox, while llCapacity and vPercentage stay plain View. The stored
 * target is the only state, and it records whether the binding is still live.
 */
package com.ixtevio.ui.main_menu.transferpreferences.fragments;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtevio.sample.R;

public class PartitionHolder_ViewBinding implements Unbinder {
  private PartitionHolder target;

  public PartitionHolder_ViewBinding(PartitionHolder target, View source) {
    this.target = target;

    // Each lookup fails with an exception naming the field if source lacks that id, so the row
    // layout must contain all seven views.
    target.tvPartitionName = Utils.findRequiredViewAsType(source, R.id.tv_partition_name, "field 'tvPartitionName'", TextView.class);
    target.tvType = Utils.findRequiredViewAsType(source, R.id.tv_type, "field 'tvType'", TextView.class);
    target.tvStatus = Utils.findRequiredViewAsType(source, R.id.tv_status, "field 'tvStatus'", TextView.class);
    target.llCapacity = Utils.findRequiredView(source, R.id.ll_kwilt_capacity, "field 'llCapacity'");
    target.vPercentage = Utils.findRequiredView(source, R.id.v_percentage, "field 'vPercentage'");
    target.tvUsagePercent = Utils.findRequiredViewAsType(source, R.id.tv_usage_percent, "field 'tvUsagePercent'", TextView.class);
    target.cbSelected = Utils.findRequiredViewAsType(source, R.id.cb_selected, "field 'cbSelected'", CheckBox.class);
  }

  @Override
  public void unbind() {
    PartitionHolder target = this.target;
    // Target is cleared before the fields, so a second unbind finds it null and throws; callers
    // must unbind exactly once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvPartitionName = null;
    target.tvType = null;
    target.tvStatus = null;
    target.llCapacity = null;
    target.vPercentage = null;
    target.tvUsagePercent = null;
    target.cbSelected = null;
  }
}
