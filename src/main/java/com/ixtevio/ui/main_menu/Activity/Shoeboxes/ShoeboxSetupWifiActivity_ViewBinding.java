/*
 * Binds ShoeboxSetupWifiActivity's view fields to views under a root view and wires three of them
 * to handlers. Text changes in the network password field call passwordChanged(), the connect
 * button calls onSelectNetwork() and the cancel button calls cancel(). The other fields, such as
 * the recyclers, loading overlay, progress container and labels, are only looked up and assigned,
 * with no listeners. unbind() clears every field and detaches the three listeners, and it throws
 * if it is called twice.
 */
package com.ixtevio.ui.main_menu.Activity.Shoeboxes;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixtevio.companion.R;

public class ShoeboxSetupWifiActivity_ViewBinding implements Unbinder {
  /**
   * This is nulled at the start of unbind(), and that null is the only guard against a second
   * unbind.
   */
  private ShoeboxSetupWifiActivity target;

  /**
   * Only views that carry a listener are kept here, because unbind() needs them after the target's
   * fields are cleared.
   */
  private View passwordView;
  private TextWatcher passwordTextWatcher;
  private View connectButtonView;
  private View cancelButtonView;

  public ShoeboxSetupWifiActivity_ViewBinding(ShoeboxSetupWifiActivity target) {
    // Uses the window's decor view as the search root, so the content view must already be set or
    // the required lookups fail.
    this(target, target.getWindow().getDecorView());
  }

  public ShoeboxSetupWifiActivity_ViewBinding(final ShoeboxSetupWifiActivity target,
      View source) {
    this.target = target;

    View view;
    target.rootLayout = Utils.findRequiredViewAsType(source, com.ixtevio.companion.R.id.root_layout, "field 'rootLayout'", RelativeLayout.class);
    target.wifiListRecycler = Utils.findRequiredViewAsType(source, com.ixtevio.sample.R.id.wifi_list_recycler, "field 'wifiListRecycler'", RecyclerView.class);
    // The view is found and then cast separately so the uncast View can be kept for removing the
    // text watcher later.
    view = Utils.findRequiredView(source, com.ixtevio.sample.R.id.networkPasswordTxt, "field 'mPassword' and method 'passwordChanged'");
    target.mPassword = Utils.castView(view, com.ixtevio.sample.R.id.networkPasswordTxt, "field 'mPassword'", EditText.class);
    passwordView = view;
    passwordTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        // This fires on every edit to the network password, typed or programmatic; the other two
        // watcher callbacks are left empty.
        target.passwordChanged();
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(passwordTextWatcher);
    view = Utils.findRequiredView(source, com.ixtevio.sample.R.id.connectButton, "field 'mConnectButton' and method 'onSelectNetwork'");
    target.mConnectButton = Utils.castView(view, com.ixtevio.sample.R.id.connectButton, "field 'mConnectButton'", AppCompatButton.class);
    connectButtonView = view;
    // The debounced listener filters rapid repeated taps, so a burst of taps on connect does not
    // reach onSelectNetwork() each time.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSelectNetwork();
      }
    });
    view = Utils.findRequiredView(source, com.ixtevio.sample.R.id.cancelButton, "field 'mCancel' and method 'cancel'");
    target.mCancel = Utils.castView(view, com.ixtevio.sample.R.id.cancelButton, "field 'mCancel'", AppCompatButton.class);
    cancelButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancel();
      }
    });
    target.mLoadingContainer = Utils.findRequiredViewAsType(source, com.ixtevio.kwiltkit.R.id.loading_overlay, "field 'mLoadingContainer'", RelativeLayout.class);
    target.mLoadingIcon = Utils.findRequiredViewAsType(source, com.ixtevio.kwiltkit.R.id.throbber_img, "field 'mLoadingIcon'", ImageView.class);
    // The title id comes from ly.kite.R, while the progress-bar ids below come from the imported
    // companion R class.
    target.mTitle = Utils.findRequiredViewAsType(source, ly.kite.R.id.title, "field 'mTitle'", TextView.class);
    target.mDetail = Utils.findRequiredViewAsType(source, com.ixtevio.sample.R.id.detail, "field 'mDetail'", TextView.class);
    target.mCircleProgressBarContainer = Utils.findRequiredViewAsType(source, R.id.circleProgressBarContainer, "field 'mCircleProgressBarContainer'", RelativeLayout.class);
    target.mProgressBarText = Utils.findRequiredViewAsType(source, R.id.progressBarText, "field 'mProgressBarText'", TextView.class);
    target.mDescription = Utils.findRequiredViewAsType(source, com.ixtevio.sample.R.id.description, "field 'mDescription'", TextView.class);
    target.mShoeboxList = Utils.findRequiredViewAsType(source, com.ixtevio.sample.R.id.shoeboxes, "field 'mShoeboxList'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    ShoeboxSetupWifiActivity target = this.target;
    // Reading target and then nulling it means a second unbind() throws here, before any listener
    // is touched.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every field assigned in the constructor is reset, so the activity must not use them after
    // unbind.
    target.rootLayout = null;
    target.wifiListRecycler = null;
    target.mPassword = null;
    target.mConnectButton = null;
    target.mCancel = null;
    target.mLoadingContainer = null;
    target.mLoadingIcon = null;
    target.mTitle = null;
    target.mDetail = null;
    target.mCircleProgressBarContainer = null;
    target.mProgressBarText = null;
    target.mDescription = null;
    target.mShoeboxList = null;

    ((TextView) passwordView).removeTextChangedListener(passwordTextWatcher);
    // The watcher was removed just above; dropping both references stops this binding from holding
    // the view or the activity.
    passwordTextWatcher = null;
    passwordView = null;
    // Clearing the click listeners releases the anonymous listeners, which hold the activity
    // through their captured target.
    connectButtonView.setOnClickListener(null);
    connectButtonView = null;
    cancelButtonView.setOnClickListener(null);
    cancelButtonView = null;
  }
}
