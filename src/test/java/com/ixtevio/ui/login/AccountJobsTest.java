package com.ixtevio.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.ixtevio.Start;
import com.ixtevio.companion.R;
import com.ixtevio.kwiltkit.Helper.KeychainUtils;
import com.ixtevio.kwiltkit.config.Configuration;
import com.ixtevio.kwiltkit.config.Preferences;
import com.ixtevio.kwiltkit.session.SessionManager;
import com.ixtevio.kwiltkit.views.styles.ColorSchemeKey;
import com.ixtevio.kwiltkit.views.styles.ColorSchemeManager;
import com.ixtevio.stubs.cloud.CloudServer;
import com.ixtevio.testing.Host;
import com.ixtevio.ui.main.MainActivity;
import com.ixtevio.ui.main_menu.Activity.AccountChangePassword;
import com.ixtevio.ui.main_menu.Activity.ThemeActivity;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The account jobs from the sign-in screen, as a user does them, on the cloud stand-in: create an
 * account, sign in, skip, and the rules and errors those rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private static int users;

    @Before
    public void up() throws Exception {
        Host.up(Host.DEFAULT_MEDIA);
    }

    /** Ends the session the way the app does at the end, so the next test starts as a fresh launch. */
    @After
    public void down() {
        // A Snackbar still current (e.g. the terms screen's "account created") would hold back the next test's: let it time out and go.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Leaves SessionManager logged out with no account but keeps the keychain, which is what
        // lets restart model a new process that still finds the saved sign-in.
        Host.endSession();
    }

    @Test
    public void createAccountWithEmail() {
        String email = newEmail();
        Activity login = Start.launch();
        // The first button opens the create choices and the second shows the e-mail sign-up form,
        // which assertShown then checks together with all its parents.
        click(login, R.id.create_kwilt_account);
        click(login, R.id.create_account);
        assertShown(login, R.id.ll_create_acount);
        type(login, R.id.email_edt, email);
        type(login, R.id.password_edt, "secret12");
        type(login, R.id.pass_confirm_edt, "secret12");
        click(login, R.id.btn_sign_up);
        Activity terms = waitStarted(login, TermsOfUseActivity.class);
        // The terms screen's agree button stays off until the checkbox is ticked on the next line.
        assertFalse(terms.findViewById(R.id.agree_btn).isEnabled());
        click(terms, R.id.terms_of_use_chkbx);
        click(terms, R.id.agree_btn);
        Activity main = waitStarted(terms, MainActivity.class);
        CloudServer.Account account = Host.cloud.findAccount(email);
        assertNotNull(account);
        assertEquals("secret12", account.password);
        assertFalse(SessionManager.getInstance().isLoggedOut());
        assertTrue(main instanceof MainActivity);
    }

    @Test
    public void signInWithEmail_wrongPasswordStays() {
        String email = newEmail();
        Host.cloud.addAccount(email, "secret12");
        Activity login = Start.launch();
        click(login, R.id.your_email_login);
        assertShown(login, R.id.ll_user_email_login);
        type(login, R.id.email_login_edt, email);
        type(login, R.id.password_login_edt, "wrong123");
        click(login, R.id.btn_email_login);
        // Waiting for the message to leave as well keeps it from holding back the next message on
        // this screen.
        shownThenGone(login, "Wrong password.");
        // No screen may start after a refused password; the e-mail form must still be on the
        // screen.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertShown(login, R.id.ll_user_email_login);

        // Only the password is retyped; the e-mail field keeps the address typed above.
        type(login, R.id.password_login_edt, "secret12");
        click(login, R.id.btn_email_login);
        waitStarted(login, MainActivity.class);
        assertFalse(SessionManager.getInstance().isLoggedOut());
    }

    @Test
    public void skipSignIn() {
        Activity main = Start.skip(Start.launch());
        assertTrue(main instanceof MainActivity);
        // Skipping reaches the main screen while SessionManager still reports logged out.
        assertTrue(SessionManager.getInstance().isLoggedOut());
    }

    @Test
    public void changePassword() {
        String email = newEmail();
        Host.cloud.addAccount(email, "secret12");
        Activity main = signIn(email, "secret12");
        Activity account = drawer(main, "Account");
        ExpandableListView rows = account.findViewById(R.id.accountList);
        // The third row of the account list (position 2) is the one that opens the change-password
        // screen.
        rows.performItemClick(rows.getChildAt(2), 2, 0);
        Activity change = waitStarted(account, AccountChangePassword.class);
        type(change, R.id.currPass, "wrong123");
        // The wrong current password shows the warning as soon as it is typed, without pressing
        // anything.
        assertShown(change, R.id.incorrectPassword);
        type(change, R.id.currPass, "secret12");
        type(change, R.id.newPass, "better34");
        type(change, R.id.retypePass, "better34");
        // A new password changed after retyping no longer matches, so Save is off until it does.
        type(change, R.id.newPass, "other567");
        assertFalse(change.findViewById(R.id.saveButton).isEnabled());
        type(change, R.id.newPass, "better34");
        click(change, R.id.saveButton);
        shownThenGone(change, "Password updated.");
        assertEquals("better34", Host.cloud.findAccount(email).password);
        assertEquals("better34", KeychainUtils.getFromKeychain(change, "account.coordinates.password", null));
    }

    @Test
    public void logOut_andSignedInUserStartsOnMain() {
        String email = newEmail();
        Host.cloud.addAccount(email, "secret12");
        signIn(email, "secret12");
        // restart keeps the keychain, so the launch below finds the saved sign-in and goes on to
        // the main screen without any typing.
        restart();
        Activity login = Start.launch();
        Activity main = waitStarted(login, MainActivity.class);
        // The sign-in from the keychain finishes in the background after the main screen is built,
        // so the test waits for it.
        waitFor(() -> !SessionManager.getInstance().isLoggedOut());

        // "Log out" opens a confirmation dialog rather than a screen, so drawer returns null here.
        drawer(main, "Log out");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(500);
        waitFor(() -> SessionManager.getInstance().isLoggedOut());
        assertNull(SessionManager.getInstance().getAccount());
        // After logging out the saved user name is gone, so the lookup falls back to the given
        // default "INVALID".
        assertEquals("INVALID", KeychainUtils.getFromKeychain(main, "account.coordinates.username", "INVALID"));
        restart();
        login = Start.launch();
        // With no saved sign-in, a fresh launch starts no screen and stays on the sign-in screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void signInWithGoogle() throws Exception {
        // An account with no password, linked to the Google identity whose server auth code the
        // result below carries.
        CloudServer.Account account = Host.cloud.addAccount("gina@example.com", null);
        account.oauthClass = "google";
        account.oauthIdentifier = "google-code-" + (++users);
        Activity login = Start.launch();
        click(login, R.id.google_login_btn);
        // The request is peeked, not taken, because receiveResult needs the same intent.
        Intent request = shadowOf(login).peekNextStartedActivity();
        assertEquals(500, shadowOf(login).getNextStartedActivityForResult().requestCode);
        // Google's sign-in screen answers with the signed-in account and its server auth code.
        Intent result = new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zab(
                "{\"id\":\"g" + users + "\",\"email\":\"gina@example.com\",\"serverAuthCode\":\"" + account.oauthIdentifier
                        + "\",\"expirationTime\":" + (System.currentTimeMillis() / 1000 + 3600)
                        + ",\"obfuscatedIdentifier\":\"g" + users + "\",\"grantedScopes\":[\"email\"]}"));
        // The result's JSON sets an expiry one hour ahead in seconds (the current time divided by
        // 1000, plus 3600), so the account is not expired when the app reads it.
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, result);
        waitStarted(login, MainActivity.class);
        // An OAuth sign-in is kept under its own account type, not the e-mail one.
        assertEquals("com.google", SessionManager.getInstance().getAccount().getType());
        assertFalse(SessionManager.getInstance().isLoggedOut());
    }

    @Test
    public void signUpWithMicrosoft() {
        Activity login = Start.launch();
        click(login, R.id.miscrosoft_login_ntn);
        // Peeked so the web screen's result can later be handed back for this very request.
        Intent request = shadowOf(login).peekNextStartedActivity();
        Activity microsoft = waitStarted(login, MicroSoftActivity.class);
        WebView page = (WebView) ((ViewGroup) microsoft.findViewById(android.R.id.content)).getChildAt(0);
        // The page's first load sets the URL from which the callback address is built.
        waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        // The user signs in on the Microsoft page, which then goes to the server's callback address.
        String callback = shadowOf(page).getLastLoadedUrl().replace("/authorize", "/callback") + "?code=ms-" + (++users);
        // The client takes over the callback address (returns true) and finishes the web screen
        // with its result.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, callback));
        assertTrue(microsoft.isFinishing());
        // Hands the finished screen's result code and intent back to the sign-in screen, as
        // Android does when such a screen closes.
        shadowOf(login).receiveResult(request, shadowOf(microsoft).getResultCode(), shadowOf(microsoft).getResultIntent());
        // A first sign-up through the web page goes through the terms screen, like an e-mail
        // sign-up.
        Activity terms = waitStarted(login, TermsOfUseActivity.class);
        click(terms, R.id.terms_of_use_chkbx);
        click(terms, R.id.agree_btn);
        waitStarted(terms, MainActivity.class);
        waitFor(() -> !SessionManager.getInstance().isLoggedOut());
        int made = 0;
        // Exactly one account must have been made, linked by the full callback address as its
        // identifier.
        for (CloudServer.Account a : Host.cloud.getAccounts()) if ("microsoft".equals(a.oauthClass) && callback.equals(a.oauthIdentifier)) made++;
        assertEquals(1, made);
    }

    @Test
    public void signInWithKikCode_thenCodeExpires() {
        kikAccount("kimmy");
        Activity login = Start.launch();
        click(login, R.id.kik_login_btn);
        waitFor(() -> Host.cloud.latestKikCode() != null);
        settle(500);
        assertShown(login, R.id.ll_login_kik);
        waitFor(() -> ((ImageView) login.findViewById(R.id.image_scan_code)).getDrawable() != null);
        // The user scans the code with the Kik app and approves; the next poll signs in.
        Host.cloud.kikApprove(Host.cloud.latestKikCode(), "kimmy");
        waitStarted(login, MainActivity.class);
        assertEquals("com.kik", SessionManager.getInstance().getAccount().getType());

        // The keychain is cleared, so the next launch stays on the sign-in screen rather than
        // signing in again.
        restartSignedOut();
        // With a 2-second expiry and no approval, the code panel is shown and then hidden again
        // once the code runs out.
        Host.cloud.kikExpirationSeconds = 2;
        try {
            Activity again = Start.launch();
            click(again, R.id.kik_login_btn);
            waitFor(() -> again.findViewById(R.id.ll_login_kik).getVisibility() == View.VISIBLE);
            waitFor(() -> again.findViewById(R.id.ll_login_kik).getVisibility() == View.GONE);
            assertTrue(SessionManager.getInstance().isLoggedOut());
        } finally {
            Host.cloud.kikExpirationSeconds = 120;
        }
    }

    @Test
    public void signInWithKikApp_deepLinkBack() {
        kikAccount("kikker");
        PackageInfo kik = new PackageInfo();
        kik.packageName = "kik.android";
        kik.applicationInfo = new ApplicationInfo();
        kik.applicationInfo.packageName = kik.packageName;
        // With the other app installed, the sign-in opens it through a link instead of showing a
        // code.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(kik);
        Activity login = Start.launch();
        click(login, R.id.kik_login_btn);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Uri toKik = shadowOf(login).getNextStartedActivity().getData();
        assertTrue(toKik.toString().startsWith(Host.cloud.getBaseUrl() + "/sso/kik/authorize/"));
        // Kik confirms and sends the user back through the app's redirect address.
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(toKik.getQueryParameter("redirect_uri")).buildUpon()
                .appendQueryParameter("username", "kikker").appendQueryParameter("signed_data", "signed")
                .appendQueryParameter("state", toKik.getQueryParameter("state")).build());
        // Resolution goes through the manifest's intent filters, so this checks that the redirect
        // address reaches LoginActivity.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(back, 0);
        assertEquals(LoginActivity.class.getName(), target.activityInfo.name);
        back.setClassName(RuntimeEnvironment.getApplication(), target.activityInfo.name);
        // A new LoginActivity built from the link intent, as Android starts it when the redirect
        // comes back.
        Activity relaunched = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
        waitStarted(relaunched, MainActivity.class);
        assertEquals("kikker", SessionManager.getInstance().getAccount().getCoordinates().get("account.coordinates.username"));
    }

    @Test
    public void forgotPassword_newPasswordSignsIn() {
        String email = newEmail();
        Host.cloud.addAccount(email, "secret12");
        Activity login = Start.launch();
        click(login, R.id.your_email_login);
        type(login, R.id.email_login_edt, email);
        click(login, R.id.forgot_your_password);
        Activity reset = waitStarted(login, ResetPasswordActivity.class);
        // The reset screen is prefilled with the address typed on the sign-in form.
        assertEquals(email, ((EditText) reset.findViewById(R.id.reset_email)).getText().toString());
        click(reset, R.id.reset_send);
        waitFor(() -> Host.visibleTexts(reset.getWindow().getDecorView())
                .contains(reset.getString(R.string.reset_password_sent)));
        CloudServer.Account account = Host.cloud.findAccount(email);
        // The user follows the mailed link and chooses a new password.
        assertTrue(Host.cloud.resetPassword(account, account.resetCode, "fresh123"));
        restart();
        // The helper asserts that the main screen starts and the session is signed in with the new
        // password.
        signIn(email, "fresh123");
    }

    @Test
    public void appearanceAndAccountPreferences() {
        String email = newEmail();
        CloudServer.Account account = Host.cloud.addAccount(email, "secret12");
        account.preferences.put("theme.color", "Teal");
        account.emailOptIn = true;
        Activity main = signIn(email, "secret12");
        waitFor(() -> ColorSchemeManager.INSTANCE.getCurrentScheme(main).getKey() == ColorSchemeKey.Teal);
        // The sign-in's profile read (GetEmailOptInOperation) has stored the account's opt-in.
        waitFor(() -> "1".equals(KeychainUtils.getFromKeychain(main, "account.emailOptIn", "0")));

        Activity appearance = drawer(main, "Appearance");
        ExpandableListView rows = appearance.findViewById(R.id.preference_list);
        // An ExpandableListView creates its row views only during layout, so it is measured and
        // laid out before getChildAt is used.
        layOut(rows);
        rows.performItemClick(rows.getChildAt(1), 1, 0);
        Activity theme = waitStarted(appearance, ThemeActivity.class);
        ListView colours = (ListView) ((ViewGroup) theme.findViewById(android.R.id.content)).getChildAt(0);
        // The click position is the enum ordinal, so the colour list's order is taken to follow
        // ColorSchemeKey.
        colours.performItemClick(null, ColorSchemeKey.Purple.ordinal(), 0);
        assertTrue(theme.isFinishing());
        assertEquals(ColorSchemeKey.Purple, ColorSchemeManager.INSTANCE.getCurrentScheme(main).getKey());
        waitFor(() -> "Purple".equals(account.preferences.get("theme.color")));

        rows.performItemClick(rows.getChildAt(2), 2, 0);
        settle(300);
        Dialog columns = ShadowDialog.getLatestDialog();
        ((NumberPicker) columns.findViewById(R.id.numberPicker)).setValue(4);
        columns.findViewById(R.id.btn_done).performClick();
        settle(300);
        assertEquals(4, Preferences.getInstance().getColumnNumber());

        layOut(rows);
        boolean showSource = Preferences.getInstance().getShowItemSource();
        ((CompoundButton) rows.getChildAt(3).findViewById(R.id.simple_switch)).performClick();
        // Tapping the switch flips the stored show-source setting, whatever it was before.
        assertEquals(!showSource, Preferences.getInstance().getShowItemSource());

        CompoundButton optIn = rows.getChildAt(6).findViewById(R.id.simple_switch);
        assertTrue(optIn.isChecked());
        optIn.performClick();
        waitFor(() -> !account.emailOptIn);

        // The fifth row clears the cache and reports it with a toast rather than a screen.
        rows.getChildAt(4).performClick();
        waitFor(() -> appearance.getString(R.string.cache_successfully_cleared).equals(ShadowToast.getTextOfLatestToast()));

        // The picked colour holds at the next start, once the account's preferences are loaded, and at a new sign-in.
        restart();
        Activity again = waitStarted(Start.launch(), MainActivity.class);
        // The colour is checked only after the background sign-in has loaded the account's
        // preferences, since the launch itself comes before that.
        waitFor(() -> !SessionManager.getInstance().isLoggedOut() && "Purple".equals(Preferences.getInstance().getAccountPreference(
                SessionManager.getInstance().getAccount(), Configuration.CONFIG_KEY_PREFERENCES_THEME_COLOR, null)));
        assertEquals(ColorSchemeKey.Purple, ColorSchemeManager.INSTANCE.getCurrentScheme(again).getKey());
        // A signed-out restart and a full sign-in show that the colour comes back from the server,
        // not from the kept keychain.
        restartSignedOut();
        Activity signedIn = signIn(email, "secret12");
        waitFor(() -> ColorSchemeManager.INSTANCE.getCurrentScheme(signedIn).getKey() == ColorSchemeKey.Purple);
    }

    /** The kept sign-in no longer holds (password changed elsewhere): the app starts signed out and offers "Log in". */
    @Test
    public void keptSignInRefused_startsSignedOut() {
        String email = newEmail();
        Host.cloud.addAccount(email, "secret12");
        signIn(email, "secret12");
        Host.cloud.findAccount(email).password = "changed9";
        restart();
        Activity main = waitStarted(Start.launch(), MainActivity.class);
        settle(2000);
        // The launch still reaches the main screen from the keychain, but the refused background
        // sign-in leaves the session logged out.
        assertTrue(SessionManager.getInstance().isLoggedOut());
        shadowOf(main).clickMenuItem(R.id.action_drawer);
        settle(500);
        RecyclerView menu = main.findViewById(R.id.drawer_menu);
        layOut(menu);
        List<String> rows = Host.visibleTexts(menu);
        // The row texts are the failure message, so a failure shows what the drawer offered.
        assertTrue(rows.toString(), rows.contains("Log in"));
        assertFalse(rows.contains("Log out"));
    }

    /** The sign-up form's rules: an invalid e-mail, a weak or unmatched password, an e-mail in use. */
    @Test
    public void signUpRules() {
        String taken = newEmail();
        Host.cloud.addAccount(taken, "secret12");
        Activity login = Start.launch();
        click(login, R.id.create_kwilt_account);
        click(login, R.id.create_account);
        type(login, R.id.email_edt, "not-an-email");
        type(login, R.id.password_edt, "secret12");
        type(login, R.id.pass_confirm_edt, "secret12");
        // An address that is not valid keeps Sign up off even with matching, long-enough
        // passwords.
        assertFalse(login.findViewById(R.id.btn_sign_up).isEnabled());

        type(login, R.id.email_edt, taken);
        type(login, R.id.password_edt, "secret");
        assertShown(login, R.id.txt_password_requires);
        // "secret" is shorter than "secret12" and no longer matches the confirmation, so both
        // warnings show.
        assertShown(login, R.id.txt_password_not_match);
        assertFalse(login.findViewById(R.id.btn_sign_up).isEnabled());

        type(login, R.id.password_edt, "secret12");
        assertEquals(View.GONE, login.findViewById(R.id.txt_password_requires).getVisibility());
        // Back to eight characters matching the confirmation: the length warning hides and Sign up
        // turns on, with the address now a taken one.
        assertTrue(login.findViewById(R.id.btn_sign_up).isEnabled());
        click(login, R.id.btn_sign_up);
        shownThenGone(login, "Account already exists");
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(1, countAccounts(taken));
    }

    // ---- the user's hands and eyes ----

    /** Signs in with e-mail from the launcher; returns the main screen shown afterwards. */
    static Activity signIn(String email, String password) {
        Activity login = Start.launch();
        click(login, R.id.your_email_login);
        type(login, R.id.email_login_edt, email);
        type(login, R.id.password_login_edt, password);
        click(login, R.id.btn_email_login);
        // waitStarted passes over other screens the sign-in screen started and builds the main
        // screen.
        Activity main = waitStarted(login, MainActivity.class);
        assertFalse(SessionManager.getInstance().isLoggedOut());
        return main;
    }

    /** The process ends and the app is started again: the app's own end of the session, keychain kept. */
    static void restart() {
        // down uses only the looper and static state, so a fresh instance serves; it waits 4 s of
        // looper time, then ends the session.
        new AccountJobsTest().down();
        // Drains the record of started screens, so a later peek or waitStarted cannot find a
        // screen from before the restart.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the screens of the ended run
        }
    }

    /** Opens the settings drawer and taps the row with the given title; returns the screen it opens, if any. */
    static Activity drawer(Activity main, String title) {
        shadowOf(main).clickMenuItem(R.id.action_drawer);
        settle(500);
        RecyclerView menu = main.findViewById(R.id.drawer_menu);
        layOut(menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View row = menu.getChildAt(i);
            // Rows are matched by their visible texts, so a hidden row with the same title does
            // not count.
            if (Host.visibleTexts(row).contains(title)) {
                row.performClick();
                settle(300);
                Intent next = shadowOf(main).peekNextStartedActivity();
                // Peeked so that follow can take the intent; null when the row only opens a dialog
                // or acts in place.
                return next == null ? null : Start.follow(main);
            }
        }
        throw new AssertionError("no drawer row " + title + " in " + Host.visibleTexts(menu));
    }

    /** An account made earlier with Kik for this Kik user name. */
    private static void kikAccount(String username) {
        // No address or password: the account is reached only through its linked user name.
        CloudServer.Account account = Host.cloud.addAccount(null, null);
        account.oauthClass = "kik";
        account.oauthIdentifier = username;
    }

    /** A restart after the keychain is gone (the user had logged out). */
    private static void restartSignedOut() {
        restart();
        // With the keychain cleared after the restart, the next launch has no saved sign-in.
        KeychainUtils.clearKeychain(RuntimeEnvironment.getApplication());
    }

    private static void layOut(View view) {
        // A fixed 480 by 1600 exact frame, so list rows exist even for views the window has not
        // laid out.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 1600);
    }

    private static String newEmail() {
        return "user" + (++users) + "@example.com";
    }

    private static int countAccounts(String email) {
        int n = 0;
        // email is the receiver, so accounts with a null address (such as those from kikAccount)
        // are simply not counted.
        for (CloudServer.Account a : Host.cloud.getAccounts()) if (email.equals(a.email)) n++;
        return n;
    }

    /** Lets time pass on the screen (animations end) and the app's background work run. */
    static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            // Each pass moves the looper's clock 100 ms but sleeps only 20 ms, so settle(300)
            // gives about 15 passes and roughly 1.5 s of screen time, depending on how long each
            // pass takes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
        // Fails with the view's resource name instead of clicking a disabled view.
        assertTrue(activity.getResources().getResourceEntryName(id) + " not clickable", view.isEnabled());
        view.performClick();
        settle(300);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        // setText runs the field's watchers; the short settle lets the validation they start
        // update the screen.
        settle(50);
    }

    static void assertShown(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Walks up through each parent, so a visible view inside a hidden container still fails.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            assertEquals(activity.getResources().getResourceEntryName(id) + " hidden", View.VISIBLE, v.getVisibility());
        }
    }

    /**
     * Waits for a message (a Snackbar) to show, then for its time on screen to run out: one still
     * showing when a test ends would hold back the next test's messages behind it.
     */
    static void shownThenGone(Activity activity, String text) {
        // The first wait needs the message on the screen, the second needs it gone.
        waitFor(() -> Host.visibleTexts(activity.getWindow().getDecorView()).contains(text));
        waitFor(() -> !Host.visibleTexts(activity.getWindow().getDecorView()).contains(text));
    }

    static void waitFor(BooleanSupplier condition) {
        // A 30-second wall-clock limit; each settle(100) in the loop advances the looper several
        // hundred milliseconds.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            settle(100);
        }
    }

    /** Waits until the activity starts one of the given class (passing over others), then builds and shows it. */
    static Activity waitStarted(Activity from, Class<? extends Activity> type) {
        waitFor(() -> {
            Intent i;
            // Started screens of other classes are taken off the queue, so the loop stops on a
            // matching intent or an empty queue.
            while ((i = shadowOf(from).peekNextStartedActivity()) != null && !i.getComponent().getClassName().equals(type.getName())) {
                shadowOf(from).getNextStartedActivity();
            }
            // True only when the matching intent is at the head of the queue, where follow takes
            // it next.
            return i != null;
        });
        // follow takes that intent, builds the screen, sends the connectivity broadcast and idles
        // before returning it.
        return Start.follow(from);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so callers can still see it; the wait itself just
            // ends early.
            Thread.currentThread().interrupt();
        }
    }
}
