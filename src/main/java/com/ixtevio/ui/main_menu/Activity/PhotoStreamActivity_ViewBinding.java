/*
 * Finds the activity's views by resource id under a source view, stores them in the activity's
 * fields, and wires the email and password fields and a login button to activity callbacks. The
 * constructor does every lookup and listener registration in one pass. unbind() reverses this by
 * nulling the fields and detaching each listener through the views and watchers this object keeps.
 * Every lookup is required, so a missing id or wrong view type makes construction fail, and a
 * second unbind() throws.
 */
package com.ixtevio.ui.main_menu.Activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixtevio.companion.R;

public class PhotoStreamActivity_ViewBinding implements Unbinder {
  /**
   * The activity being bound; unbind() sets it to null, which is how a repeated call is detected.
   */
  private PhotoStreamActivity target;

  /**
   * Views and watchers are kept here so unbind() can remove the same watcher instances that were
   * added, even after the activity's own fields are cleared.
   */
  private View emailView;
  private TextWatcher emailWatcher;
  private View passwordView;
  private TextWatcher passwordWatcher;
  private View loginPetziView;

  public PhotoStreamActivity_ViewBinding(PhotoStreamActivity target) {
    // Searches from the window's decor view, so each id only has to exist somewhere in the
    // activity's window hierarchy.
    this(target, target.getWindow().getDecorView());
  }

  public PhotoStreamActivity_ViewBinding(final PhotoStreamActivity target,
      View source) {
    this.target = target;

    View view;
    target.rootLayout = Utils.findRequiredViewAsType(source, R.id.root_layout, "field 'rootLayout'", CoordinatorLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.mediaSourceList = Utils.findRequiredViewAsType(source, com.ixtevio.sample.R.id.media_source_recycler, "field 'mediaSourceList'", RecyclerView.class);
    target.swipeLayout = Utils.findRequiredViewAsType(source, com.ixtevio.sample.R.id.swipe_container, "field 'swipeLayout'", SwipeRefreshLayout.class);
    target.bindSupportWebView = Utils.findRequiredViewAsType(source, com.ixtevio.sample.R.id.bindWebView, "field 'bindSupportWebView'", WebView.class);
    target.loadingOverlay = Utils.findRequiredViewAsType(source, com.ixtevio.kwiltkit.R.id.loading_overlay, "field 'loadingOverlay'", RelativeLayout.class);
    target.throbberImg = Utils.findRequiredViewAsType(source, com.ixtevio.kwiltkit.R.id.throbber_img, "field 'throbberImg'", ImageView.class);
    target.mLayoutPetzi = Utils.findRequiredViewAsType(source, com.ixtevio.sample.R.id.layout_login_petzi, "field 'mLayoutPetzi'", RelativeLayout.class);
    // Fetched as a plain view first so the same reference can take a listener and also be cast
    // into the field; the description names both the field and the method for the failure message.
    view = Utils.findRequiredView(source, com.ixtevio.sample.R.id.edt_email, "field 'mInputEmail' and method 'onEmailLoginChanged'");
    target.mInputEmail = Utils.castView(view, com.ixtevio.sample.R.id.edt_email, "field 'mInputEmail'", EditText.class);
    emailView = view;
    // Only onTextChanged forwards, so every change to the email text calls onEmailLoginChanged
    // once; the before and after hooks do nothing.
    emailWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onEmailLoginChanged();
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(emailWatcher);
    view = Utils.findRequiredView(source, com.ixtevio.sample.R.id.edt_password, "field 'mInputPassword' and method 'onPasswordLoginChanged'");
    target.mInputPassword = Utils.castView(view, com.ixtevio.sample.R.id.edt_password, "field 'mInputPassword'", EditText.class);
    passwordView = view;
    // Same pattern as the email watcher: each password edit calls onPasswordLoginChanged.
    passwordWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onPasswordLoginChanged();
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(passwordWatcher);
    view = Utils.findRequiredView(source, com.ixtevio.sample.R.id.login_petzi, "field 'mLoginPetzi' and method 'loginPetzi'");
    target.mLoginPetzi = Utils.castView(view, com.ixtevio.sample.R.id.login_petzi, "field 'mLoginPetzi'", Button.class);
    loginPetziView = view;
    // The debouncing listener ignores further clicks until the current one has been handled, so
    // rapid taps do not call loginPetzi repeatedly.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.loginPetzi();
      }
    });
    target.loadingOverlayPetzi = Utils.findRequiredViewAsType(source, com.ixtevio.sample.R.id.loading_overlay_petzi, "field 'loadingOverlayPetzi'", RelativeLayout.class);
    target.throbberImgPetzi = Utils.findRequiredViewAsType(source, com.ixtevio.sample.R.id.throbber_img_petzi, "field 'throbberImgPetzi'", ImageView.class);
  }

  @Override
  public void unbind() {
    PhotoStreamActivity target = this.target;
    // A null target means bindings were already cleared, so a second call fails loudly instead of
    // touching null views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before anything else so the guard above trips on any later call.
    this.target = null;

    // Nulling drops the activity's view references; the listeners are then removed through this
    // object's saved views, because the activity's fields are null by that point.
    target.rootLayout = null;
    target.toolbar = null;
    target.mediaSourceList = null;
    target.swipeLayout = null;
    target.bindSupportWebView = null;
    target.loadingOverlay = null;
    target.throbberImg = null;
    target.mLayoutPetzi = null;
    target.mInputEmail = null;
    target.mInputPassword = null;
    target.mLoginPetzi = null;
    target.loadingOverlayPetzi = null;
    target.throbberImgPetzi = null;

    ((TextView) emailView).removeTextChangedListener(emailWatcher);
    emailWatcher = null;
    emailView = null;
    ((TextView) passwordView).removeTextChangedListener(passwordWatcher);
    passwordWatcher = null;
    passwordView = null;
    // Removing the click listener also drops the anonymous listener's captured reference to the
    // activity.
    loginPetziView.setOnClickListener(null);
    loginPetziView = null;
  }
}
