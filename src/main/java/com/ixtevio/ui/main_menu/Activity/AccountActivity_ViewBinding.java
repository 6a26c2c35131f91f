/*
 * Fills AccountActivity's bound view fields from a view tree and clears them again on unbind.
 * findRequiredViewAsType fails when an id is missing or the view has the wrong type. unbind may
 * run only once: a second call throws because target is already null.
 */
package com.ixtevio.ui.main_menu.Activity;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixtevio.companion.R;

public class AccountActivity_ViewBinding implements Unbinder {
  private AccountActivity target;

  @UiThread
  public AccountActivity_ViewBinding(AccountActivity target) {
    // Uses the window's decor view as the search root, so the content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AccountActivity_ViewBinding(AccountActivity target, View source) {
    this.target = target;

    target.rootLayout = Utils.findRequiredViewAsType(source, R.id.root_layout, "field 'rootLayout'", RelativeLayout.class);
    target.accountList = Utils.findRequiredViewAsType(source, com.ixtevio.sample.R.id.accountList, "field 'accountList'", ExpandableListView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    AccountActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target before clearing the fields is what makes a repeated unbind reach the
    // exception above.
    this.target = null;

    target.rootLayout = null;
    target.accountList = null;
    target.toolbar = null;
  }
}
