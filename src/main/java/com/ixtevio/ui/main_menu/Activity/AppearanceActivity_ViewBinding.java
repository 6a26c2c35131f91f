/*
 * Looks up AppearanceActivity's root layout, toolbar and preference list by id and assigns them to
 * its fields; unbind clears them, and may be called only once.
 */
package com.ixtevio.ui.main_menu.Activity;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtevio.companion.R;

public class AppearanceActivity_ViewBinding implements Unbinder {
  private AppearanceActivity target;

  public AppearanceActivity_ViewBinding(AppearanceActivity target) {
    // Uses the activity's window decor view as the lookup root, so the content view must already
    // be set.
    this(target, target.getWindow().getDecorView());
  }

  public AppearanceActivity_ViewBinding(AppearanceActivity target, View source) {
    this.target = target;

    target.rootLayout = Utils.findRequiredViewAsType(source, R.id.root_layout, "field 'rootLayout'", RelativeLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.preferenceList = Utils.findRequiredViewAsType(source, com.ixtevio.sample.R.id.preference_list, "field 'preferenceList'", ExpandableListView.class);
  }

  @Override
  public void unbind() {
    AppearanceActivity target = this.target;
    // A second call fails here because the target reference was cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootLayout = null;
    target.toolbar = null;
    target.preferenceList = null;
  }
}
