/*
 * Lets the user change their password through three fields: current, new and retyped. Text-change
 * handlers recompute three flags with Lifecycle checks and show or hide each field's error label,
 * and updateSaveButton enables Save only when all three flags hold. Focus-loss handlers only
 * adjust labels, hiding them for empty fields. Save, or Done on the retype field, starts a
 * ResetPasswordOperation with this activity as callback; on success the new password is stored in
 * the session account and the keychain. colorSchemeEvent animates the screen's colours between the
 * old and new schemes' main colours.
 */
package com.ixtevio.ui.main_menu.Activity;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnEditorAction;
import butterknife.OnFocusChange;
import butterknife.OnTextChanged;

import com.google.android.material.snackbar.Snackbar;
import com.ixtevio.kwiltkit.Helper.KeychainUtils;
import com.ixtevio.kwiltkit.Helper.Helper;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerError;
import com.ixtevio.kwiltkit.kwiltserver.accounts.AccountCallBack;
import com.ixtevio.kwiltkit.kwiltserver.accounts.ResetPasswordOperation;
import com.ixtevio.kwiltkit.lifecycle.Lifecycle;
import com.ixtevio.kwiltkit.session.SessionManager;
import com.ixtevio.kwiltkit.views.styles.ColorScheme;
import com.ixtevio.kwiltkit.views.styles.ColorSchemeEvent;
import com.ixtevio.kwiltkit.views.styles.ColorSchemeEventType;
import com.ixtevio.kwiltkit.views.styles.ColorSchemeListener;
import com.ixtevio.kwiltkit.views.styles.ColorSchemeManager;
import com.ixtevio.sample.R;

