/*
 * Shows the terms of use in a WebView, enables the agree button only while the terms checkbox is
 * checked, and turns an agreement into a created and signed-in account. Tapping agree picks an
 * account-creation operation from the session account's type. Each operation reports back through
 * accountCallback, which either fires Lifecycle events directly or first gathers Facebook or
 * Google sign-in data into a Properties configuration. Lifecycle completions reach
 * lifecycleEventCompleted only between onResume and onPause. A Create or Login completion saves
 * the account to the keychain, applies the pink scheme and opens MainActivity, while a failure
 * hides the loading overlay and re-enables the button.
 */
package com.ixtevio.ui.login;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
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
import com.ixtevio.kwiltkit.R;
import com.ixtevio.kwiltkit.config.Preferences;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServerError;
import com.ixtevio.kwiltkit.kwiltserver.accounts.AccountCallBack;
import com.ixtevio.kwiltkit.kwiltserver.accounts.AccountCreationOperation;
import com.ixtevio.kwiltkit.kwiltserver.accounts.AccountFacebookCreationOperation;
import com.ixtevio.kwiltkit.kwiltserver.accounts.GoogleAccountCreationOperation;
import com.ixtevio.kwiltkit.kwiltserver.accounts.KikAccountCreationOperation;
import com.ixtevio.kwiltkit.kwiltserver.accounts.MicrosoftAccountCreationOperation;
import com.ixtevio.kwiltkit.lifecycle.Lifecycle;
import com.ixtevio.kwiltkit.lifecycle.LifecycleEvent;
import com.ixtevio.kwiltkit.lifecycle.LifecycleEventManager;
import com.ixtevio.kwiltkit.lifecycle.LifecycleListener;
import com.ixtevio.kwiltkit.session.Account;
import com.ixtevio.kwiltkit.session.SessionManager;
import com.ixtevio.kwiltkit.views.styles.ColorSchemeKey;
import com.ixtevio.kwiltkit.views.styles.ColorSchemeManager;
import com.ixtevio.ui.main.MainActivity;
import com.ixtevio.ui.main_menu.Activity.StoreUserPreferences;

import java.util.Properties;

import org.json.JSONObject;

import rx.functions.Action0;
import rx.functions.Action1;

import timber.log.Timber;

/**
 * Acts as the result receiver for every creation operation it starts (AccountCallBack) and as a
 * listener for Lifecycle completions while resumed.
 */
