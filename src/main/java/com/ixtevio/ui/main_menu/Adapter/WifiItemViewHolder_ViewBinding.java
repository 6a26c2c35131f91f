/*
 * Assigns a WifiItemViewHolder's three view fields from a row view and clears them on unbind. The
 * constructor looks up each id through findRequiredViewAsType, which throws if the view is missing
 * or of the wrong type. unbind nulls the fields and may run only once; a second call throws
 * IllegalStateException.
 */
package com.ixtevio.ui.main_menu.Adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtevio.sample.R;

public class WifiItemViewHolder_ViewBinding implements Unbinder {
  private WifiItemViewHolder target;

  @UiThread
  public WifiItemViewHolder_ViewBinding(WifiItemViewHolder target, View source) {
    this.target = target;

    target.wrapper = Utils.findRequiredViewAsType(source, R.id.wrapper, "field 'wrapper'", LinearLayout.class);
    target.wifiNameText = Utils.findRequiredViewAsType(source, R.id.wifi_name_text, "field 'wifiNameText'", TextView.class);
    target.icon = Utils.findRequiredViewAsType(source, ly.kite.R.id.icon, "field 'icon'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    WifiItemViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields is what makes a repeated unbind fail.
    this.target = null;

    target.wrapper = null;
    target.wifiNameText = null;
    target.icon = null;
  }
}