public class AccountChangePassword extends AppCompatActivity implements ColorSchemeListener,
    AccountCallBack {

  @BindView(R.id.currPass) EditText currPass;
  @BindView(R.id.incorrectPassword) TextView incorrectPassword;
  @BindView(R.id.newPass) EditText newPass;
  @BindView(R.id.newPasswordInvalid) TextView newPasswordInvalid;
  @BindView(R.id.retypePass) EditText retypePass;
  @BindView(R.id.invalidReTypePassword) TextView invalidReTypePassword;
  @BindView(R.id.saveButton) AppCompatButton saveButton;
  @BindView(com.ixtevio.companion.R.id.root_layout) RelativeLayout rootLayout;
  @BindView(R.id.cancelButton) AppCompatButton cancelButton;
  @BindView(com.ixtevio.companion.R.id.toolbar) Toolbar toolbar;
  /**
   * Holds the retyped text from the moment Save is tapped until a successful accountCallback sets
   * it back to null.
   */
  private String newPassword;
  /**
   * These three flags start false and are changed only by the text-change handlers.
   */
  private boolean correctCurrentPassword;
  private boolean validNewPassword;
  private boolean validRetypePassword;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_change_password);
    ButterKnife.bind(this);
    saveButton.setSupportBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
    cancelButton.setSupportBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
    setSupportActionBar(toolbar);
    // Save starts disabled because all three flags are still false at this point.
    updateSaveButton();
  }

  @Override protected void onResume() {
    super.onResume();
    ColorScheme mainColorScheme = ColorSchemeManager.INSTANCE.getCurrentScheme(this);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      Window window = getWindow();
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.setStatusBarColor(getResources().getColor(R.color.color_dark_grey));
    }
    rootLayout.setBackgroundColor(getResources().getColor(R.color.color_dark_grey));
    if (getSupportActionBar() != null) {
      getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.color_dark_grey)));
    }
    // Both buttons get white backgrounds in onCreate and dark grey text here, the same grey as the
    // root layout.
    saveButton.setTextColor(getResources().getColor(R.color.color_dark_grey));
    cancelButton.setTextColor(getResources().getColor(R.color.color_dark_grey));


    Helper.changeColorRecentAppsTitle(mainColorScheme, this,
        BitmapFactory.decodeResource(getResources(), R.mipmap.kwilt_launcher_icon));
  }

  @OnFocusChange(R.id.currPass)
  public void onCurrentPasswordFocusChanged(boolean focused) {

    if (!focused) {
      Lifecycle lifecycle = Lifecycle.getInstance();
      // An empty field hides the error label on focus loss, but the correctCurrentPassword flag
      // set by the text handler is left unchanged.
      if (currPass.getText().toString().isEmpty()) {
        incorrectPassword.setVisibility(View.INVISIBLE);
      } else {
        if (lifecycle.isPasswordMatches(currPass.getText().toString())) {
          incorrectPassword.setVisibility(View.INVISIBLE);
        } else {
          incorrectPassword.setVisibility(View.VISIBLE);
        }
      }
    }

  }

  @OnTextChanged(R.id.currPass)
  public void onCurrentPasswordTextChanged() {
    Lifecycle lifecycle = Lifecycle.getInstance();
    // Every edit re-checks the whole current text, so the label stays visible while typing until
    // the text matches.
    if (lifecycle.isPasswordMatches(currPass.getText().toString())) {
      incorrectPassword.setVisibility(View.INVISIBLE);
      correctCurrentPassword = true;
    } else {
      incorrectPassword.setVisibility(View.VISIBLE);
      correctCurrentPassword = false;
    }
    updateSaveButton();
  }

  @OnFocusChange(R.id.newPass)
  public void onNewPasswordFocusChanged(boolean focused) {
    if (!focused) {
      Lifecycle lifecycle = Lifecycle.getInstance();
      if (newPass.getText().toString().isEmpty()) {
        newPasswordInvalid.setVisibility(View.INVISIBLE);
      } else {
        if (lifecycle.isValidPassword(newPass.getText().toString())) {
          newPasswordInvalid.setVisibility(View.INVISIBLE);
        } else {
          newPasswordInvalid.setVisibility(View.VISIBLE);
        }
      }
    }
  }

  @OnTextChanged(R.id.newPass)
  public void onNewPasswordTextChanged() {
    Lifecycle lifecycle = Lifecycle.getInstance();
    if (lifecycle.isValidPassword(newPass.getText().toString())) {
      newPasswordInvalid.setVisibility(View.INVISIBLE);
      validNewPassword = true;
    } else {
      newPasswordInvalid.setVisibility(View.VISIBLE);
      validNewPassword = false;
    }
    // Editing the new password also re-checks the retyped one, since a match can be broken from
    // either field; with both fields equal and valid, typing one more character into the new field
    // sets validRetypePassword to false without touching the retype label.
    validRetypePassword = lifecycle.isValidPassword(retypePass.getText().toString())
        && newPass.getText().toString().equals(retypePass.getText().toString());
    updateSaveButton();
  }

  @OnFocusChange(R.id.retypePass)
  public void onRetypePasswordFocusChange(boolean focused) {
    if (!focused) {
      Lifecycle lifecycle = Lifecycle.getInstance();

      // If either field is empty the label is hidden; otherwise it shows when the retype fails the
      // password rule or differs from the new password.
      if (newPass.getText().toString().isEmpty() || retypePass.getText().toString().isEmpty()) {
        invalidReTypePassword.setVisibility(View.INVISIBLE);

      } else if ((!lifecycle.isValidPassword(retypePass.getText().toString())) || !(newPass.getText().toString().equals(retypePass.getText().toString()))) {
        invalidReTypePassword.setVisibility(View.VISIBLE);
      } else {
        invalidReTypePassword.setVisibility(View.INVISIBLE);
      }
    }
  }


  @OnTextChanged(R.id.retypePass)
  public void onRetypePasswordTextChanged() {
    Lifecycle lifecycle = Lifecycle.getInstance();
    // Same test as in onNewPasswordTextChanged, but here the retype label is updated as well.
    if (lifecycle.isValidPassword(retypePass.getText().toString()) && newPass.getText().toString()
        .equals(retypePass.getText().toString())) {
      invalidReTypePassword.setVisibility(View.INVISIBLE);
      validRetypePassword = true;
    } else {
      invalidReTypePassword.setVisibility(View.VISIBLE);
      validRetypePassword = false;
    }
    updateSaveButton();
  }

  @OnEditorAction(R.id.retypePass)
  public boolean onEditorAction(int actionId) {
    // Only the Done action acts, and only when Save would be enabled; performClick then runs
    // savePass.
    if (actionId == EditorInfo.IME_ACTION_DONE) {
      if (correctCurrentPassword && validNewPassword && validRetypePassword) {
        saveButton.performClick();
      }
    }
    // Returning false leaves the action to the default editor handling too.
    return false;
  }

  private void updateSaveButton() {
    saveButton.setEnabled(correctCurrentPassword && validNewPassword && validRetypePassword);
  }

  @OnClick(R.id.saveButton)
  public void savePass() {
    // newPassword is set before the flag check, so it is overwritten even when no request is sent.
    newPassword = retypePass.getText().toString();
    // The flags are checked again, so a click while any check fails sends nothing.
    if (correctCurrentPassword && validNewPassword && validRetypePassword) {
      Lifecycle lifecycle = Lifecycle.getInstance();
      ResetPasswordOperation passwordOperation =
          new ResetPasswordOperation(
              lifecycle.getUserName(),
              currPass.getText().toString(),
              retypePass.getText().toString(),
              this);
      // The result comes back through accountCallback, because this activity was passed as the
      // callback.
      passwordOperation.execute();
    }
  }

  @OnClick(R.id.cancelButton)
  public void onCancelClicked() {
    finish();
  }

  @Override
  public void accountCallback(KwiltServerError getAccountsError) {
    // A null error means success; any non-null error gives the failure message and leaves
    // newPassword as it is.
    String message = getAccountsError == null?"Password updated." : "Password update failed, Please try again later.";
    if(getAccountsError == null) {
      //Save to keychain
      SessionManager.getInstance().getAccount().setMapValue("account.coordinates.password" ,newPassword);
      KeychainUtils.saveToKeychain(this, "account.coordinates.password" ,newPassword);
      newPassword = null;
    }
    // The Snackbar is anchored to the retype field, and its DONE action closes the screen whether
    // the update succeeded or not.
    Snackbar.make(retypePass, message, Snackbar.LENGTH_LONG)
        .setAction("DONE", new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            finish();
          }
        })
        .show();
  }

  @Override
  public void colorSchemeEvent(ColorSchemeEvent event) {
    // Only SchemeChanged events are handled; every other event type returns at once.
    if (event.getEventType() != ColorSchemeEventType.SchemeChanged)
      return;

    final ColorScheme oldScheme = event.getOldScheme();
    final ColorScheme newScheme = event.getNewScheme();
    // ArgbEvaluator blends each ARGB channel separately, so each animated value is an int colour
    // between the two main colours.
    final ValueAnimator colorAnimation = ValueAnimator.ofObject(
        new ArgbEvaluator(),
        oldScheme.getMainColor(),
        newScheme.getMainColor());
    colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

      @Override
      public void onAnimationUpdate(ValueAnimator animator) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          Window window = getWindow();
          window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
          // The status bar gets the animated colour passed through adjustAlpha with 0.75f, while
          // the root, action bar and direct children get it unchanged.
          window.setStatusBarColor(ColorSchemeManager.INSTANCE.adjustAlpha((int) animator.getAnimatedValue(), 0.75f ));
        }
        rootLayout.setBackgroundColor((int) animator.getAnimatedValue());
        if (getSupportActionBar() != null) {
          getSupportActionBar().setBackgroundDrawable(new ColorDrawable((int) animator.getAnimatedValue()));
        }

        for (int i=0;i<rootLayout.getChildCount();i++){
          rootLayout.getChildAt(i).setBackgroundColor((int) animator.getAnimatedValue());
        }
      }
    });
    // Starting on the UI thread lets the update listener change views, whichever thread delivered
    // the event.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        colorAnimation.start();
      }
    });
  }
}