public class TermsOfUseActivity extends AppCompatActivity implements AccountCallBack,
        LifecycleListener {

    protected final static String termOfUse = "file:///android_asset/termsofuse.html";
    public static final String ACCOUNT_CREATED = "Account created.";
    /**
     * Shown both for server error code 1008 and for a Failed lifecycle completion.
     */
    public static final String ACCOUNT_CREATION_FAILED = "Account already exists";
    /**
     * These type strings are compared with Account.getType(); the Google branches compare against
     * an inline "com.google" literal instead of a constant.
     */
    public static final String ACCOUNT_TYPE_FACEBOOK = "com.facebook";
    public static final String ACCOUNT_TYPE_KWILT = "com.ixtevio";
    public static final String ACCOUNT_TYPE_MICROSOFT = "com.microsoft";
    public static final String ACCOUNT_TYPE_KIK = "com.kik";
    /**
     * When a result arrives for this request code with RESULT_OK, onActivityResult passes
     * EXTRA_FINISH_SIGNUP=true back to the caller and closes this screen.
     */
    public static final int FINISH_SIGNUP_REQUEST_CODE = 8080;
    public static final String EXTRA_FINISH_SIGNUP = "finishSignUp";
    /**
     * The toolbar id comes from the companion R class, the overlay and throbber ids from the
     * kwiltkit R class, and the rest from the sample R class; TermsOfUseActivity_ViewBinding fills
     * all five fields.
     */
    @BindView(com.ixtevio.companion.R.id.toolbar) Toolbar toolbar;
    @BindView(com.ixtevio.sample.R.id.terms_of_use_wbview) WebView webView;
    @BindView(com.ixtevio.sample.R.id.agree_btn) AppCompatButton touAgreeButton;
    @BindView(R.id.loading_overlay) RelativeLayout loadingOverlay;
    @BindView(R.id.throbber_img) ImageView throbberImg;
    /**
     * updateAgreeButton derives the button's enabled state from this flag alone, although
     * accountCallback and lifecycleEventCompleted also set it directly.
     */
    private boolean termAgreed;
    /**
     * Passed as emailOptIn to every creation operation and written as "1" or "0" by saveToKeyChain
     * and handleSignInResult.
     */
    private boolean emailOption;
    private boolean isLogged = false;

    public static final String SERVER_ID = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";
    public static final String SCOPE_DRIVE_READ_ONLY = "https://www.googleapis.com/auth/drive.readonly";
    public static final String SCOPE_GOOGLE_PHOTOS = "https://picasaweb.google.com/data/";
    private StoreUserPreferences storeUserPreferences;
    /**
     * Built once in onCreate and used by silentSignOn after a successful Google account creation.
     */
    private GoogleSignInClient mGoogleSigninClient;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.ixtevio.sample.R.layout.activity_login_term_of_use);
        // Must follow setContentView, because the bindings look views up in the inflated layout;
        // before this call every bound field is null.
        ButterKnife.bind(this);

        touAgreeButton.setSupportBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, com.ixtevio.sample.R.color.yellow_main)));

        // With termAgreed false, the updateAgreeButton call below disables the button until the
        // terms checkbox is checked.
        termAgreed = false;
        emailOption = false;

        webView.loadUrl(termOfUse);

        updateAgreeButton();

        // A transparent background lets the layout behind show through the loaded page.
        webView.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));

        // The Google client has to exist before any agree tap, because the success path for
        // "com.google" calls silentSignOn.
        initializeGoogle();
        storeUserPreferences = new StoreUserPreferences();
    }

    /**
     * Requests a server auth code for the client id in the id_token string resource, read-only
     * Drive and Photos Library scopes, and the email. The server auth code later becomes the
     * password coordinate.
     */
    private void initializeGoogle() {
        GoogleSignInOptions gsio = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode(getResources().getString(com.ixtevio.sample.R.string.id_token))
                .requestScopes(new Scope(SCOPE_DRIVE_READ_ONLY), new Scope("https://www.googleapis.com/auth/photoslibrary.readonly"))
                .requestEmail()
                .build();

        mGoogleSigninClient = GoogleSignIn.getClient(this, gsio);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered only while resumed, so completions that arrive while the activity is paused
        // are not delivered here.
        LifecycleEventManager.getInstance().addListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        LifecycleEventManager.getInstance().removeListener(this);
    }

    private void updateAgreeButton() {
        touAgreeButton.setEnabled(termAgreed);
    }

    /**
     * Runs on every checkbox toggle. Unchecking the terms box disables the agree button again.
     */
    @OnCheckedChanged(com.ixtevio.sample.R.id.terms_of_use_chkbx)
    public void onTermsOfUseCheckChanged(boolean checked) {
        termAgreed = checked;
        updateAgreeButton();
    }

    @OnCheckedChanged(com.ixtevio.sample.R.id.email_chkbx)
    public void onEmailOptInCheckChanged(boolean checked) {
        emailOption = checked;
    }

    /**
     * Shows the overlay first. If the session account is null or its type matches no branch, no
     * operation runs and the overlay stays visible.
     */
    @OnClick(com.ixtevio.sample.R.id.agree_btn)
    public void onAgreeClicked() {
        loading(true);

        Account account = SessionManager.getInstance().getAccount();

        if (account != null) {
            // Every branch passes the same Lifecycle username, password and emailOption. Only the
            // operation class differs, and each one reports back through accountCallback on this
            // activity. The Kik branch compares case-insensitively while the others compare
            // exactly.
            if (account.getType().equals(ACCOUNT_TYPE_KWILT)) {
                new AccountCreationOperation(
                        Lifecycle.getInstance().getUserName(),
                        Lifecycle.getInstance().getPassword(),
                        emailOption,
                        this).execute();
            } else if (account.getType().equals(ACCOUNT_TYPE_FACEBOOK)) {
                new AccountFacebookCreationOperation(
                        Lifecycle.getInstance().getUserName(),
                        Lifecycle.getInstance().getPassword(),
                        emailOption,
                        this).execute();
            } else if (account.getType().equals(ACCOUNT_TYPE_MICROSOFT)) {
                new MicrosoftAccountCreationOperation(
                        Lifecycle.getInstance().getUserName(),
                        Lifecycle.getInstance().getPassword(),
                        emailOption,
                        this).execute();
            } else if (account.getType().equals("com.google")) {
                new GoogleAccountCreationOperation(Lifecycle.getInstance().getUserName(),
                        Lifecycle.getInstance().getPassword(),
                        emailOption,
                        this).execute();
            } else if (account.getType().equalsIgnoreCase("com.kik")) {
                new KikAccountCreationOperation(Lifecycle.getInstance().getUserName(),
                        Lifecycle.getInstance().getPassword(),
                        emailOption,
                        this).execute();
            }
        }
    }

    /**
     * Subscribes only to start the request; the success, error and completion callbacks are all
     * empty, so the outcome does not affect this screen.
     */
    private void sendPreferenceToServer(ColorSchemeKey schemeKey, String backgroundColor) {
        storeUserPreferences.execute(this, schemeKey, backgroundColor)
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                    }
                }, new Action0() {
                    @Override
                    public void call() {

                    }
                });
    }

    @Override
    public void accountCallback(KwiltServerError kwiltservererror) {
        // Starts from the success text. Codes 1004 and any other code show the server's own
        // message, while code 1008 shows ACCOUNT_CREATION_FAILED; for example, code 1008 displays
        // "Account already exists".
        String accountCreatedMessage=ACCOUNT_CREATED;
        if(kwiltservererror!=null){
            if(kwiltservererror.code == 1004){
                accountCreatedMessage=kwiltservererror.message;
            } else if(kwiltservererror.code == 1008){
                accountCreatedMessage=ACCOUNT_CREATION_FAILED;
            } else {
                accountCreatedMessage=kwiltservererror.message;
            }
        }
        Snackbar.make(touAgreeButton, accountCreatedMessage, Snackbar.LENGTH_SHORT).show();

        // On success the button stays enabled; on any error it is disabled, although
        // lifecycleEventCompleted re-enables it on Login or Failed.
        touAgreeButton.setEnabled(kwiltservererror ==null);

        // The overlay is hidden only on error. On success it stays until a lifecycle completion
        // hides it or the app moves to MainActivity.
        if (kwiltservererror !=null) {
            loading(false);
        } else {
            Account account = SessionManager.getInstance().getAccount();

            // The Kwilt, Microsoft and Kik types fire Create, Start and Resume in that order, and
            // the Create completion then leads to navigation. These three comparisons ignore case,
            // while the Facebook and Google ones do not.
            if (ACCOUNT_TYPE_KWILT.equalsIgnoreCase(account.getType())) {
                Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Create);
                Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Start);
                Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Resume);
            } else if (ACCOUNT_TYPE_MICROSOFT.equalsIgnoreCase(account.getType())) {
                Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Create);
                Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Start);
                Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Resume);
            } else if (ACCOUNT_TYPE_KIK.equalsIgnoreCase(account.getType())) {
                Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Create);
                Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Start);
                Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Resume);
            } else if (account.getType().equals(ACCOUNT_TYPE_FACEBOOK)) {
                // Without a current Facebook access token, nothing further happens after a
                // successful creation, and the overlay stays shown.
                if (isFacebookLogin()) {
                    GraphRequest request = GraphRequest.newMeRequest(
                            AccessToken.getCurrentAccessToken(),
                            new GraphRequest.GraphJSONObjectCallback() {
                                // Read once when the callback object is built, before the request
                                // runs, and later used as the password coordinate.
                                String accessToken = AccessToken.getCurrentAccessToken().getToken();

                                @Override
                                public void onCompleted(JSONObject object, GraphResponse response) {
                                    // A Graph error is only printed, so no login starts and the
                                    // overlay stays up.
                                    if (response.getError() != null) {
                                        System.out.println("facebook login get result failed");
                                    } else {
                                        String email = object.optString("email");
                                        String id = object.optString("id");

                                        // Email opt-in is fixed at "0" here. The configuration
                                        // goes to doBackgroundLogin instead of setting the
                                        // configuration and firing lifecycle events as the other
                                        // paths do.
                                        Properties configuration = new Properties();
                                        configuration.setProperty("account.type", "com.facebook");
                                        configuration.setProperty("account.emailOptIn", "0");
                                        configuration.setProperty("account.identifier", "" + id);
                                        configuration.setProperty("account.coordinates.username", email);
                                        configuration.setProperty("account.coordinates.password", accessToken);
                                        configuration.setProperty("kwilt.theme.color", "pink");
                                        LifecycleEventManager.getInstance().doBackgroundLogin(configuration);
                                    }
                                }
                            });
                    Bundle parameters = new Bundle();
                    // Asks for id, name and email, but only id and email are read; optString
                    // yields an empty string for a missing field.
                    parameters.putString("fields", "id,name,email");
                    request.setParameters(parameters);
                    request.executeAsync();

                }
            } else if (account.getType().equals("com.google")) {
                silentSignOn();
            }
        }
    }

    /**
     * silentSignIn can return a task that is already complete, so it is handled at once; otherwise
     * loginWithGoogle runs from the completion listener.
     */
    public void silentSignOn() {
        Task<GoogleSignInAccount> task = mGoogleSigninClient.silentSignIn();
        if (task.isComplete()) {
            loginWithGoogle(task);
        } else {
            task.addOnCompleteListener(task1 -> TermsOfUseActivity.this.loginWithGoogle(task1));
        }
    }

    /**
     * getResult throws ApiException when sign-in failed. On success this builds the same
     * configuration as handleSignInResult, but with emailOptIn fixed at "0", and then fires the
     * lifecycle events instead of running a creation operation.
     */
    private void loginWithGoogle(Task<GoogleSignInAccount> completedTask) {
        Timber.d("handleSignInResult:  Called.  Task: %s", completedTask);
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            Log.d(getClass().getSimpleName(), account.getEmail());
            Log.d(getClass().getSimpleName(), "Google server authCode received");
            Properties configuration = new Properties();
            configuration.setProperty("account.type", "com.google");
            configuration.setProperty("account.emailOptIn", "0");
            configuration.setProperty("account.identifier", account.getId());
            configuration.setProperty("account.coordinates.username", account.getEmail());

            // The server auth code serves as the password coordinate.
            configuration.setProperty("account.coordinates.password",  account.getServerAuthCode());
            configuration.setProperty("kwilt.theme.color", "pink");

            Lifecycle.getInstance().setConfiguration(configuration);
            Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Create);
            Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Start);
            Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Resume);

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Timber.w(e, "signInResult:  Failed.  Code: %s", e.getStatusCode());
            // A sign-in the user cancelled shows nothing. Any other status code is turned into its
            // name and formatted into the google_login_error_occurred string.
            if (e.getStatusCode() != GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                String statusCodString = GoogleSignInStatusCodes.getStatusCodeString(e.getStatusCode());
                Toast.makeText(TermsOfUseActivity.this, String.format(getString(com.ixtevio.sample.R.string.google_login_error_occurred), statusCodString), Toast.LENGTH_LONG).show();
            }
        }
    }
    private boolean isFacebookLogin() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    /**
     * Left empty: this screen reacts only to completed events.
     */
    @Override
    public void lifecycleEvent(LifecycleEvent lifecycleEvent) {

    }

    /**
     * View changes are posted through runOnUiThread, while the preference, keychain, login and
     * startActivity calls run on whichever thread delivers the completion. For example, Create
     * shows the overlay, saves data, calls SessionManager.login and opens MainActivity; Failed
     * hides the overlay, re-enables the button and shows the failure snackbar.
     */
    @Override
    public void lifecycleEventCompleted(LifecycleEvent lifecycleEvent) {
        Log.d("ART_TAG","lifecycleEventCompleted " + lifecycleEvent);
        if (lifecycleEvent == LifecycleEvent.Login || lifecycleEvent == LifecycleEvent.Create) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loading(true);
                }
            });

            // Setting Kwilt Account flag
            Preferences.getInstance().createNewAccount("kwilt.account", true);
            Preferences.getInstance().setTutorial("kwilt.tutorial", true);
            saveToKeyChain();
            // Only Create calls SessionManager.login; a Login completion goes straight to
            // MainActivity.
            if (lifecycleEvent == LifecycleEvent.Create) {
                SessionManager.getInstance().login();
            }
            Intent activity = new Intent(this, MainActivity.class);
            activity.putExtra("displayTutorial", true);
            // Clearing the task removes this activity and the rest of the back stack, so Back from
            // MainActivity cannot return to sign-up.
            activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(activity);
        }

        // For Login, the show and hide runnables are posted in that order, so the overlay ends up
        // hidden.
        if (lifecycleEvent == LifecycleEvent.Login || lifecycleEvent == LifecycleEvent.Failed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loading(false);
                    touAgreeButton.setEnabled(true);
                }
            });
        }

        if (lifecycleEvent == LifecycleEvent.Failed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loading(false);

                    Snackbar.make(touAgreeButton, ACCOUNT_CREATION_FAILED, Snackbar.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Hides the overlay and discards any configuration stored by a sign-in before closing the
     * screen.
     */
    @Override
    public void onBackPressed() {
        loading(false);
        Lifecycle.getInstance().clearConfiguration();
        finish();
    }

    /**
     * Stores the account's type, identifier, opt-in and coordinates, and writes the placeholder
     * user id "INVALID" to both the keychain and the Account. The theme steps below run even when
     * the account is null.
     */
    private void saveToKeyChain() {
        Account account = SessionManager.getInstance().getAccount();
        if (account != null) {
            KeychainUtils.saveToKeychain(getApplicationContext(), "account.type", account.getType());
            KeychainUtils.saveToKeychain(getApplicationContext(), "account.identifier", account.getIdentifier());
            KeychainUtils.saveToKeychain(getApplicationContext(), "account.userId", "INVALID");
            KeychainUtils.saveToKeychain(getApplicationContext(), "account.emailOptIn", emailOption? "1" : "0");
            KeychainUtils.saveToKeychain(getApplicationContext(), "account.coordinates.username", account.getCoordinates().get("account.coordinates.username"));
            KeychainUtils.saveToKeychain(getApplicationContext(), "account.coordinates.password", account.getCoordinates().get("account.coordinates.password"));
            account.setEmailOptIn(emailOption);
            account.setUserId("INVALID");
        }
        // Color.WHITE is 0xFFFFFFFF, which is -1 as an int, so getBackgroundColorName(-1) returns
        // "white" to match the background set just after.
        sendPreferenceToServer(ColorSchemeKey.Pink, getBackgroundColorName(-1));
        ColorSchemeManager.INSTANCE.setCurrentSchemeByKey(ColorSchemeKey.Pink, this);
        ColorSchemeManager.INSTANCE.setBackgroundColor(this, "white");
        // Reads the scheme name back after setting it, so the keychain holds whatever name the
        // Pink scheme reports.
        KeychainUtils.saveToKeychain(this, "kwilt.theme.color",ColorSchemeManager.INSTANCE.getCurrentScheme(this).getName());
    }

    /**
     * The throbber's background must be an AnimationDrawable; any other drawable makes these casts
     * throw ClassCastException.
     */
    private void loading(boolean show) {
        loadingOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            ((AnimationDrawable) throbberImg.getBackground()).start();
        } else {
            ((AnimationDrawable) throbberImg.getBackground()).stop();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 500 is the Google sign-in request
        if (requestCode == 500) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        } else if (requestCode == FINISH_SIGNUP_REQUEST_CODE && resultCode == RESULT_OK) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_FINISH_SIGNUP, true);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Unlike loginWithGoogle, this uses the checkbox opt-in, stores the configuration and runs
     * GoogleAccountCreationOperation. accountCallback then calls silentSignOn on success to finish
     * the login.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        Timber.d("handleSignInResult:  Called.  Task: %s", completedTask);
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            Properties configuration = new Properties();
            configuration.setProperty("account.type", "com.google");
            configuration.setProperty("account.emailOptIn", (emailOption ? "1" : "0"));
            configuration.setProperty("account.identifier", account.getId());
            configuration.setProperty("account.coordinates.username", account.getEmail());
            configuration.setProperty("account.coordinates.password", account.getServerAuthCode());

            configuration.setProperty("kwilt.theme.color","pink");

            Lifecycle.getInstance().setConfiguration(configuration);

            new GoogleAccountCreationOperation(
                    Lifecycle.getInstance().getUserName(),
                    Lifecycle.getInstance().getPassword(),
                    emailOption,
                    this).execute();
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Timber.w(e, "handleSignInResult:  Failed.  Code: %s", e.getStatusCode());
            if (e.getStatusCode() != GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                String statusCodString = GoogleSignInStatusCodes.getStatusCodeString(e.getStatusCode());
                Toast.makeText(TermsOfUseActivity.this, String.format(getString(com.ixtevio.sample.R.string.google_login_error_occurred), statusCodString), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The toolbar's home item closes the screen; every other item goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps an ARGB color int to a name that sendPreferenceToServer sends. Anything other than
     * white, light gray or dark gray maps to "black"; for example, Color.RED gives "black".
     */
    public String getBackgroundColorName(int color) {
        String backgroundColor = "black";
        switch (color) {
            case Color.WHITE:
                backgroundColor = "white";
                break;
            case Color.LTGRAY:
                backgroundColor = "light_grey";
                break;
            case Color.DKGRAY:
                backgroundColor = "dark_grey";
                break;
        }
        return backgroundColor;
    }
}
