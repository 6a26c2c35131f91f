/*
 * Links TermsOfUseActivity's layout to its fields and handlers. The constructor finds each
 * required view by id, casts it, assigns the activity's fields, and installs click and
 * checked-change listeners that forward to the activity's methods. The unbind method reverses this
 * by nulling the fields and listeners.
 */
package com.ixtevio.ui.login;

import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixtevio.companion.R;

/**
 * Holds the three views that carry listeners so that unbind can detach them after the activity's
 * own fields are cleared.
 */
public class TermsOfUseActivity_ViewBinding implements Unbinder {
  private TermsOfUseActivity target;

  private View touAgreeButtonView;

  private View termsOfUseCheckBoxView;

  private View emailOptInCheckBoxView;

  /**
   * Uses the window's decor view as the search root, so every id must exist somewhere in the
   * activity's content.
   */
  public TermsOfUseActivity_ViewBinding(TermsOfUseActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public TermsOfUseActivity_ViewBinding(final TermsOfUseActivity target, View source) {
    this.target = target;

    View view;
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.webView = Utils.findRequiredViewAsType(source, com.ixtevio.sample.R.id.terms_of_use_wbview, "field 'webView'", WebView.class);
    // A missing view here throws at bind time rather than failing later on first use.
    view = Utils.findRequiredView(source, com.ixtevio.sample.R.id.agree_btn, "field 'touAgreeButton' and method 'onAgreeClicked'");
    target.touAgreeButton = Utils.castView(view, com.ixtevio.sample.R.id.agree_btn, "field 'touAgreeButton'", AppCompatButton.class);
    touAgreeButtonView = view;
    // The debouncing listener drops rapid repeat clicks, so a double tap does not start two
    // account-creation operations.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAgreeClicked();
      }
    });
    target.loadingOverlay = Utils.findRequiredViewAsType(source, com.ixtevio.kwiltkit.R.id.loading_overlay, "field 'loadingOverlay'", RelativeLayout.class);
    target.throbberImg = Utils.findRequiredViewAsType(source, com.ixtevio.kwiltkit.R.id.throbber_img, "field 'throbberImg'", ImageView.class);
    view = Utils.findRequiredView(source, com.ixtevio.sample.R.id.terms_of_use_chkbx, "method 'onTermsOfUseCheckChanged'");
    termsOfUseCheckBoxView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onTermsOfUseCheckChanged(p1);
      }
    });
    view = Utils.findRequiredView(source, com.ixtevio.sample.R.id.email_chkbx, "method 'onEmailOptInCheckChanged'");
    emailOptInCheckBoxView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onEmailOptInCheckChanged(p1);
      }
    });
  }

  @Override
  public void unbind() {
    TermsOfUseActivity target = this.target;
    // A second unbind throws because target was already set to null by the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.webView = null;
    target.touAgreeButton = null;
    target.loadingOverlay = null;
    target.throbberImg = null;

    touAgreeButtonView.setOnClickListener(null);
    touAgreeButtonView = null;
    ((CompoundButton) termsOfUseCheckBoxView).setOnCheckedChangeListener(null);
    termsOfUseCheckBoxView = null;
    ((CompoundButton) emailOptInCheckBoxView).setOnCheckedChangeListener(null);
    emailOptInCheckBoxView = null;
  }
}
