/*
 * Connects an AccountChangePassword screen's views to its fields and sends focus, text,
 * editor-action and click events to its handler methods; unbind undoes both. The constructor looks
 * up each view under a root view, stores it on the target, and attaches listeners that call back
 * into the target. The raw views and text watchers are also kept in this object's own fields, so
 * unbind can detach exactly the listeners added here even after the target's fields are cleared.
 * The constructor runs once, and unbind may run only once afterwards.
 */
package com.ixtevio.ui.main_menu.Activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixtevio.companion.R;

public class AccountChangePassword_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind; a null value is how a second unbind call is
   * detected.
   */
  private AccountChangePassword target;

  /**
   * Each view field is held separately from the target's field so its listeners can still be
   * removed after the target's references are nulled in unbind.
   */
  private View currPassView;
  private TextWatcher currPassTextWatcher;
  private View newPassView;
  private TextWatcher newPassTextWatcher;
  private View retypePassView;
  private TextWatcher retypePassTextWatcher;
  private View saveButtonView;
  private View cancelButtonView;

  public AccountChangePassword_ViewBinding(AccountChangePassword target) {
    // Searches the activity's whole window, so the content view must already be set, or the
    // required lookups fail.
    this(target, target.getWindow().getDecorView());
  }

  public AccountChangePassword_ViewBinding(final AccountChangePassword target, View source) {
    this.target = target;

    View view;
    target.rootLayout = Utils.findRequiredViewAsType(source, R.id.root_layout, "field 'rootLayout'", RelativeLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    // These ids come from com.ixtevio.sample.R, while root_layout and toolbar come from the
    // companion R class.
    target.incorrectPassword = Utils.findRequiredViewAsType(source, com.ixtevio.sample.R.id.incorrectPassword, "field 'incorrectPassword'", TextView.class);
    target.newPasswordInvalid = Utils.findRequiredViewAsType(source, com.ixtevio.sample.R.id.newPasswordInvalid, "field 'newPasswordInvalid'", TextView.class);
    target.invalidReTypePassword = Utils.findRequiredViewAsType(source, com.ixtevio.sample.R.id.invalidReTypePassword, "field 'invalidReTypePassword'", TextView.class);
    // The description string names the field and every handler bound to this id, so a missing or
    // wrongly typed view reports all of them in its error.
    view = Utils.findRequiredView(source, com.ixtevio.sample.R.id.currPass, "field 'currPass', method 'onCurrentPasswordFocusChanged', and method 'onCurrentPasswordTextChanged'");
    target.currPass = Utils.castView(view, com.ixtevio.sample.R.id.currPass, "field 'currPass'", EditText.class);
    currPassView = view;
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        target.onCurrentPasswordFocusChanged(hasFocus);
      }
    });
    // Kept in a field because removeTextChangedListener needs the same instance that was added; a
    // new watcher would not match.
    currPassTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only onTextChanged forwards, and it passes no text, so the target must read currPass
        // itself to see the new value.
        target.onCurrentPasswordTextChanged();
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(currPassTextWatcher);
    view = Utils.findRequiredView(source, com.ixtevio.sample.R.id.newPass, "field 'newPass', method 'onNewPasswordFocusChanged', and method 'onNewPasswordTextChanged'");
    target.newPass = Utils.castView(view, com.ixtevio.sample.R.id.newPass, "field 'newPass'", EditText.class);
    newPassView = view;
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        target.onNewPasswordFocusChanged(hasFocus);
      }
    });
    newPassTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.onNewPasswordTextChanged();
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(newPassTextWatcher);
    // The retype field alone also forwards editor actions, which lets the keyboard's action key on
    // the last field act on the form.
    view = Utils.findRequiredView(source, com.ixtevio.sample.R.id.retypePass, "field 'retypePass', method 'onEditorAction', method 'onRetypePasswordFocusChange', and method 'onRetypePasswordTextChanged'");
    target.retypePass = Utils.castView(view, com.ixtevio.sample.R.id.retypePass, "field 'retypePass'", EditText.class);
    retypePassView = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the action id is passed on; the target's boolean decides whether the editor action
        // counts as handled.
        return target.onEditorAction(actionId);
      }
    });
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        target.onRetypePasswordFocusChange(hasFocus);
      }
    });
    retypePassTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.onRetypePasswordTextChanged();
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(retypePassTextWatcher);
    view = Utils.findRequiredView(source, com.ixtevio.sample.R.id.saveButton, "field 'saveButton' and method 'savePass'");
    target.saveButton = Utils.castView(view, com.ixtevio.sample.R.id.saveButton, "field 'saveButton'", AppCompatButton.class);
    saveButtonView = view;
    // The debouncing listener ignores a second click that arrives before the first has been
    // handled, so a quick double tap calls savePass once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.savePass();
      }
    });
    view = Utils.findRequiredView(source, com.ixtevio.sample.R.id.cancelButton, "field 'cancelButton' and method 'onCancelClicked'");
    target.cancelButton = Utils.castView(view, com.ixtevio.sample.R.id.cancelButton, "field 'cancelButton'", AppCompatButton.class);
    cancelButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCancelClicked();
      }
    });
  }

  @Override
  public void unbind() {
    AccountChangePassword target = this.target;
    // A second unbind fails here rather than reaching the nulled view fields below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the rest so this binding no longer refers to the activity.
    this.target = null;

    target.rootLayout = null;
    target.toolbar = null;
    target.incorrectPassword = null;
    target.newPasswordInvalid = null;
    target.invalidReTypePassword = null;
    target.currPass = null;
    target.newPass = null;
    target.retypePass = null;
    target.saveButton = null;
    target.cancelButton = null;

    // Listeners are removed through the saved views, because the target's view fields were nulled
    // just above.
    currPassView.setOnFocusChangeListener(null);
    ((TextView) currPassView).removeTextChangedListener(currPassTextWatcher);
    // Dropping the watcher and view lets them be collected along with the activity.
    currPassTextWatcher = null;
    currPassView = null;
    newPassView.setOnFocusChangeListener(null);
    ((TextView) newPassView).removeTextChangedListener(newPassTextWatcher);
    newPassTextWatcher = null;
    newPassView = null;
    ((TextView) retypePassView).setOnEditorActionListener(null);
    retypePassView.setOnFocusChangeListener(null);
    ((TextView) retypePassView).removeTextChangedListener(retypePassTextWatcher);
    retypePassTextWatcher = null;
    retypePassView = null;
    saveButtonView.setOnClickListener(null);
    saveButtonView = null;
    cancelButtonView.setOnClickListener(null);
    cancelButtonView = null;
  }
}
