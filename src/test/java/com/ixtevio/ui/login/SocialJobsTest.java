package com.ixtevio.ui.login;

import static com.ixtevio.ui.login.AccountJobsTest.click;
import static com.ixtevio.ui.login.AccountJobsTest.settle;
import static com.ixtevio.ui.login.AccountJobsTest.waitFor;
import static com.ixtevio.ui.login.AccountJobsTest.waitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;

import com.facebook.FacebookActivity;
import com.facebook.login.LoginManager;
import com.ixtevio.Start;
import com.ixtevio.companion.R;
import com.ixtevio.kwiltkit.Helper.KeychainUtils;
import com.ixtevio.kwiltkit.session.SessionManager;
import com.ixtevio.stubs.cloud.CloudServer;
import com.ixtevio.stubs.facebook.FacebookStandIn;
import com.ixtevio.stubs.google.GoogleStandIn;
import com.ixtevio.testing.Host;
import com.ixtevio.ui.main.MainActivity;
import com.ixtevio.ui.main_menu.Activity.ShareTheLoveActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Signing up and in with Facebook and up with Google, and recommending the app on Facebook, on
 * the Facebook, Google and cloud stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {

    private static int users;

    /**
     * Runs before every test, so each one starts on a Host set up with the default media and
     * signed-in services.
     */
    @Before
    public void up() throws Exception {
        Host.up(Host.DEFAULT_MEDIA);
        Host.signInServices();
    }

    /** Ends the session as the app's logout does (Facebook and Google too), keychain gone. */
    @After
    public void down() {
        AccountJobsTest.restart();
        LoginManager.getInstance().logOut();
        // The keychain is cleared after logout, so a later launch in the same test starts with no
        // saved account.
        KeychainUtils.clearKeychain(RuntimeEnvironment.getApplication());
    }

    @Test
    public void signUpThenSignInWithFacebook() {
        // The sign-up path is create account, then the Facebook sign-up button; the terms box must
        // be ticked before agree leads to MainActivity.
        FacebookStandIn.User fay = Host.facebook.addUser("Fay", "fay" + (++users) + "@example.com");
        Activity login = Start.launch();
        click(login, R.id.create_kwilt_account);
        click(login, R.id.facebook_signup_btn);
        facebookApp(login, fay);
        Activity terms = waitStarted(login, TermsOfUseActivity.class);
        click(terms, R.id.terms_of_use_chkbx);
        click(terms, R.id.agree_btn);
        waitStarted(terms, MainActivity.class);
        // The session is polled rather than read once, as MainActivity having started does not by
        // itself show the session is set.
        waitFor(() -> !SessionManager.getInstance().isLoggedOut());
        // The Graph API's "me" named the user: their Facebook id is the account's identifier.
        assertEquals(fay.id, SessionManager.getInstance().getAccount().getIdentifier());
        // Exactly one cloud account holds Fay's token; the same check after signing in again shows
        // sign-in reused it rather than making a second.
        assertEquals(1, facebookAccounts(fay));

        // Logs out mid-test so the same user can sign in; the @After method runs again at the end.
        down();
        login = Start.launch();
        click(login, R.id.facebook_login_btn);
        facebookApp(login, fay);
        waitStarted(login, MainActivity.class);
        assertEquals("com.facebook", SessionManager.getInstance().getAccount().getType());
        assertEquals(1, facebookAccounts(fay));
    }

    /** Cancelled in the Facebook app, or a token Facebook no longer honours: no session, the sign-in screen stays. */
    @Test
    public void facebookCancelledOrTokenRefused_staysOnSignIn() {
        FacebookStandIn.User gone = Host.facebook.addUser("Gus", "gus" + (++users) + "@example.com");
        Activity login = Start.launch();
        click(login, R.id.facebook_login_btn);
        // With no user the Facebook app answers RESULT_CANCELED with no data, and the overlay must
        // already be hidden with no waiting.
        facebookApp(login, null);
        assertEquals(View.GONE, login.findViewById(R.id.loading_overlay).getVisibility());

        Host.facebook.revoke(gone);
        click(login, R.id.facebook_login_btn);
        facebookApp(login, gone);
        waitFor(() -> login.findViewById(R.id.loading_overlay).getVisibility() == View.GONE);
        settle(500);
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(SessionManager.getInstance().isLoggedOut());
    }

    @Test
    public void signUpWithGoogle() {
        GoogleStandIn.Account gina = Host.google.addAccount("gina" + (++users) + "@example.com");
        Activity login = Start.launch();
        click(login, R.id.create_kwilt_account);
        click(login, R.id.google_signup_btn);
        // Peeking leaves the intent on the queue, so the next call can still check its request
        // code; the result then carries the chosen account.
        Intent request = shadowOf(login).peekNextStartedActivity();
        assertEquals(LoginActivity.REQUEST_CODE_GOOGLE_SIGN_IN, shadowOf(login).getNextStartedActivityForResult().requestCode);
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, Host.google.choose(gina));
        Activity terms = waitStarted(login, TermsOfUseActivity.class);
        click(terms, R.id.terms_of_use_chkbx);
        // Ticking the email box is what makes the cloud account's emailOptIn true at the end.
        click(terms, R.id.email_chkbx);
        click(terms, R.id.agree_btn);
        waitStarted(terms, MainActivity.class);
        waitFor(() -> !SessionManager.getInstance().isLoggedOut());
        assertEquals("com.google", SessionManager.getInstance().getAccount().getType());
        CloudServer.Account made = null;
        // Keeps the last cloud account whose identifier is Gina's server auth code.
        for (CloudServer.Account a : Host.cloud.getAccounts()) if (gina.serverAuthCode.equals(a.oauthIdentifier)) made = a;
        assertNotNull(made);
        assertEquals("google", made.oauthClass);
        assertTrue(made.emailOptIn);
    }

    @Test
    public void recommendOnFacebook() {
        FacebookStandIn.User fay = Host.facebook.addUser("Fay", "fan" + (++users) + "@example.com");
        // The cloud account exists in advance with Fay's token as identifier, so the Facebook
        // login signs in and MainActivity follows with no terms screen.
        CloudServer.Account account = Host.cloud.addAccount(fay.email, null);
        account.oauthClass = "facebook";
        account.oauthIdentifier = fay.token;
        Activity login = Start.launch();
        click(login, R.id.facebook_login_btn);
        facebookApp(login, fay);
        Activity main = waitStarted(login, MainActivity.class);
        Activity love = AccountJobsTest.drawer(main, main.getString(R.string.drawer_share_the_love));
        ExpandableListView list = love.findViewById(R.id.shareList);
        // Measuring and laying out at 480 by 4000 creates the rows as children; without layout,
        // getChildAt would find nothing.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // Group 0, child 0 is the Facebook row; its flat position serves as a child index because
        // the list is laid out from the top with no scroll.
        int facebookRow = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        list.performItemClick(list.getChildAt(facebookRow), facebookRow, 0);
        Intent toSdk = next(FacebookActivity.class.getName());
        Activity sdk = forResult(love, toSdk);
        // Facebook's share page: the user presses "Post".
        WebView page = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, Host.facebook.post(shadowOf(page).getLastLoadedUrl())));
        settle(300);
        // Handing the SDK's result back to the share screen is what leads to the facebook_post
        // toast awaited next.
        shadowOf(love).receiveResult(toSdk, shadowOf(sdk).getResultCode(), shadowOf(sdk).getResultIntent());
        waitFor(() -> love.getString(R.string.facebook_post).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, fay.posts.size());
        assertEquals(ShareTheLoveActivity.SHARE_LINK, fay.posts.get(0).get("link"));
    }

    // ---- the phone's part ----

    /**
     * The Facebook SDK's sign-in screen, which the sign-in screen started for a result, hands over
     * to the Facebook app; the user approves there as this user (or cancels when null), and the
     * answers go back as the phone returns results.
     */
    private static void facebookApp(Activity from, FacebookStandIn.User user) {
        Intent toSdk = next(FacebookActivity.class.getName());
        Activity sdk = forResult(from, toSdk);
        // The SDK screen starts the Facebook app's ProxyAuth; next passes over any other screens
        // started meanwhile.
        Intent toApp = next("com.facebook.katana.ProxyAuth");
        shadowOf(sdk).receiveResult(toApp, user == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                user == null ? null : Host.facebook.approve(toApp, user));
        settle(300);
        // Once it gets the app's answer the SDK screen finishes itself, having set the result that
        // is then forwarded to the caller.
        assertTrue(sdk.isFinishing());
        shadowOf(from).receiveResult(toSdk, shadowOf(sdk).getResultCode(), shadowOf(sdk).getResultIntent());
        settle(300);
    }

    /** The next screen started of this class, passing over others. */
    private static Intent next(String className) {
        Intent next;
        do {
            // Each call removes an intent from the queue of all screens started in the
            // application, so skipped ones are gone; an empty queue fails the assertion with the
            // wanted class name.
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertNotNull("nothing started " + className, next);
        } while (!className.equals(next.getComponent().getClassName()));
        return next;
    }

    /** Shows the SDK's screen started for a result, with its caller known, as the phone does. */
    private static Activity forResult(Activity caller, Intent intent) {
        ActivityController<FacebookActivity> controller = Robolectric.buildActivity(FacebookActivity.class, intent);
        // The caller is set before setup, so it is already known while the SDK screen is being
        // created.
        shadowOf(controller.get()).setCallingActivity(caller.getComponentName());
        Activity shown = controller.setup().get();
        settle(300);
        return shown;
    }

    /**
     * Depth-first search returning the first WebView in the tree, or null; the loop runs only over
     * a ViewGroup's children.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Counts cloud accounts with oauth class "facebook" whose identifier is the user's token; 1
     * means one account, 2 would mean a second sign-up.
     */
    private static int facebookAccounts(FacebookStandIn.User user) {
        int n = 0;
        for (CloudServer.Account a : Host.cloud.getAccounts()) if ("facebook".equals(a.oauthClass) && user.token.equals(a.oauthIdentifier)) n++;
        return n;
    }
}
