/*
 * Binds ShoeboxSetupAccountActivity's view fields to views found under a root view and routes
 * their events back to the activity. Edits to the name, password and confirm-password fields each
 * call target.shoeboxNameChanged(), and taps on the next and cancel buttons call submit() and
 * cancel(). Because every lookup is "required", the constructor only succeeds once the layout
 * holding all these ids is in place. unbind() undoes the wiring once: it clears the fields,
 * detaches the watchers and click listeners, and a second call throws.
 */
package com.ixtevio.ui.main_menu.Activity.Shoeboxes;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ly.kite.R;

public class ShoeboxSetupAccountActivity_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and nulled first thing in unbind(), so a null value marks this binding
   * as already released.
   */
  private ShoeboxSetupAccountActivity target;

  /**
   * These are raw view references kept apart from the target's fields, so unbind() can still
   * detach listeners after it has nulled those fields.
   */
  private View shoeboxNameView;
  private TextWatcher shoeboxNameTextWatcher;
  private View passwordView;
  private TextWatcher passwordTextWatcher;
  private View confirmPasswordView;
  private TextWatcher confirmPasswordTextWatcher;
  private View nextButtonView;
  private View cancelButtonView;

  public ShoeboxSetupAccountActivity_ViewBinding(ShoeboxSetupAccountActivity target) {
    // Searches the activity's whole window, so this form works only after the activity's content
    // view has been set.
    this(target, target.getWindow().getDecorView());
  }

  public ShoeboxSetupAccountActivity_ViewBinding(final ShoeboxSetupAccountActivity target,
      View source) {
    this.target = target;

    View view;
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    target.mDetail = Utils.findRequiredViewAsType(source, com.ixtevio.sample.R.id.detail, "field 'mDetail'", TextView.class);
    // The view is looked up and cast in two steps so the uncast View can be stored for listener
    // removal; the description string names the field and method in the failure message.
    view = Utils.findRequiredView(source, com.ixtevio.sample.R.id.shoeboxName, "field 'mShoeboxName' and method 'shoeboxNameChanged'");
    target.mShoeboxName = Utils.castView(view, com.ixtevio.sample.R.id.shoeboxName, "field 'mShoeboxName'", EditText.class);
    shoeboxNameView = view;
    shoeboxNameTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.shoeboxNameChanged();
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(shoeboxNameTextWatcher);
    // Edits to the password field call the same shoeboxNameChanged() handler as the name field.
    view = Utils.findRequiredView(source, com.ixtevio.sample.R.id.password, "field 'mPassword' and method 'shoeboxNameChanged'");
    target.mPassword = Utils.castView(view, com.ixtevio.sample.R.id.password, "field 'mPassword'", EditText.class);
    passwordView = view;
    passwordTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.shoeboxNameChanged();
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(passwordTextWatcher);
    // The confirm-password field is also wired to shoeboxNameChanged(), so a change in any of the
    // three fields reaches one handler.
    view = Utils.findRequiredView(source, com.ixtevio.sample.R.id.confirmPassword, "field 'mConfirmPassword' and method 'shoeboxNameChanged'");
    target.mConfirmPassword = Utils.castView(view, com.ixtevio.sample.R.id.confirmPassword, "field 'mConfirmPassword'", EditText.class);
    confirmPasswordView = view;
    confirmPasswordTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.shoeboxNameChanged();
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(confirmPasswordTextWatcher);
    view = Utils.findRequiredView(source, com.ixtevio.sample.R.id.nextButton, "field 'mNext' and method 'submit'");
    target.mNext = Utils.castView(view, com.ixtevio.sample.R.id.nextButton, "field 'mNext'", Button.class);
    nextButtonView = view;
    // The debouncing listener filters rapid repeated taps before they reach submit().
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.submit();
      }
    });
    view = Utils.findRequiredView(source, com.ixtevio.sample.R.id.cancelButton, "field 'mCancel' and method 'cancel'");
    target.mCancel = Utils.castView(view, com.ixtevio.sample.R.id.cancelButton, "field 'mCancel'", Button.class);
    cancelButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancel();
      }
    });
    // The loading overlay and throbber ids come from the kwiltkit resource class rather than the
    // sample one.
    target.mLoadingContainer = Utils.findRequiredViewAsType(source, com.ixtevio.kwiltkit.R.id.loading_overlay, "field 'mLoadingContainer'", RelativeLayout.class);
    target.mLoadingIcon = Utils.findRequiredViewAsType(source, com.ixtevio.kwiltkit.R.id.throbber_img, "field 'mLoadingIcon'", ImageView.class);
    target.mErrorMessage = Utils.findRequiredViewAsType(source, com.ixtevio.sample.R.id.txt_error_message, "field 'mErrorMessage'", TextView.class);
  }

  @Override
  public void unbind() {
    ShoeboxSetupAccountActivity target = this.target;
    // Reading and clearing target before anything else makes a repeated unbind() fail fast instead
    // of detaching listeners twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this point the activity must not touch these fields, because they are null until a new
    // binding is made.
    target.mTitle = null;
    target.mDetail = null;
    target.mShoeboxName = null;
    target.mPassword = null;
    target.mConfirmPassword = null;
    target.mNext = null;
    target.mCancel = null;
    target.mLoadingContainer = null;
    target.mLoadingIcon = null;
    target.mErrorMessage = null;

    ((TextView) shoeboxNameView).removeTextChangedListener(shoeboxNameTextWatcher);
    // The watcher has just been removed from the stored view, so dropping both references lets the
    // view and the activity be collected.
    shoeboxNameTextWatcher = null;
    shoeboxNameView = null;
    ((TextView) passwordView).removeTextChangedListener(passwordTextWatcher);
    passwordTextWatcher = null;
    passwordView = null;
    ((TextView) confirmPasswordView).removeTextChangedListener(confirmPasswordTextWatcher);
    confirmPasswordTextWatcher = null;
    confirmPasswordView = null;
    // Clearing the click listener removes the view's hold on the anonymous listener, which
    // captures target.
    nextButtonView.setOnClickListener(null);
    nextButtonView = null;
    cancelButtonView.setOnClickListener(null);
    cancelButtonView = null;
  }
}
