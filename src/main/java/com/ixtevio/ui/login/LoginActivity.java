/*
 * Runs the sign-in and sign-up screen and turns every sign-in route into one account
 * configuration. The routes are email and password, Facebook, Google, the MicroSoftActivity
 * result, and Kik by app redirect or by a scanned code. Each route builds a Properties object with
 * the account type, email opt-in, identifier, username, password and theme colour. It then either
 * passes it to LifecycleEventManager.doBackgroundLogin or stores it on the Lifecycle singleton and
 * fires Create, Start and Resume in that order. Outcomes come back through
 * lifecycleEventCompleted, which saves the session to the keychain and opens MainActivity, shows
 * an error, or starts TermsOfUseActivity. Panel changes are driven by animation-end callbacks that
 * read the isOpenUseEmail and isOpenCreateAccount flags.
 */
package com.ixtevio.ui.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnEditorAction;
import butterknife.OnTextChanged;

import com.bumptech.glide.Glide;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.ixtevio.kwiltkit.Helper.KeychainUtils;
import com.ixtevio.kwiltkit.Helper.BannerConfigs;
import com.ixtevio.kwiltkit.Helper.DataManager;
import com.ixtevio.kwiltkit.Helper.Helper;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerError;
import com.ixtevio.kwiltkit.kwiltserver.accounts.VerificationAccountCallBack;
import com.ixtevio.kwiltkit.kwiltserver.accounts.VerificationTask;
import com.ixtevio.kwiltkit.kwiltserver.profiles.GetEmailOptInOperation;
import com.ixtevio.kwiltkit.lifecycle.Lifecycle;
import com.ixtevio.kwiltkit.lifecycle.LifecycleEvent;
import com.ixtevio.kwiltkit.lifecycle.LifecycleEventManager;
import com.ixtevio.kwiltkit.lifecycle.LifecycleListener;
import com.ixtevio.kwiltkit.rest.KikData;
import com.ixtevio.kwiltkit.rest.KikModel;
import com.ixtevio.kwiltkit.rest.KikRequest;
import com.ixtevio.kwiltkit.rest.RestClient;
import com.ixtevio.kwiltkit.session.Account;
import com.ixtevio.kwiltkit.session.SessionManager;
import com.ixtevio.kwiltkit.views.KwiltTextView;
import com.ixtevio.kwiltkit.views.styles.ColorSchemeManager;
import com.ixtevio.sample.R;
import com.ixtevio.ui.main.MainActivity;

