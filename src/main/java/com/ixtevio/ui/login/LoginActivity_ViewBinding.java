/*
 * Connects a LoginActivity's views and event handlers. The constructor looks up each required view
 * under a root view and stores it in the activity's fields. It then attaches click, editor-action
 * and text-change listeners that forward to the activity's handler methods. Each view that gets a
 * listener is also kept in this object's own fields, so that unbind can later detach exactly those
 * listeners. unbind clears the activity's view fields, detaches every listener and drops the
 * stored references; only the first call works, because it sets target to null and a second call
 * throws.
 */
package com.ixtevio.ui.login;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixtevio.kwiltkit.views.KwiltTextView;
import com.ixtevio.sample.R;

/**
 * Implements Unbinder so that whoever holds this object can undo every binding made in the
 * constructor with one unbind call.
 */
public class LoginActivity_ViewBinding implements Unbinder {
  /**
   * The activity that receives views and handler calls. unbind sets it to null, and that null is
   * how a repeated unbind is detected.
   */
  private LoginActivity target;

  /**
   * Each view field like this one holds a view that was given a listener. unbind needs the
   * reference to detach the listener, so every such field must be set by the constructor before
   * unbind runs.
   */
  private View view7f0a01bd;

  private View view7f0a01f0;

  private View view7f0a02fd;

  private View view7f0a0271;

  private View view7f0a01be;

  private View view7f0a01f1;

  private View view7f0a02fe;

  private View view7f0a0272;

  private View view7f0a01a9;

  /**
   * The watcher instance is kept because removeTextChangedListener only removes the same object
   * that was added; a new watcher built at unbind time would leave this one attached.
   */
  private TextWatcher view7f0a01a9TextWatcher;

  private View view7f0a0371;

  private TextWatcher view7f0a0371TextWatcher;

  private View view7f0a00bb;

  private View view7f0a01a7;

  private TextWatcher view7f0a01a7TextWatcher;

  private View view7f0a036f;

  private TextWatcher view7f0a036fTextWatcher;

  private View view7f0a036c;

  private TextWatcher view7f0a036cTextWatcher;

  private View view7f0a00c9;

  private View view7f0a0444;

  private View view7f0a0443;

  private View view7f0a02e5;

  private View view7f0a02e6;

  private View view7f0a0436;

  private View view7f0a0437;

  private View view7f0a0435;

  private View view7f0a01de;

  private View view7f0a0503;

