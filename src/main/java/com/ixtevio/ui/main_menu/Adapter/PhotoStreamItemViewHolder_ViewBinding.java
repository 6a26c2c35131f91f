/*
 * Connects a PhotoStreamItemViewHolder to the views of its row layout and sends their events to
 * the holder's handlers. The constructor finds each required view by id, casts it and stores it in
 * the matching holder field. Views with handlers also get a click listener, or a checked-change
 * listener for the switch, and are kept in fields so unbind can detach them later. unbind reverses
 * all of this: it nulls the holder's fields, removes the listeners and drops the stored views, and
 * it may run only once.
 */
package com.ixtevio.ui.main_menu.Adapter;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixtevio.sample.R;

public class PhotoStreamItemViewHolder_ViewBinding implements Unbinder {
  /**
   * Holder whose fields are filled in; set to null by unbind, which marks the bindings as cleared.
   */
  private PhotoStreamItemViewHolder target;

  /**
   * The view fields keep each view that has a listener, so unbind can still reach it after the
   * holder's fields are nulled.
   */
  private View view2131363117;

  private View view2131362758;

  private View view2131362568;

  private View view2131362572;

  private View view2131362567;

  private View view2131362155;

  /**
   * Must run on the UI thread; a missing or wrongly typed view makes the Utils lookups throw, so
   * the layout must contain every id used here.
   */
  @UiThread
  public PhotoStreamItemViewHolder_ViewBinding(final PhotoStreamItemViewHolder target,
      View source) {
    this.target = target;

    // Reused for each view that needs both a holder field and a listener.
    View view;
    target.swipeLayout = Utils.findRequiredViewAsType(source, R.id.swipeable_content, "field 'swipeLayout'", RelativeLayout.class);
    target.swipeBackgroundLayout = Utils.findRequiredViewAsType(source, R.id.swipe_background_layout, "field 'swipeBackgroundLayout'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.undo_text, "field 'undoText' and method 'onUndoClicked'");
    target.undoText = Utils.castView(view, R.id.undo_text, "field 'undoText'", TextView.class);
    view2131363117 = view;
    // The click handlers use DebouncingOnClickListener, which drops rapid repeat clicks before
    // they reach the holder.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onUndoClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.removed_text, "field 'unbindText' and method 'onUnbindClicked'");
    target.unbindText = Utils.castView(view, R.id.removed_text, "field 'unbindText'", TextView.class);
    view2131362758 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onUnbindClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.ms_cell_image, "field 'sourceIcon' and method 'onIconClicked'");
    target.sourceIcon = Utils.castView(view, R.id.ms_cell_image, "field 'sourceIcon'", ImageView.class);
    view2131362568 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onIconClicked();
      }
    });
    target.sourceTitle = Utils.findRequiredViewAsType(source, R.id.ms_name_text, "field 'sourceTitle'", TextView.class);
    target.sourceSubtitle = Utils.findRequiredViewAsType(source, R.id.ms_info_text, "field 'sourceSubtitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.ms_switch, "field 'sourceSwitch' and method 'onSwitchToggled'");
    target.sourceSwitch = Utils.castView(view, R.id.ms_switch, "field 'sourceSwitch'", SwitchCompat.class);
    // The switch gets a plain checked-change listener, so every state change, including ones set
    // from code, calls onSwitchToggled; the holder filters these with isPressed.
    view2131362572 = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        target.onSwitchToggled(isChecked);
      }
    });
    view = Utils.findRequiredView(source, R.id.ms_add, "field 'addSourceBtn' and method 'onAddSourceClicked'");
    target.addSourceBtn = Utils.castView(view, R.id.ms_add, "field 'addSourceBtn'", ImageButton.class);
    view2131362567 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onAddSourceClicked();
      }
    });
    target.throbberImg = Utils.findRequiredViewAsType(source, com.ixtevio.kwiltkit.R.id.throbber_img, "field 'throbberImg'", ImageView.class);
    target.deleteImg = Utils.findRequiredViewAsType(source, R.id.delete_image, "field 'deleteImg'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.device_settings, "field 'deviceSettings' and method 'onSettingsClicked'");
    target.deviceSettings = Utils.castView(view, R.id.device_settings, "field 'deviceSettings'", ImageView.class);
    view2131362155 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onSettingsClicked();
      }
    });
    target.tvError = Utils.findRequiredViewAsType(source, R.id.item_error_text, "field 'tvError'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PhotoStreamItemViewHolder target = this.target;
    // A second call throws here instead of nulling fields that are already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.swipeLayout = null;
    target.swipeBackgroundLayout = null;
    target.undoText = null;
    target.unbindText = null;
    target.sourceIcon = null;
    target.sourceTitle = null;
    target.sourceSubtitle = null;
    target.sourceSwitch = null;
    target.addSourceBtn = null;
    target.throbberImg = null;
    target.deleteImg = null;
    target.deviceSettings = null;
    target.tvError = null;

    // Removing the listeners stops the views from holding references to the holder through the
    // anonymous listeners.
    view2131363117.setOnClickListener(null);
    view2131363117 = null;
    view2131362758.setOnClickListener(null);
    view2131362758 = null;
    view2131362568.setOnClickListener(null);
    view2131362568 = null;
    ((CompoundButton) view2131362572).setOnCheckedChangeListener(null);
    view2131362572 = null;
    view2131362567.setOnClickListener(null);
    view2131362567 = null;
    view2131362155.setOnClickListener(null);
    view2131362155 = null;
  }
}