import java.util.Arrays;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Acts as its own listener for four things: view clicks, animation ends that drive panel swaps,
 * lifecycle events from LifecycleEventManager (only while resumed), and the result of the sign-up
 * email check.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener, Animation.AnimationListener, LifecycleListener, VerificationAccountCallBack {

    //login
    @BindView(R.id.login_to_kwilt)
    AppCompatButton btnLoginToKwilt;

    @BindView(R.id.btn_back_login)
    AppCompatButton backLoginBtn;

    @BindView(R.id.btn_back_sign_up)
    AppCompatButton backSignBtn;

    @BindView(R.id.ll_signup)
    LinearLayout signUpScreen;
    @BindView(R.id.ll_login)
    LinearLayout loginScreen;

    @BindView(R.id.ll_user_email_login)
    LinearLayout loginEmailScreen;

    //signup
    @BindView(R.id.ll_create_acount)
    LinearLayout createAccount;

    /**
     * True while the email-login form is open or opening. It is set by the your_email_login click
     * and cleared when a fade-out leaves that form. onAnimationEnd reads it to decide which panel
     * follows the login panel sliding out right.
     */
    private boolean isOpenUseEmail = false;
    /**
     * True while the create-account form is open or opening. It is set by the create_account click
     * and cleared when a fade-out leaves that form. onAnimationEnd reads it to choose between the
     * create-account form and the login panel after the sign-up panel slides out left.
     */
    private boolean isOpenCreateAccount = false;

    @BindView(R.id.create_kwilt_account)
    AppCompatButton btnCreateAccount;

    @BindView(R.id.create_account)
    AppCompatButton createAccountBtn;

    @BindView(R.id.your_email_login)
    AppCompatButton emailLoginBtn;

    /**
     * onAnimationEnd tells these animations apart by object identity, so each field must hold its
     * own instance even when two load the same resource.
     */
    private Animation animSlideInLeftt;
    private Animation animSlideOutLeft;
    private Animation animSlideInRight;
    private Animation animSlideOutRight;
    private Animation animFadein;
    private Animation animFadeout;
    private Animation animFadeoutBack;
    private Animation animStart;
    private Animation animSlideInTop;
    private Animation animSlideOutTop;

    @BindView(R.id.google_signup_btn)
    AppCompatButton btnGoogleSignup;
    @BindView(R.id.miscrosoft_sigin_ntn)
    AppCompatButton btnMicrosoftSignup;
    @BindView(R.id.kik_signup_btn)
    AppCompatButton btnKikSignup;
    @BindView(R.id.facebook_signup_btn)
    AppCompatButton facebookSignupBtn;
    @BindView(R.id.facebook_login_btn)
    AppCompatButton facebookLoginBtn;

    @BindView(R.id.google_login_btn)
    AppCompatButton btnGoogleLogin;
    @BindView(R.id.miscrosoft_login_ntn)
    AppCompatButton btnMicrosoftLogin;
    @BindView(R.id.kik_login_btn)
    AppCompatButton btnKikLogin;

    @BindView(R.id.image_scan_code)
    ImageView imageCode;
    //sign up

    @BindView(R.id.pass_confirm_edt)
    EditText passConfirmEdt;
    @BindView(R.id.email_edt)
    EditText emailEdt;
    @BindView(R.id.password_edt)
    EditText passwordEdt;
    @BindView(R.id.txt_password_not_match)
    KwiltTextView mPasswordNotMatch;
    @BindView(R.id.txt_password_requires)
    KwiltTextView mPasswordRequires;
    @BindView(R.id.btn_sign_up)
    AppCompatButton signupbutton;
    /**
     * Recomputed on every sign-up field change by updateSignupButton. Together they gate both the
     * sign-up button and the keyboard Done action.
     */
    private boolean validEmail,
            validPassword,
            validPasswordConfirmation;

    @BindView(R.id.email_login_edt)
    EditText emailLoginEdt;
    @BindView(R.id.password_login_edt)
    EditText passwordLoginEdt;

    /**
     * Recomputed on every login field change by updateLoginButton. Both must be true before the
     * login button or the keyboard Done action can submit.
     */
    private boolean validEmailLogin;
    private boolean validPasswordLogin;

    @BindView(com.ixtevio.kwiltkit.R.id.loading_overlay)
    RelativeLayout loadingOverlay;

    @BindView(com.ixtevio.kwiltkit.R.id.throbber_img)
    ImageView throbberImg;
    @BindView(com.ixtevio.companion.R.id.txt_title)
    KwiltTextView tvTitle;
    private ImageView[] dots;
    /**
     * Created in initializeFacebook. onActivityResult hands every result to it, so it must exist
     * before any launched activity returns.
     */
    private CallbackManager callbackManager;
    /**
     * The Facebook login request passes EMAIL, PERMISSION_PHOTOS, PERMISSION_VIDEOS and
     * PERMISSION_PROFILE.
     */
    public static final String PERMISSION_PUBLISH = "publish_actions";
    public static final String PERMISSION_EMAIL = "email";
    public static final String PERMISSION_PROFILE = "public_profile";
    public static final String PERMISSION_PHOTOS = "user_photos";
    public static final String PERMISSION_VIDEOS = "user_videos";
    /**
     * Holds the last dialog built by showMessageDialog. While that dialog is still showing,
     * further calls return early, so repeated offline taps do not stack dialogs.
     */
    private AlertDialog dialog;

    /**
     * Setup order matters. authorizedKik reads only the launching intent, so it can run before
     * views are bound. checkKeyChain may start MainActivity, but setup still continues afterwards.
     * Every call after ButterKnife.bind touches bound views and must stay after it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        authorizedKik();
        // The window goes full screen before the views are bound and animated.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        checkKeyChain();
        ButterKnife.bind(this);
        setupOrther();
        addCircle();
        addCircleKik();
        setupAnimaton();
        addAction();
        // The end of animStart hides the sign-up panel in onAnimationEnd, which leaves the login
        // panel as the starting screen.
        setupDefaultAnimation();
        initializeFacebook();
        initializeGoogle();
        // These two calls set the initial enabled state of both submit buttons from the empty
        // fields, so both start disabled.
        updateLoginButton();
        updateSignupButton();
        setupBackground();
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * Holds the panel state machine. When an outgoing animation ends, it hides the old panel,
     * shows the next one and starts that panel's incoming animation. Example: tapping
     * your_email_login sets isOpenUseEmail and slides the login panel out right. Here, that panel
     * becomes GONE and the email form fades in.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        // The login panel slid out. It leads to the email form if that was requested, otherwise to
        // the sign-up options.
        if (animation == animSlideOutRight) {
            if (isOpenUseEmail) {
                loginScreen.setVisibility(View.GONE);
                loginEmailScreen.setVisibility(View.VISIBLE);
                loginEmailScreen.startAnimation(animFadein);

            } else {
                loginScreen.setVisibility(View.GONE);
                signUpScreen.setVisibility(View.VISIBLE);
                signUpScreen.startAnimation(animSlideInLeftt);
            }
        }

        // The sign-up panel slid out. It leads to the create-account form if that was requested,
        // otherwise back to the login options.
        if (animation == animSlideOutLeft) {
            if (isOpenCreateAccount) {
                signUpScreen.setVisibility(View.GONE);
                createAccount.setVisibility(View.VISIBLE);
                createAccount.startAnimation(animFadein);
            } else {
                signUpScreen.setVisibility(View.GONE);
                loginScreen.setVisibility(View.VISIBLE);
                loginScreen.startAnimation(animSlideInRight);
            }
        }
        // animFadeout comes from the two back buttons. Each form returns to the panel it was
        // opened from, and its flag is cleared.
        if (animation == animFadeout) {
            if (isOpenUseEmail) {
                isOpenUseEmail = false;
                loginEmailScreen.setVisibility(View.GONE);
                loginScreen.setVisibility(View.VISIBLE);
                loginScreen.startAnimation(animSlideInRight);
            }
            if (isOpenCreateAccount) {
                isOpenCreateAccount = false;
                createAccount.setVisibility(View.GONE);
                signUpScreen.setVisibility(View.VISIBLE);
                signUpScreen.startAnimation(animSlideInLeftt);
            }
        }

        // animFadeoutBack crosses sides. The email form goes to the sign-up options, and the
        // create-account form goes to the login options.
        if (animation == animFadeoutBack) {
            if (isOpenUseEmail) {
                isOpenUseEmail = false;
                loginEmailScreen.setVisibility(View.GONE);
                signUpScreen.setVisibility(View.VISIBLE);
                signUpScreen.startAnimation(animSlideInRight);
            }
            if (isOpenCreateAccount) {
                isOpenCreateAccount = false;
                createAccount.setVisibility(View.GONE);
                loginScreen.setVisibility(View.VISIBLE);
                loginScreen.startAnimation(animSlideInLeftt);
            }
        }
        if (animation == animStart) {
            signUpScreen.setVisibility(View.GONE);
        }
        addCircleKik();

        // The Kik code panel is hidden only when its slide-down ends and shown when its slide-up
        // ends, so it stays visible for the whole exit animation.
        if(animation == animSlideOutTop) {
            loginKikScreen.setVisibility(View.GONE);
        } else if (animation == animSlideInTop) {
            loginKikScreen.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * Starts only outgoing animations and sets the title. The panel visibility changes happen
     * later in onAnimationEnd.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.your_email_login:
                isOpenUseEmail = true;
                loginScreen.startAnimation(animSlideOutRight);
                tvTitle.setText(R.string.login_with_your_email);
                break;
            case R.id.login_to_kwilt:
                // login_to_kwilt can be tapped from the sign-up options or from the create-account
                // form. Each case uses the animation whose end handler leads back to the login
                // panel.
                if (signUpScreen.getVisibility() == View.VISIBLE) {
                    signUpScreen.startAnimation(animSlideOutLeft);
                } else if (isOpenCreateAccount) {
                    createAccount.startAnimation(animFadeoutBack);
                }
                tvTitle.setText(R.string.login_with);
                break;
            case R.id.btn_back_login:
                loginEmailScreen.startAnimation(animFadeout);
                tvTitle.setText(R.string.login_with);
                break;
            case R.id.btn_back_sign_up:
                createAccount.startAnimation(animFadeout);
                tvTitle.setText(R.string.signup_using);
                break;
            case R.id.create_kwilt_account:
                // create_kwilt_account can be tapped from the login panel or from the email form.
                // The email-form case uses animFadeoutBack, which opens the sign-up options.
                if (loginScreen.getVisibility() == View.VISIBLE) {
                    loginScreen.startAnimation(animSlideOutRight);
                    tvTitle.setText(R.string.signup_using);
                } else {
                    if (isOpenUseEmail) {
                        loginEmailScreen.startAnimation(animFadeoutBack);
                    }
                }
                break;
            case R.id.create_account:
                isOpenCreateAccount = true;
                signUpScreen.startAnimation(animSlideOutLeft);
                tvTitle.setText(R.string.signup_with_email);
                break;
        }
    }

    /**
     * Registering here and removing in onPause means lifecycleEventCompleted reaches this activity
     * only while it is resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        BannerConfigs.resetX(this);

        LifecycleEventManager.getInstance().addListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        LifecycleEventManager.getInstance().removeListener(this);
    }

    /**
     * Cancelling the timer stops Kik code polling, which would otherwise keep calling openScanKik
     * on the timer thread after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (kikTimer != null) {
            kikTimer.cancel();
        }

        Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Stop);
    }

    /**
     * Every result goes to the Facebook callbackManager first. The request code then selects the
     * Google, Microsoft or terms-of-use handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.d("onActivityResult():  requestCode=%d resultCode=%d data=%s", requestCode, resultCode, data);

        callbackManager.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_GOOGLE_SIGN_IN) {
            handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data));
        } else if (requestCode == REQUEST_CODE_MICROSOFT_SIGN_IN) {
            // MicroSoftActivity returns its outcome in the URL extra. An empty value, or one
            // containing "error", shows a failure snackbar. Otherwise the whole value becomes the
            // password coordinate.
            if (resultCode == RESULT_OK) {
                String resultString = data.getStringExtra("URL");
                if ("".equals(resultString) || resultString.indexOf("error") >= 0) {
                    Snackbar.make(passwordLoginEdt, "Sign Up with Microsoft failed", Snackbar.LENGTH_LONG).show();
                    return;
                } else {
                    Properties config = new Properties();
                    config.setProperty("account.type", ACCOUNT_TYPE_MICROSOFT);
                    config.setProperty("account.emailOptIn", "0");
                    config.setProperty("account.identifier", "123456789");
                    config.setProperty("account.coordinates.username", "microsoft");
                    config.setProperty("account.coordinates.password", data.getStringExtra("URL"));
                    config.setProperty(THEME_PROPERTY_COLOR, PINK);
                    Lifecycle.getInstance().setConfiguration(config);
                    Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Create);
                    Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Start);
                    Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Resume);
                }
            }
        } else if (requestCode == TermsOfUseActivity.FINISH_SIGNUP_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                boolean isSingUp = data.getBooleanExtra("finishSignUp", false);
                if (isSingUp) {
                    finish();
                }
            }
        }
        // The superclass call comes last, after the activity's own dispatch has run.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Clears all five validity flags, hides the loading overlay, and gives the two submit buttons
     * the yellow tint.
     */
    public void setupOrther() {
        validEmailLogin = false;
        validPasswordLogin = false;
        validEmail = false;
        validPassword = false;
        validPasswordConfirmation = false;

        loading(false);
        btnEmailLogin.setSupportBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.yellow_main)));
        signupbutton.setSupportBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.yellow_main)));
    }

    /**
     * Button tints are set in code only on API levels up to LOLLIPOP. Later versions keep whatever
     * the layout defines.
     */
    public void setupBackground() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            facebookLoginBtn.setSupportBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, com.facebook.R.color.com_facebook_button_background_color)));
            btnGoogleLogin.setSupportBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.common_google_signin_btn_text_dark)));
            btnMicrosoftLogin.setSupportBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.common_google_signin_btn_text_dark)));
            btnKikLogin.setSupportBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.common_google_signin_btn_text_dark)));

            facebookSignupBtn.setSupportBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, com.facebook.R.color.com_facebook_button_background_color)));
            btnGoogleSignup.setSupportBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.common_google_signin_btn_text_dark)));
            btnMicrosoftSignup.setSupportBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.common_google_signin_btn_text_dark)));
            btnKikSignup.setSupportBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.common_google_signin_btn_text_dark)));

            emailLoginBtn.setSupportBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.yellow_main)));
            backLoginBtn.setSupportBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.yellow_main)));
            backSignBtn.setSupportBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.yellow_main)));
            createAccountBtn.setSupportBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.yellow_main)));
        }
    }

    /**
     * Lifecycle.getInstance throws when no instance exists yet. That case is caught, and a new
     * instance is created and sent Initialize. If the keychain holds a saved login, MainActivity
     * starts in a cleared task and the login screen is skipped.
     */
    public void checkKeyChain() {
        DataManager.restore();

        try {
            Lifecycle.getInstance();
        } catch (Exception e) {
            Lifecycle.createInstance(getApplicationContext())
                    .lifecycleEvent(LifecycleEvent.Initialize);
        }

        if (hasKeychainLogin()) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    /**
     * Runs after ButterKnife.bind. A view keeps only one click listener, so setting this here
     * replaces any listener the binding installed on the same views.
     */
    public void addAction() {
        btnCreateAccount.setOnClickListener(this);
        btnLoginToKwilt.setOnClickListener(this);
        emailLoginBtn.setOnClickListener(this);

        backLoginBtn.setOnClickListener(this);
        backSignBtn.setOnClickListener(this);

        createAccountBtn.setOnClickListener(this);
    }

    /**
     * Runs animStart on the sign-up panel at launch. Its end callback removes that panel.
     */
    private void setupDefaultAnimation() {
        signUpScreen.startAnimation(animStart);
    }

    /**
     * Loads every panel animation from the application context. This activity is registered as the
     * listener on every one of them, so onAnimationEnd sees each transition.
     */
    public void setupAnimaton() {
        animSlideInRight = AnimationUtils.loadAnimation(
                getApplicationContext(),
                R.anim.slide_in_right);
        animSlideOutRight = AnimationUtils.loadAnimation(
                getApplicationContext(),
                R.anim.slide_out_right);

        animSlideInLeftt = AnimationUtils.loadAnimation(
                getApplicationContext(),
                R.anim.slide_in_left);
        animSlideOutLeft = AnimationUtils.loadAnimation(
                getApplicationContext(),
                R.anim.slide_out_left);
        animFadein = AnimationUtils.loadAnimation(
                getApplicationContext(),
                R.anim.fade_in);

        animFadeout = AnimationUtils.loadAnimation(
                getApplicationContext(),
                R.anim.fade_out);


        // Loads the same fade-out resource as animFadeout, but as a separate object. That lets
        // onAnimationEnd route it to the opposite-side panel.
        animFadeoutBack = AnimationUtils.loadAnimation(
                getApplicationContext(),
                R.anim.fade_out);

        animStart = AnimationUtils.loadAnimation(
                getApplicationContext(),
                R.anim.slide_start);
        animSlideInTop = AnimationUtils.loadAnimation(
                getApplicationContext(),
                R.anim.push_up_in);

        animSlideOutTop = AnimationUtils.loadAnimation(
                getApplicationContext(),
                R.anim.push_down_out);

        animSlideInRight.setAnimationListener(this);
        animSlideOutRight.setAnimationListener(this);
        animSlideInLeftt.setAnimationListener(this);
        animSlideOutLeft.setAnimationListener(this);
        animFadein.setAnimationListener(this);
        animFadeout.setAnimationListener(this);
        animStart.setAnimationListener(this);
        animFadeoutBack.setAnimationListener(this);
        animSlideOutTop.setAnimationListener(this);
        animSlideInTop.setAnimationListener(this);

    }

    //================================================================================
    // Function for login

    public void changeColorTab(View view) {
        // Clears the view's background to the transparent colour resource.
        view.setBackgroundColor(ContextCompat.getColor(LoginActivity.this, R.color.color_transparent));
    }

    //use Kwilt  Account
    @OnClick({R.id.create_kwilt_account, R.id.login_to_kwilt})
    public void transitionToMediaPlayer() {
        hideKeyboard();
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        intent.putExtra("displayTutorial", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    //Facebook
    private boolean isFacebookLogin() {
        // Reports whether the Facebook SDK currently holds an access token.
        return AccessToken.getCurrentAccessToken() != null;
    }

    public static final String EMAIL = "email";


    public static final String GRAPH_REQUEST_FIELDS_KEY = "fields";

    /**
     * Field list requested from the Graph "me" call. The callback reads id and email from the
     * reply.
     */
    public static final String ID_NAME_EMAIL = "id,name,email";
    public static final String ACCOUNT_TYPE_FACEBOOK = "com.facebook";
    public static final String ACCOUNT_TYPE_KIK = "com.kik";
    public static final String ACCOUNT_TYPE_GOOGLE = "com.google";
    public static final String ACCOUNT_TYPE_MICROSOFT = "com.microsoft";
    public final static String PINK = "pink";
    public final static String THEME_PROPERTY_COLOR = "kwilt.theme.color";


    @BindView(R.id.btn_email_login)
    AppCompatButton btnEmailLogin;

    /**
     * Offline taps show a dialog and stop here. Otherwise the overlay is shown and the background
     * login starts. Its outcome arrives through lifecycleEventCompleted, which hides the overlay
     * on failure.
     */
    @OnClick(R.id.btn_email_login)
    public void onLoginClicked() {
        if (!checkInternet())
            return;
        hideKeyboard();
        Properties config = getConfiguration();

        if ((config != null)) {
            loading(true);
            LifecycleEventManager.getInstance().doBackgroundLogin(config);
        }
    }

    /**
     * For email accounts, the email text is both the identifier and the username, with opt-in "0"
     * and the pink theme. Each call reads the current field text.
     */
    public Properties getConfiguration() {
        Properties config = new Properties();
        config.setProperty("account.type", "com.ixtevio");
        config.setProperty("account.emailOptIn", "0");
        config.setProperty("account.identifier", emailLoginEdt.getText().toString());
        config.setProperty("account.coordinates.username", emailLoginEdt.getText().toString());
        config.setProperty("account.coordinates.password", passwordLoginEdt.getText().toString());
        config.setProperty(THEME_PROPERTY_COLOR, PINK);
        return config;
    }

    @OnTextChanged(R.id.email_login_edt)
    public void onEmailChanged() {
        updateLoginButton();
    }

    @OnTextChanged(R.id.password_login_edt)
    public void onPasswordChanged() {
        updateLoginButton();
    }

    /**
     * Returning false for any other action, or while a field is invalid, lets the keyboard handle
     * the action itself. performClick sends the submit through onLoginClicked, including its
     * connectivity check.
     */
    @OnEditorAction(R.id.password_login_edt)
    public boolean onDonePressed(int actionId) {
        if (EditorInfo.IME_ACTION_DONE == actionId && validEmailLogin && validPasswordLogin) {
            hideKeyboard();
            btnEmailLogin.performClick();
            return true;
        }
        return false;
    }

    @OnClick(R.id.login_email_clear)
    public void onLoginEmailClearClick() {
        // Setting the text fires the OnTextChanged binding, so the login button state is
        // recomputed.
        emailLoginEdt.setText("");
    }

    @OnClick(R.id.login_password_clear)
    public void onLoginPasswordClearClick() {
        passwordLoginEdt.setText("");
    }

    @OnClick(R.id.signup_email_clear)
    public void onSignUpEmailClearClick() {
        emailEdt.setText("");
    }

    @OnClick(R.id.signup_password_clear)
    public void onSignUpPasswordClearClick() {
        passwordEdt.setText("");
    }

    @OnClick(R.id.signup_confirm_password_clear)
    public void onSignUpCFPasswordClearClick() {
        passConfirmEdt.setText("");
    }

    @OnClick(R.id.txt_forgot_password)
    public void onForgotPasswordClicked() {
        // The forgot-password screen receives the typed login email, which may be empty, as its
        // email extra.
        hideKeyboard();
        Intent intent = new Intent(LoginActivity.this, ResetPasswordActivity.class);
        intent.putExtra("email", emailLoginEdt.getText().toString());
        startActivity(intent);
    }

    //signup
    //================================================================================
    @OnTextChanged(R.id.email_edt)
    public void onEmailSignUpChanged() {
        updateSignupButton();
    }

    @OnTextChanged(R.id.password_edt)
    public void onPasswordSignUpChanged() {
        updateSignupButton();
    }

    @OnTextChanged(R.id.pass_confirm_edt)
    public void onPasswordConfirmationSignUpChange() {
        updateSignupButton();
    }

    /**
     * Submits only when all three sign-up flags are true. It calls onSignupClick directly rather
     * than clicking the button.
     */
    @OnEditorAction(R.id.pass_confirm_edt)
    public boolean onDoneSignUpClicked(int actionId) {
        if ((actionId == EditorInfo.IME_ACTION_DONE) && validEmail && validPassword && validPasswordConfirmation) {
            hideKeyboard();
            onSignupClick();
            return true;
        }
        return false;
    }

    /**
     * The overlay stays up until VerificationTask calls verificationAccountCallback. Only the
     * username is checked at this step, and the full config is rebuilt from the fields when the
     * check returns.
     */
    @OnClick(R.id.btn_sign_up)
    public void onSignupClick() {
        if (!checkInternet())
            return;
        hideKeyboard();
        loading(true);
        Properties props = getConfigurationSignUp();
        new VerificationTask(
                props.getProperty("account.coordinates.username"),
                this).execute(new String[0]);
    }

    /**
     * Same shape as getConfiguration, but read from the sign-up fields. It is called again after
     * verification, so edits made in the meantime are the ones used.
     */
    public Properties getConfigurationSignUp() {
        Properties config = new Properties();
        config.setProperty("account.type", "com.ixtevio");
        config.setProperty("account.emailOptIn", "0");
        config.setProperty("account.identifier", emailEdt.getText().toString());
        config.setProperty("account.coordinates.username", emailEdt.getText().toString());
        config.setProperty("account.coordinates.password", passwordEdt.getText().toString());
        config.setProperty(THEME_PROPERTY_COLOR, PINK);
        return config;
    }

    public void addCircle() {
    }

    public void addCircleKik() {
    }

    /**
     * The flow is this: onFacebookLoginClick starts the login, onActivityResult passes the result
     * to callbackManager, and this callback runs. On success, a Graph "me" request fetches id and
     * email, and the user-access token becomes the password coordinate.
     */
    private void initializeFacebook() {
        // Register the Facebook login callback
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                loading(true);

                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    // The token string is taken once, when the Graph callback is built, from the
                    // same LoginResult used for the request.
                    private String accessToken = loginResult.getAccessToken().getToken();

                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // A Graph error hides the overlay and only logs the message. No config is
                        // set.
                        if (response.getError() != null) {
                            loading(false);
                            Log.d("Facebook Login:", response.getError().getErrorMessage());
                        } else {
                            // optString returns an empty string rather than null when a field is
                            // absent, so the username can be empty if the reply omits email.
                            String email = object.optString("email");
                            String id = object.optString("id");

                            Properties config = new Properties();
                            config.setProperty("account.type", ACCOUNT_TYPE_FACEBOOK);
                            config.setProperty("account.emailOptIn", "0");
                            config.setProperty("account.identifier", id);
                            config.setProperty("account.coordinates.username", email);
                            config.setProperty("account.coordinates.password", accessToken);
                            config.setProperty(THEME_PROPERTY_COLOR, PINK);

                            // The config must be set before Create, Start and Resume are fired in
                            // that order.
                            Lifecycle.getInstance().setConfiguration(config);
                            Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Create);
                            Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Start);
                            Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Resume);
                        }

                    }
                });
                Bundle parameters = new Bundle();
                parameters.putString(GRAPH_REQUEST_FIELDS_KEY, ID_NAME_EMAIL);
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                loading(false);
                Log.d("Facebook Login: ", "Canceled");
            }

            @Override
            public void onError(FacebookException e) {
                loading(false);
                Log.d("Facebook Exception: ", e.getMessage());
            }
        });
    }

    @OnClick({R.id.facebook_login_btn, R.id.facebook_login_txt})
    public void onFacebookLoginClick() {
        // Hiding the keyboard and showing the overlay come after the connectivity check, so
        // offline taps leave the screen unchanged.
        if (!checkInternet())
            return;
        hideKeyboard();
        loading(true);
        // Logging out first discards any cached Facebook session, so each tap asks for the
        // permissions again.
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList(EMAIL,
                PERMISSION_PHOTOS,
                PERMISSION_VIDEOS,
                PERMISSION_PROFILE));
    }

    /**
     * Both fields must be non-empty and pass the Lifecycle checks. Example: a valid email with an
     * empty password sets validPasswordLogin false, and the button stays disabled.
     */
    private void updateLoginButton() {
        Lifecycle.getInstance();

        validEmailLogin = !emailLoginEdt.getText().toString().isEmpty()
                && Lifecycle.isValidEmail(emailLoginEdt.getText().toString());

        validPasswordLogin = !passwordLoginEdt.getText().toString().isEmpty()
                && Lifecycle.isValidPassword(passwordLoginEdt.getText().toString());

        btnEmailLogin.setEnabled(validEmailLogin && validPasswordLogin);
    }

    /**
     * Ensures a Lifecycle instance exists, creating and initialising one if getInstance throws. It
     * then recomputes the three flags on the UI thread, because it touches views.
     */
    private void updateSignupButton() {
        try {
            Lifecycle.getInstance();
        } catch (Exception e) {
            Lifecycle.createInstance(getApplicationContext())
                    .lifecycleEvent(LifecycleEvent.Initialize);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Lifecycle.getInstance();
                validEmail = !emailEdt.getText().toString().isEmpty() && Lifecycle.isValidEmail(emailEdt.getText().toString());
                validPassword = !passwordEdt.getText().toString().isEmpty() && Lifecycle.isValidPassword(passwordEdt.getText().toString());
                // Confirmation is valid only when it passes the password rule itself and equals
                // the password text exactly. Example: a password and a confirmation that differ by
                // one character give false here, so the button is disabled and the mismatch text
                // shows.
                validPasswordConfirmation = !passConfirmEdt.getText().toString().isEmpty()
                        && Lifecycle.isValidPassword(passConfirmEdt.getText().toString())
                        && passConfirmEdt.getText().toString().equals(passwordEdt.getText().toString());

                signupbutton.setEnabled(validEmail && validPassword && validPasswordConfirmation);

                boolean passwordIsEmpty = passwordEdt.getText().toString().isEmpty();
                boolean passwordConfirmIsEmpty = passConfirmEdt.getText().toString().isEmpty();

                mPasswordRequires.setVisibility(validPassword ? View.GONE : View.VISIBLE);
                mPasswordNotMatch.setVisibility(validPasswordConfirmation ? View.GONE : View.VISIBLE);

                // An empty field hides its hint, so untouched fields show no error even though
                // their flags are false.
                if (passwordIsEmpty) {
                    mPasswordRequires.setVisibility(View.GONE);
                }

                if (passwordConfirmIsEmpty) {
                    mPasswordNotMatch.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Does nothing when no view has focus, since there is then no window token to hide the
     * keyboard from.
     */
    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * "INVALID" is the default returned for a missing entry. Auto-login needs the four entries the
     * drawer's restore reads; the access token is optional there (only Kik sessions have one).
     */
    private boolean hasKeychainLogin() {
        return !KeychainUtils.getFromKeychain(this, "account.coordinates.username", "INVALID").equals("INVALID") &&
                !KeychainUtils.getFromKeychain(this, "account.coordinates.password", "INVALID").equals("INVALID") &&
                !KeychainUtils.getFromKeychain(this, "account.type", "INVALID").equals("INVALID") &&
                !KeychainUtils.getFromKeychain(this, "account.identifier", "INVALID").equals("INVALID");
    }

    /**
     * Copies the session account's type, opt-in ("1" or "0"), identifier, the three coordinates
     * and the user id into the keychain that checkKeyChain reads on the next launch. It then calls
     * GetEmailOptInOperation.doInBackground directly on the calling thread. The current colour
     * scheme name is saved even when there is no account.
     */
    private void saveToKeyChain() {
        Account account = SessionManager.getInstance().getAccount();
        if (account != null) {
            KeychainUtils.saveToKeychain(this, "account.type", account.getType());
            KeychainUtils.saveToKeychain(this, "account.emailOptIn", account.getEmailOptIn() ? "1" : "0");
            KeychainUtils.saveToKeychain(this, "account.identifier", account.getIdentifier());
            KeychainUtils.saveToKeychain(this, "account.coordinates.username", account.getCoordinates().get("account.coordinates.username"));
            KeychainUtils.saveToKeychain(this, "account.coordinates.password", account.getCoordinates().get("account.coordinates.password"));
            KeychainUtils.saveToKeychain(this, "account.coordinates.accesstoken", account.getCoordinates().get("account.coordinates.accesstoken"));
            KeychainUtils.saveToKeychain(this, "account.userId", account.getUserId());

            new GetEmailOptInOperation().doInBackground(getApplicationContext());
        }

        KeychainUtils.saveToKeychain(this, THEME_PROPERTY_COLOR, ColorSchemeManager.INSTANCE.getCurrentScheme(this).getName());
    }

    /**
     * Toggles the overlay and starts or stops the throbber. This relies on throbberImg's
     * background being an AnimationDrawable, because the cast would throw otherwise.
     */
    private void loading(boolean isShow) {
        loadingOverlay.setVisibility(isShow ? View.VISIBLE : View.GONE);
        if (isShow) {
            AnimationDrawable backgroundThrobber = (AnimationDrawable) throbberImg.getBackground();
            backgroundThrobber.start();
        } else {
            AnimationDrawable backgroundThrobber = (AnimationDrawable) throbberImg.getBackground();
            backgroundThrobber.stop();
        }
    }

    @Override
    public void lifecycleEvent(LifecycleEvent event) {

    }

    /**
     * This callback may run off the main thread, so every view change is posted with
     * runOnUiThread. Login saves the session and opens MainActivity. Failed clears the stored
     * configuration and shows the wrong-password message. FailedNoAccount opens
     * TermsOfUseActivity, whose finishSignUp result closes this screen in onActivityResult.
     */
    @Override
    public void lifecycleEventCompleted(LifecycleEvent event) {
        if (event == LifecycleEvent.Login) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loading(true);
                }
            });
            saveToKeyChain();
            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
            intent.putExtra("displayTutorial", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else if (event == LifecycleEvent.Failed) {
            Lifecycle.getInstance().clearConfiguration();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loading(false);
                    Snackbar.make(passwordLoginEdt, getResources().getString(R.string.password_wrong_password), Snackbar.LENGTH_LONG).show();
                }
            });

        } else if (event == LifecycleEvent.FailedNoAccount) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loading(false);
                }
            });
            Intent intent = new Intent(LoginActivity.this, TermsOfUseActivity.class);
            startActivityForResult(intent, TermsOfUseActivity.FINISH_SIGNUP_REQUEST_CODE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the activity directly, whichever panel is open.
        finish();
    }

    public static final String SCOPE_DRIVE_READ_ONLY = "https://www.googleapis.com/auth/drive.readonly";
    public static final String SCOPE_GOOGLE_PHOTOS = "https://www.googleapis.com/auth/photoslibrary.readonly";
    private GoogleSignInClient mGoogleSigninClient;

    /**
     * These codes must stay distinct from each other and from
     * TermsOfUseActivity.FINISH_SIGNUP_REQUEST_CODE, because onActivityResult routes on the code
     * alone.
     */
    public final static int REQUEST_CODE_GOOGLE_SIGN_IN = 500;
    public final static int REQUEST_CODE_MICROSOFT_SIGN_IN = 501;


    /**
     * Requests an offline server auth code, with the refresh-token flag set, for the client id in
     * R.string.id_token. It also asks for the two read-only scopes and the email.
     * handleSignInResult sends that auth code on as the password coordinate.
     */
    public void initializeGoogle() {
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode(getResources().getString(R.string.id_token), true)
                .requestScopes(new Scope(SCOPE_DRIVE_READ_ONLY), new Scope(SCOPE_GOOGLE_PHOTOS))
                .requestEmail()
                .build();
        mGoogleSigninClient = GoogleSignIn.getClient(this, signInOptions);
    }

    @OnClick(R.id.google_login_btn)
    public void loginGoogle() {
        Timber.d("loginGoogle():  Clicked");
        if (!checkInternet())
            return;
        // The overlay is shown after the sign-in intent is launched. handleSignInResult hides it
        // on both success and failure.
        startActivityForResult(mGoogleSigninClient.getSignInIntent(), REQUEST_CODE_GOOGLE_SIGN_IN);
        loading(true);
    }

    @OnClick(R.id.google_signup_btn)
    public void siginGoogle() {
        Timber.d("signInGoogle():  Clicked");
        if (!checkInternet())
            return;
        // Identical to loginGoogle. The sign-up button starts the same Google flow with the same
        // request code.
        startActivityForResult(mGoogleSigninClient.getSignInIntent(), REQUEST_CODE_GOOGLE_SIGN_IN);
        loading(true);
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        Timber.d("handleSignInResult:  Called.  Task: %s", completedTask);
        try {
            // getResult throws ApiException when sign-in failed, which skips the config building
            // and goes to the catch.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            Properties config = new Properties();
            config.setProperty("account.type", ACCOUNT_TYPE_GOOGLE);
            config.setProperty("account.emailOptIn", "0");
            config.setProperty("account.identifier", account.getId());
            config.setProperty("account.coordinates.username", account.getEmail());
            config.setProperty("account.coordinates.password", account.getServerAuthCode());
            config.setProperty(THEME_PROPERTY_COLOR, PINK);
            Lifecycle.getInstance().setConfiguration(config);

            Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Create);
            Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Start);
            Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Resume);

        } catch (ApiException e) {
            Timber.w(e, "signInResult:  Failed.  Code: %s", e.getStatusCode());
            // Status 12501 produces no toast. Every other code is shown using its readable name
            // from GoogleSignInStatusCodes.
            if (e.getStatusCode() != 12501) {
                String errorString = GoogleSignInStatusCodes.getStatusCodeString(e.getStatusCode());
                Toast.makeText(this, String.format(getString(R.string.google_login_error_occurred), errorString), Toast.LENGTH_LONG).show();
            }
        }
        // Reached on both paths, so the overlay is always hidden once the Google result has been
        // handled.
        loading(false);
    }


    @OnClick({R.id.miscrosoft_login_ntn, R.id.miscrosoft_login_txt})
    public void loginMicrosoft() {
        if (!checkInternet())
            return;
        // No overlay is shown. The outcome arrives in onActivityResult under
        // REQUEST_CODE_MICROSOFT_SIGN_IN.
        startActivityForResult(new Intent(this, MicroSoftActivity.class), REQUEST_CODE_MICROSOFT_SIGN_IN);
    }


    /**
     * Returns false and shows an OK-only dialog with the no-internet text when Helper reports no
     * connection.
     */
    public boolean checkInternet() {
        if (Helper.checkInternetConnection(this)) {
            return true;
        } else {
            showMessageDialog(null, getResources().getString(R.string.no_internet), "OK", null, null, null);
            return false;
        }
    }

    /**
     * Builds a non-cancelable dialog. A null or empty title falls back to the app name, and the
     * negative button is added only for non-empty text.
     */
    protected void showMessageDialog(String title, String message, String positiveButton, String negativeButton, DialogInterface.OnClickListener positiveButtonListener, DialogInterface.OnClickListener negativeButtonListener) {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(message);
        if (title == null || title.equalsIgnoreCase("")) {
            builder.setTitle(getResources().getString(R.string.app_name));
        } else {
            builder.setTitle(title);
        }

        builder.setPositiveButton(positiveButton, positiveButtonListener);
        if (negativeButton != null && !negativeButton.isEmpty())
            builder.setNegativeButton(negativeButton, negativeButtonListener);
        builder.create();
        dialog = builder.show();
    }

    /**
     * Cancels any earlier polling and makes a fresh Timer, because a cancelled Timer cannot
     * schedule new tasks. The request asks for a scannable code only when the kik.android package
     * is not installed.
     */
    @OnClick({R.id.kik_login_txt, R.id.kik_login_btn})
    public void loginWithKik() {
        loading(true);
        if (kikTimer != null) {
            kikTimer.cancel();
        }
        kikTimer = new Timer();
        boolean appInstalled = Helper.isAppInstalled(this, "kik.android");
        KikRequest request = new KikRequest();
        request.setKikCode(!appInstalled);

        RestClient.getInstance(this, true).
                getservice().kikAuthorization(request).enqueue(new Callback<KikModel>() {
            @Override
            public void onResponse(Call<KikModel> call, Response<KikModel> response) {
                loading(false);
                if (response.isSuccessful()) {
                    KikModel model = response.body();
                    // When the response is unsuccessful, or the model reports no success, nothing
                    // more happens. The overlay has already been hidden.
                    if (model.isSuccess()) {
                        KikData kikData = model.getKikData();
                        // With the app installed, the returned browser URL is opened. The login
                        // then comes back as a redirect handled by authorizedKik.
                        if (appInstalled) {
                            openKikApp(kikData.getKikBrowser());
                        } else {
                            // The deadline is the current time plus the expiration in seconds
                            // times 1000. Example: expiration 120 gives a deadline 120000 ms from
                            // now.
                            long mFirtsClickTime = System.currentTimeMillis() + (kikData.getExpiration() * 1000);
                            loginKikScreen.startAnimation(animSlideInTop);
                            Glide.with(LoginActivity.this).load(kikData.getKikCodeUrl()).into(imageCode);
                            // Polls immediately and then every 3000 ms on the timer's thread. With
                            // a 120-second expiry, that is about forty polls before openScanKik
                            // cancels the timer.
                            kikTimer.scheduleAtFixedRate(new TimerTask() {
                                @Override
                                public void run() {
                                    openScanKik(mFirtsClickTime, kikData.getCode());
                                }
                            }, 0, 3000);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<KikModel> call, Throwable t) {
                loading(false);
            }
        });
    }

    /**
     * Passed as redirect_uri. The Kik login returns to the app through this URI, and authorizedKik
     * reads the query values.
     */
    public static final String KIK_SSO_REDIRECT_URI = "kwiltkeyapp://sso/login/kik";

    /**
     * Static, so the expected state outlives this instance within the process. The redirect may
     * arrive in a new instance, whose onCreate runs authorizedKik.
     */
    private static String kikSsoState;

    /**
     * Appends a freshly generated state value and the redirect URI to the browser URL, and
     * remembers the state for authorizedKik to compare against.
     */
    public void openKikApp(String kikBrowserUrl) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        Uri baseUri = Uri.parse(kikBrowserUrl);
        String state = Helper.GenerateID();
        kikSsoState = state;
        Uri uri = baseUri.buildUpon().appendQueryParameter("state", state)
                .appendQueryParameter("redirect_uri", KIK_SSO_REDIRECT_URI).build();
        i.setData(uri);
        startActivity(i);
    }

    /**
     * Accepts a redirect only when username and signed_data are present and state equals the
     * remembered value. Any other intent data is ignored.
     */
    public void authorizedKik() {
        Intent launchingIntent = getIntent();
        Uri data = launchingIntent.getData();

        if (data != null) {
            String username = data.getQueryParameter("username");
            String signedData = data.getQueryParameter("signed_data");
            String state = data.getQueryParameter("state");
            String expectedState = kikSsoState;
            if (username != null && signedData != null
                    && expectedState != null && expectedState.equals(state)) {
                // Clearing the state after a match means the same state value cannot be accepted a
                // second time.
                kikSsoState = null;
                Properties config = new Properties();
                config.setProperty("account.type", ACCOUNT_TYPE_KIK);
                config.setProperty("account.emailOptIn", "0");
                config.setProperty("account.identifier", "123456789");
                config.setProperty("account.coordinates.username", username);
                config.setProperty("account.coordinates.password", signedData);
                config.setProperty(THEME_PROPERTY_COLOR, PINK);
                Lifecycle.getInstance().setConfiguration(config);
                Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Create);
                Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Start);
                Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Resume);
            }
        }
    }

    /**
     * Shared by loginWithKik, openScanKik, cancelLoginKik and onDestroy. Each cancels it before
     * replacing it or when polling must stop.
     */
    private Timer kikTimer;

    /**
     * Runs on the timer thread for each tick. Once the deadline passes, it cancels the timer and
     * posts the panel's slide-down to the UI thread instead of polling.
     */
    public void openScanKik(long mFirtsClickTime, String kikCode) {
        if (System.currentTimeMillis() >= mFirtsClickTime) {
            kikTimer.cancel();
            runOnUiThread(() -> loginKikScreen.startAnimation(animSlideOutTop));
            return;
        }
        RestClient.getInstance(this, true).getservice().getKikInfor(kikCode).enqueue(new Callback<KikModel>() {
            @Override
            public void onResponse(Call<KikModel> call, Response<KikModel> response) {
                if (response.isSuccessful()) {
                    KikModel model = response.body();
                    if (model.isSuccess()) {
                        KikData kikData = model.getKikData();
                        String state = kikData.getState();
                        // A pending state leaves the timer running, so the next tick polls again.
                        if ("pending".equalsIgnoreCase(state)) {
                            // keep polling
                        } else if ("expired".equalsIgnoreCase(state)
                                || "failed".equalsIgnoreCase(state)
                                || "denied".equalsIgnoreCase(state)) {
                            // authorization can no longer succeed
                            kikTimer.cancel();
                            loginKikScreen.startAnimation(animSlideOutTop);

                        } else if ("succeeded".equalsIgnoreCase(state)) {
                            kikTimer.cancel();
                            Properties config = new Properties();
                            config.setProperty("account.type", ACCOUNT_TYPE_KIK);
                            config.setProperty("account.emailOptIn", "0");
                            config.setProperty("account.identifier", "123456789");
                            config.setProperty("account.coordinates.username", kikData.getUsername());
                            config.setProperty("account.coordinates.password", kikData.getSignedData());
                            config.setProperty(THEME_PROPERTY_COLOR, PINK);
                            Lifecycle.getInstance().setConfiguration(config);
                            Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Create);
                            Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Start);
                            Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Resume);
                            loginKikScreen.startAnimation(animSlideOutTop);
                        } else {
                            kikTimer.cancel();
                        }
                    } else {
                        kikTimer.cancel();
                    }
                } else {
                    kikTimer.cancel();
                }
            }

            @Override
            public void onFailure(Call<KikModel> call, Throwable t) {
                kikTimer.cancel();
            }
        });
    }

    @BindView(R.id.ll_login_kik)
    LinearLayout loginKikScreen;

    /**
     * Stops polling when a timer exists and slides the code panel away. Its end handler then hides
     * the panel.
     */
    @OnClick(R.id.cancel_login_kik)
    public void cancelLoginKik() {
        if (kikTimer != null) {
            kikTimer.cancel();
        }
        loginKikScreen.startAnimation(animSlideOutTop);
    }

    /**
     * On success, the sign-up config is rebuilt from the fields and stored on Lifecycle without
     * logging in, and the terms screen is opened. Every failure, whatever the error holds, shows
     * the account-exists message.
     */
    @Override
    public void verificationAccountCallback(KwiltServerError error, boolean success) {
        loading(false);
        if (success) {
            Properties config = getConfigurationSignUp();
            if (config != null) {
                Lifecycle.getInstance().setConfiguration(config);
                Intent intent = new Intent(LoginActivity.this, TermsOfUseActivity.class);
                startActivityForResult(intent, TermsOfUseActivity.FINISH_SIGNUP_REQUEST_CODE);
            }
        } else {
            Snackbar.make(passwordLoginEdt, "Account already exists", Snackbar.LENGTH_SHORT).show();
        }
    }
}