  /**
   * Uses the window's decor view as the search root, so lookups cover the whole activity window.
   * The activity's layout must already be set, or the first required lookup fails.
   */
  public LoginActivity_ViewBinding(LoginActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Each findRequiredView throws if the id is absent under source, and each castView throws if the
   * view is not of the requested class. The quoted description names the field and handler, for
   * use in that error. Binding proceeds top to bottom, so a failure part way leaves earlier
   * activity fields assigned and the remaining fields of this object null.
   */
  public LoginActivity_ViewBinding(final LoginActivity target, View source) {
    this.target = target;

    View view;
    // The single local view is reused for every lookup. Each result is copied into an activity
    // field or a field of this object before the next lookup overwrites it.
    view = Utils.findRequiredView(source, R.id.ll_login, "field 'loginScreen'");
    target.loginScreen = Utils.castView(view, R.id.ll_login, "field 'loginScreen'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.ll_user_email_login, "field 'loginEmailScreen'");
    target.loginEmailScreen = Utils.castView(view, R.id.ll_user_email_login, "field 'loginEmailScreen'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.ll_signup, "field 'signUpScreen'");
    target.signUpScreen = Utils.castView(view, R.id.ll_signup, "field 'signUpScreen'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.ll_create_acount, "field 'createAccount'");
    target.createAccount = Utils.castView(view, R.id.ll_create_acount, "field 'createAccount'", LinearLayout.class);
    // This title id, along with the throbber and loading overlay ids further down, comes from
    // other modules' R classes, so the activity layout must contain views from those resource
    // sets.
    view = Utils.findRequiredView(source, com.ixtevio.companion.R.id.txt_title, "field 'tvTitle'");
    target.tvTitle = Utils.castView(view, com.ixtevio.companion.R.id.txt_title, "field 'tvTitle'", KwiltTextView.class);
    view = Utils.findRequiredView(source, R.id.create_kwilt_account, "field 'btnCreateAccount'");
    target.btnCreateAccount = Utils.castView(view, R.id.create_kwilt_account, "field 'btnCreateAccount'", AppCompatButton.class);
    view = Utils.findRequiredView(source, R.id.login_to_kwilt, "field 'btnLoginToKwilt'");
    target.btnLoginToKwilt = Utils.castView(view, R.id.login_to_kwilt, "field 'btnLoginToKwilt'", AppCompatButton.class);
    // Besides being assigned to a field, this button gets a DebouncingOnClickListener, which
    // suppresses repeated taps in quick succession so the handler is not run twice for one double
    // tap.
    view = Utils.findRequiredView(source, R.id.facebook_login_btn, "field 'facebookLoginBtn' and method 'onFacebookLoginClick'");
    target.facebookLoginBtn = Utils.castView(view, R.id.facebook_login_btn, "field 'facebookLoginBtn'", AppCompatButton.class);
    // Kept so unbind can clear the click listener. The anonymous listener captures target, so
    // leaving it attached would keep the activity reachable from the view.
    view7f0a01bd = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFacebookLoginClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.google_login_btn, "field 'btnGoogleLogin' and method 'loginGoogle'");
    target.btnGoogleLogin = Utils.castView(view, R.id.google_login_btn, "field 'btnGoogleLogin'", AppCompatButton.class);
    view7f0a01f0 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.loginGoogle();
      }
    });
    view = Utils.findRequiredView(source, R.id.miscrosoft_login_ntn, "field 'btnMicrosoftLogin' and method 'loginMicrosoft'");
    target.btnMicrosoftLogin = Utils.castView(view, R.id.miscrosoft_login_ntn, "field 'btnMicrosoftLogin'", AppCompatButton.class);
    view7f0a02fd = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.loginMicrosoft();
      }
    });
    view = Utils.findRequiredView(source, R.id.kik_login_btn, "field 'btnKikLogin' and method 'loginWithKik'");
    target.btnKikLogin = Utils.castView(view, R.id.kik_login_btn, "field 'btnKikLogin'", AppCompatButton.class);
    view7f0a0271 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.loginWithKik();
      }
    });
    // The sign-up Facebook button calls the same handler as the login Facebook button, so
    // onFacebookLoginClick runs for both screens. The Microsoft and Kik sign-up buttons below
    // likewise reuse their login handlers, while Google sign-up has its own siginGoogle.
    view = Utils.findRequiredView(source, R.id.facebook_signup_btn, "field 'facebookSignupBtn' and method 'onFacebookLoginClick'");
    target.facebookSignupBtn = Utils.castView(view, R.id.facebook_signup_btn, "field 'facebookSignupBtn'", AppCompatButton.class);
    view7f0a01be = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFacebookLoginClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.google_signup_btn, "field 'btnGoogleSignup' and method 'siginGoogle'");
    target.btnGoogleSignup = Utils.castView(view, R.id.google_signup_btn, "field 'btnGoogleSignup'", AppCompatButton.class);
    view7f0a01f1 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.siginGoogle();
      }
    });
    view = Utils.findRequiredView(source, R.id.miscrosoft_sigin_ntn, "field 'btnMicrosoftSignup' and method 'loginMicrosoft'");
    target.btnMicrosoftSignup = Utils.castView(view, R.id.miscrosoft_sigin_ntn, "field 'btnMicrosoftSignup'", AppCompatButton.class);
    view7f0a02fe = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.loginMicrosoft();
      }
    });
    view = Utils.findRequiredView(source, R.id.kik_signup_btn, "field 'btnKikSignup' and method 'loginWithKik'");
    target.btnKikSignup = Utils.castView(view, R.id.kik_signup_btn, "field 'btnKikSignup'", AppCompatButton.class);
    view7f0a0272 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.loginWithKik();
      }
    });
    // These four buttons are bound as fields only. No listener is attached here, so any click
    // handling for them has to be set up by the activity, and unbind only nulls the fields.
    view = Utils.findRequiredView(source, R.id.your_email_login, "field 'emailLoginBtn'");
    target.emailLoginBtn = Utils.castView(view, R.id.your_email_login, "field 'emailLoginBtn'", AppCompatButton.class);
    view = Utils.findRequiredView(source, R.id.btn_back_login, "field 'backLoginBtn'");
    target.backLoginBtn = Utils.castView(view, R.id.btn_back_login, "field 'backLoginBtn'", AppCompatButton.class);
    view = Utils.findRequiredView(source, R.id.create_account, "field 'createAccountBtn'");
    target.createAccountBtn = Utils.castView(view, R.id.create_account, "field 'createAccountBtn'", AppCompatButton.class);
    view = Utils.findRequiredView(source, R.id.btn_back_sign_up, "field 'backSignBtn'");
    target.backSignBtn = Utils.castView(view, R.id.btn_back_sign_up, "field 'backSignBtn'", AppCompatButton.class);
    view = Utils.findRequiredView(source, com.ixtevio.kwiltkit.R.id.throbber_img, "field 'throbberImg'");
    target.throbberImg = Utils.castView(view, com.ixtevio.kwiltkit.R.id.throbber_img, "field 'throbberImg'", ImageView.class);
    view = Utils.findRequiredView(source, com.ixtevio.kwiltkit.R.id.loading_overlay, "field 'loadingOverlay'");
    target.loadingOverlay = Utils.castView(view, com.ixtevio.kwiltkit.R.id.loading_overlay, "field 'loadingOverlay'", RelativeLayout.class);
    // The email field is bound both as a field and to a text watcher, so onEmailChanged runs on
    // every edit.
    view = Utils.findRequiredView(source, R.id.email_login_edt, "field 'emailLoginEdt' and method 'onEmailChanged'");
    target.emailLoginEdt = Utils.castView(view, R.id.email_login_edt, "field 'emailLoginEdt'", EditText.class);
    view7f0a01a9 = view;
    // Only onTextChanged forwards, and its arguments are dropped, so the handler must read the
    // current text from emailLoginEdt itself. It also fires for text set from code, not just
    // typing.
    view7f0a01a9TextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onEmailChanged();
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(view7f0a01a9TextWatcher);
    // The password field gets two listeners: an editor action listener for the keyboard's action
    // key and a text watcher for edits.
    view = Utils.findRequiredView(source, R.id.password_login_edt, "field 'passwordLoginEdt', method 'onDonePressed', and method 'onPasswordChanged'");
    target.passwordLoginEdt = Utils.castView(view, R.id.password_login_edt, "field 'passwordLoginEdt'", EditText.class);
    view7f0a0371 = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView p0, int p1, KeyEvent p2) {
        // Passes only the action id (p1) and returns the handler's answer. In TextView, true marks
        // the action as consumed, while false lets the default action handling continue. The
        // KeyEvent is ignored.
        return target.onDonePressed(p1);
      }
    });
    // Same pattern as the email watcher: each change to the password calls onPasswordChanged with
    // no arguments.
    view7f0a0371TextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onPasswordChanged();
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(view7f0a0371TextWatcher);
    view = Utils.findRequiredView(source, R.id.btn_email_login, "field 'btnEmailLogin' and method 'onLoginClicked'");
    target.btnEmailLogin = Utils.castView(view, R.id.btn_email_login, "field 'btnEmailLogin'", AppCompatButton.class);
    view7f0a00bb = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLoginClicked();
      }
    });
    // The sign-up email and password fields repeat the login pattern with their own handlers, each
    // with a stored watcher so unbind can remove it.
    view = Utils.findRequiredView(source, R.id.email_edt, "field 'emailEdt' and method 'onEmailSignUpChanged'");
    target.emailEdt = Utils.castView(view, R.id.email_edt, "field 'emailEdt'", EditText.class);
    view7f0a01a7 = view;
    view7f0a01a7TextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onEmailSignUpChanged();
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(view7f0a01a7TextWatcher);
    view = Utils.findRequiredView(source, R.id.password_edt, "field 'passwordEdt' and method 'onPasswordSignUpChanged'");
    target.passwordEdt = Utils.castView(view, R.id.password_edt, "field 'passwordEdt'", EditText.class);
    view7f0a036f = view;
    view7f0a036fTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onPasswordSignUpChanged();
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(view7f0a036fTextWatcher);
    // The confirmation field, like the login password, takes both an action-key handler and a
    // change handler; onDoneSignUpClicked receives the action id and its return value decides
    // whether the action is consumed.
    view = Utils.findRequiredView(source, R.id.pass_confirm_edt, "field 'passConfirmEdt', method 'onDoneSignUpClicked', and method 'onPasswordConfirmationSignUpChange'");
    target.passConfirmEdt = Utils.castView(view, R.id.pass_confirm_edt, "field 'passConfirmEdt'", EditText.class);
    view7f0a036c = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView p0, int p1, KeyEvent p2) {
        return target.onDoneSignUpClicked(p1);
      }
    });
    view7f0a036cTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onPasswordConfirmationSignUpChange();
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(view7f0a036cTextWatcher);
    // The sign-up submit button forwards debounced clicks to onSignupClick.
    view = Utils.findRequiredView(source, R.id.btn_sign_up, "field 'signupbutton' and method 'onSignupClick'");
    target.signupbutton = Utils.castView(view, R.id.btn_sign_up, "field 'signupbutton'", AppCompatButton.class);
    view7f0a00c9 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSignupClick();
      }
    });
    // These two text views and the Kik screen and scan image are bound as fields only, with no
    // listeners.
    view = Utils.findRequiredView(source, R.id.txt_password_requires, "field 'mPasswordRequires'");
    target.mPasswordRequires = Utils.castView(view, R.id.txt_password_requires, "field 'mPasswordRequires'", KwiltTextView.class);
    view = Utils.findRequiredView(source, R.id.txt_password_not_match, "field 'mPasswordNotMatch'");
    target.mPasswordNotMatch = Utils.castView(view, R.id.txt_password_not_match, "field 'mPasswordNotMatch'", KwiltTextView.class);
    view = Utils.findRequiredView(source, R.id.ll_login_kik, "field 'loginKikScreen'");
    target.loginKikScreen = Utils.castView(view, R.id.ll_login_kik, "field 'loginKikScreen'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.image_scan_code, "field 'imageCode'");
    target.imageCode = Utils.castView(view, R.id.image_scan_code, "field 'imageCode'", ImageView.class);
    // From here the views are bound for clicks only. The activity has no field for them, so the
    // lookup result goes straight into this object's field that unbind later clears.
    view7f0a0444 = Utils.findRequiredView(source, R.id.skip_sign_btn, "method 'transitionToMediaPlayer'");
    view7f0a0444.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.transitionToMediaPlayer();
      }
    });
    // The skip button on the login screen and the one on the sign-up screen both call
    // transitionToMediaPlayer.
    view7f0a0443 = Utils.findRequiredView(source, R.id.skip_login_btn, "method 'transitionToMediaPlayer'");
    view7f0a0443.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.transitionToMediaPlayer();
      }
    });
    // Each clear button is wired to its own handler: two for the login fields and three for the
    // sign-up fields, including the confirmation password.
    view7f0a02e5 = Utils.findRequiredView(source, R.id.login_clear_email, "method 'onLoginEmailClearClick'");
    view7f0a02e5.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLoginEmailClearClick();
      }
    });
    view7f0a02e6 = Utils.findRequiredView(source, R.id.login_clear_password, "method 'onLoginPasswordClearClick'");
    view7f0a02e6.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLoginPasswordClearClick();
      }
    });
    view7f0a0436 = Utils.findRequiredView(source, R.id.signup_clear_email, "method 'onSignUpEmailClearClick'");
    view7f0a0436.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSignUpEmailClearClick();
      }
    });
    view7f0a0437 = Utils.findRequiredView(source, R.id.signup_clear_password, "method 'onSignUpPasswordClearClick'");
    view7f0a0437.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSignUpPasswordClearClick();
      }
    });
    view7f0a0435 = Utils.findRequiredView(source, R.id.signup_clear_cfpassword, "method 'onSignUpCFPasswordClearClick'");
    view7f0a0435.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSignUpCFPasswordClearClick();
      }
    });
    // The forgot-password view has a click handler only, with no activity field.
    view7f0a01de = Utils.findRequiredView(source, R.id.forgot_your_password, "method 'onForgotPasswordClicked'");
    view7f0a01de.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onForgotPasswordClicked();
      }
    });
    // Bound through the shared local view, unlike the click-only bindings above, but the effect is
    // the same: the view is stored in this object's field and given a debounced click handler.
    view = Utils.findRequiredView(source, R.id.txt_cancel_kik, "method 'cancelLoginKik'");
    view7f0a0503 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancelLoginKik();
      }
    });
  }

  /**
   * Must run at most once and only after the constructor has completed, since it dereferences
   * every stored view.
   */
  @Override
  public void unbind() {
    // Keeps a local copy so that this.target can be cleared first, while the activity's fields are
    // still reachable through the local.
    LoginActivity target = this.target;
    // A second unbind finds target already null and fails here before touching any view.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every view field on the activity drops its references to the view hierarchy.
    // Activity code that reads these fields after unbind gets null.
    target.loginScreen = null;
    target.loginEmailScreen = null;
    target.signUpScreen = null;
    target.createAccount = null;
    target.tvTitle = null;
    target.btnCreateAccount = null;
    target.btnLoginToKwilt = null;
    target.facebookLoginBtn = null;
    target.btnGoogleLogin = null;
    target.btnMicrosoftLogin = null;
    target.btnKikLogin = null;
    target.facebookSignupBtn = null;
    target.btnGoogleSignup = null;
    target.btnMicrosoftSignup = null;
    target.btnKikSignup = null;
    target.emailLoginBtn = null;
    target.backLoginBtn = null;
    target.createAccountBtn = null;
    target.backSignBtn = null;
    target.throbberImg = null;
    target.loadingOverlay = null;
    target.emailLoginEdt = null;
    target.passwordLoginEdt = null;
    target.btnEmailLogin = null;
    target.emailEdt = null;
    target.passwordEdt = null;
    target.passConfirmEdt = null;
    target.signupbutton = null;
    target.mPasswordRequires = null;
    target.mPasswordNotMatch = null;
    target.loginKikScreen = null;
    target.imageCode = null;

    // For each stored view, the click listener is removed before the reference is dropped, so the
    // view no longer holds a listener that captures the activity.
    view7f0a01bd.setOnClickListener(null);
    view7f0a01bd = null;
    view7f0a01f0.setOnClickListener(null);
    view7f0a01f0 = null;
    view7f0a02fd.setOnClickListener(null);
    view7f0a02fd = null;
    view7f0a0271.setOnClickListener(null);
    view7f0a0271 = null;
    view7f0a01be.setOnClickListener(null);
    view7f0a01be = null;
    view7f0a01f1.setOnClickListener(null);
    view7f0a01f1 = null;
    view7f0a02fe.setOnClickListener(null);
    view7f0a02fe = null;
    view7f0a0272.setOnClickListener(null);
    view7f0a0272 = null;
    ((TextView) view7f0a01a9).removeTextChangedListener(view7f0a01a9TextWatcher);
    // The watcher is cleared only after removal, because the removal call needs this exact
    // instance.
    view7f0a01a9TextWatcher = null;
    view7f0a01a9 = null;
    ((TextView) view7f0a0371).setOnEditorActionListener(null);
    ((TextView) view7f0a0371).removeTextChangedListener(view7f0a0371TextWatcher);
    // For the login password and the confirmation field, both the editor action listener and the
    // text watcher are detached, matching the two listeners attached in the constructor.
    view7f0a0371TextWatcher = null;
    view7f0a0371 = null;
    view7f0a00bb.setOnClickListener(null);
    view7f0a00bb = null;
    ((TextView) view7f0a01a7).removeTextChangedListener(view7f0a01a7TextWatcher);
    view7f0a01a7TextWatcher = null;
    view7f0a01a7 = null;
    ((TextView) view7f0a036f).removeTextChangedListener(view7f0a036fTextWatcher);
    view7f0a036fTextWatcher = null;
    view7f0a036f = null;
    ((TextView) view7f0a036c).setOnEditorActionListener(null);
    ((TextView) view7f0a036c).removeTextChangedListener(view7f0a036cTextWatcher);
    view7f0a036cTextWatcher = null;
    view7f0a036c = null;
    // The remaining click-only views follow the same detach-then-null sequence, in the order they
    // were bound.
    view7f0a00c9.setOnClickListener(null);
    view7f0a00c9 = null;
    view7f0a0444.setOnClickListener(null);
    view7f0a0444 = null;
    view7f0a0443.setOnClickListener(null);
    view7f0a0443 = null;
    view7f0a02e5.setOnClickListener(null);
    view7f0a02e5 = null;
    view7f0a02e6.setOnClickListener(null);
    view7f0a02e6 = null;
    view7f0a0436.setOnClickListener(null);
    view7f0a0436 = null;
    view7f0a0437.setOnClickListener(null);
    view7f0a0437 = null;
    view7f0a0435.setOnClickListener(null);
    view7f0a0435 = null;
    view7f0a01de.setOnClickListener(null);
    view7f0a01de = null;
    // The Kik cancel view is the last binding made in the constructor and the last one released
    // here.
    view7f0a0503.setOnClickListener(null);
    view7f0a0503 = null;
  }
}
