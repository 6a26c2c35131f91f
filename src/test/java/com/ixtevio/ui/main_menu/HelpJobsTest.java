/*
 * Robolectric tests that drive the signed-in home screen's help, share, desktop-app, buy and
 * banner paths by clicking real views. They then check the intents each click starts, the dialogs
 * shown or the server account's state. Each test signs in through SourceJobsTest.signIn, reaches a
 * screen through the drawer helper or a button, and follows each started activity with
 * Start.follow. The helpers child, next and banner turn layout, intent capture and view search
 * into single calls. The @After logout resets the session between tests, and the banner test also
 * calls it directly to switch accounts.
 */
package com.ixtevio.ui.main_menu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.WebView;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixtevio.Start;
import com.ixtevio.companion.R;
import com.ixtevio.kwiltkit.Helper.BannerConfigs;
import com.ixtevio.kwiltkit.domain.InAppBannerAds;
import com.ixtevio.kwiltkit.lifecycle.Lifecycle;
import com.ixtevio.kwiltkit.lifecycle.LifecycleEvent;
import com.ixtevio.testing.Host;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;

import ly.kite.ShoppingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Server messages, help, recommending, buying and the banner. */
@RunWith(RobolectricTestRunner.class)
public class HelpJobsTest {

    /**
     * Posts the logout event to the shared lifecycle singleton, then idles 300 ms so its handlers
     * run before the next test; bannerFromItsHostClosedPerAccount also calls this mid-test to
     * change accounts.
     */
    @After
    public void signOut() {
        Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Logout);
        Host.idle(300);
    }

    /** Lays out a list and clicks the child row of a group, as a finger does. */
    static void child(ExpandableListView list, int group, int child) {
        // Nothing lays the list out under Robolectric, so it is measured at an exact 480 by 4000
        // to give it real child views for getChildAt to reach.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // The flat position counts group header rows as well as child rows, so it differs from the
        // child index; subtracting the first visible position turns it into the view index among
        // laid-out children.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, 0);
    }

    /**
     * Pops the oldest unread started-activity intent from the activity's shadow, so each call
     * consumes one; callers read it straight after the click that starts it.
     */
    static Intent next(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    /** An event the server holds for the account is shown on the home screen. */
    @Test
    public void serverMessageShownOnHome() throws Exception {
        Host.up(Host.DEFAULT_MEDIA);
        // The event JSON is queued on the account before sign-in, so the home screen can fetch it
        // on its first load.
        Host.cloud.addAccount("event@example.com", "secret1").events.add("{\"message\":\"Your storage is almost full\"}");
        Activity home = SourceJobsTest.signIn("event@example.com");
        Host.idle(1500);
        // An emptied event queue shows the app fetched the event from the server, and this is
        // checked before any dialog text.
        assertTrue(Host.cloud.findAccount("event@example.com").events.isEmpty());
        // The home screen may also offer to set up the device it notices: the message is among the dialogs shown.
        StringBuilder messages = new StringBuilder();
        // Every shown dialog is scanned, not only the latest, because another dialog may be on
        // top; each message ends with a newline, so the final check matches a message that ends
        // with the expected text.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (message != null) messages.append(message.getText()).append('\n');
        }
        assertTrue(messages.toString(), messages.toString().contains("Your storage is almost full\n"));
    }

    /** Tutorials, privacy and terms pages, and the support mail with the device's details. */
    @Test
    public void helpTutorialsLegalAndSupportMail() throws Exception {
        Activity home = SourceJobsTest.signIn("help@example.com");
        // The sticky broadcast sets level 80 of scale 100, which the mail body reports as the
        // "charged 80.0%" checked at the end.
        home.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        Activity help = SourceJobsTest.drawer(home, R.string.help);
        ExpandableListView list = help.findViewById(R.id.helpList);

        // In the help list, group 0 holds tutorials (child 0) and support mail (child 1), and
        // group 1 holds the privacy (child 0) and terms (child 1) pages.
        child(list, 0, 0);
        Activity tutorials = Start.follow(help);
        RecyclerView rows = tutorials.findViewById(R.id.recyclerView);
        // The tutorial RecyclerView must be laid out before its row 0 exists to be clicked.
        SourceJobsTest.layout(rows);
        rows.getChildAt(0).performClick();
        assertEquals("TutorialActivity", Start.follow(tutorials).getClass().getSimpleName());

        child(list, 1, 0);
        Activity privacy = Start.follow(help);
        // The legal pages are checked by the bundled asset URL last loaded into the WebView, not
        // by the rendered content.
        assertEquals("file:///android_asset/privacypolicy.html",
                shadowOf((WebView) privacy.findViewById(R.id.webViewHtml)).getLastLoadedUrl());
        child(list, 1, 1);
        Activity terms = Start.follow(help);
        assertEquals("file:///android_asset/termsofuse.html",
                shadowOf((WebView) terms.findViewById(R.id.webViewHtml)).getLastLoadedUrl());

        child(list, 0, 1);
        // The started intent carries the actual send intent in EXTRA_INTENT, as a chooser does, so
        // the mail is read out of it.
        Intent mail = next(help).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@app.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains(Build.MODEL));
        assertTrue(text.contains("help@example.com"));
        assertTrue(text.contains("charged 80.0%"));
    }

    /** Stands in for the phone's contacts provider: the e-mail rows of two contacts. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI, projection, selection and order: every query returns the same two
         * e-mail rows with id, display name, address and a null photo URI.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA1,
                    ContactsContract.CommonDataKinds.Email.PHOTO_URI});
            rows.addRow(new Object[]{"1", "Ann", "ann@example.com", null});
            rows.addRow(new Object[]{"2", "Bob", "bob@example.com", null});
            return rows;
        }
        /**
         * The write methods do nothing and return null or 0.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Twitter, rating, inviting contacts and the desktop-app link mailed to picked addresses. */
    @Test
    public void recommendTheApp() throws Exception {
        // Registered under the contacts authority before sign-in, so the invite screen's contact
        // query gets this provider's two rows.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Activity home = SourceJobsTest.signIn("love@example.com");
        Activity love = SourceJobsTest.drawer(home, R.string.drawer_share_the_love);
        ExpandableListView list = love.findViewById(R.id.shareList);
        // Share list: group 0 child 1 starts a tweet share URL, group 2 child 0 the store listing
        // for this package, and group 1 child 0 the invite intent with share_type 0.
        child(list, 0, 1);
        assertTrue(next(love).getDataString().startsWith("https://twitter.com/intent/tweet?text="));
        child(list, 2, 0);
        assertEquals("market://details?id=com.ixtevio.companion", next(love).getDataString());
        child(list, 1, 0);
        // The default of -1 tells a missing extra apart from share_type 0.
        assertEquals(0, next(love).getIntExtra("share_type", -1));

        Activity desktop = SourceJobsTest.drawer(home, R.string.get_the_desktop_app);
        desktop.findViewById(R.id.btn_see_more).performClick();
        assertEquals("http://www.vendor.example/", next(desktop).getDataString());
        desktop.findViewById(R.id.btn_send_email).performClick();
        Activity invite = Start.follow(desktop);
        ListView contacts = invite.findViewById(R.id.inviteList);
        // Two adapter rows match the provider's two contacts.
        assertEquals(2, contacts.getAdapter().getCount());
        // Only position 1 is picked, so the mail's BCC holds just the second contact's address;
        // the addresses go in BCC, not in the To field.
        shadowOf(contacts).performItemClick(1);
        invite.findViewById(R.id.inviteButton).performClick();
        Intent mail = next(invite).getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"bob@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_BCC));
        assertEquals(invite.getString(R.string.get_desktop_app_link_title), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** With no device on the account, the buy button opens the product page. */
    @Test
    public void buyWithoutDevice() throws Exception {
        Activity home = SourceJobsTest.signIn("buy@example.com");
        // The new account has no device, so this button starts a view intent for the product page
        // instead of a transfer.
        home.findViewById(R.id.btn_transfer_custom).performClick();
        Intent page = next(home);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://www.store.example/product/storage-box/", page.getDataString());
    }

    /** Finds the shown print banner row (tag 10) under a view, or null. */
    static View banner(View view) {
        // A view that isn't VISIBLE cuts off its whole subtree, which is how the test sees a
        // closed banner as gone.
        if (view.getVisibility() != View.VISIBLE) return null;
        // Integer.valueOf(10).equals copes with a null tag or a tag of another type; the close
        // image must be inside the view too.
        if (Integer.valueOf(10).equals(view.getTag()) && view.findViewById(R.id.closeImage) != null) return view;
        if (view instanceof ViewGroup) {
            // Searches depth-first with children in order and returns the first match.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = banner(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The banner's settings and image come from the banner host; tapping it opens the print
     * shop; closing it holds for that account only.
     */
    @Test
    public void bannerFromItsHostClosedPerAccount() throws Exception {
        // Port 0 lets the system pick a free local port; a request path ending in settings.json
        // gets a small JSON body, and any other path under the context gets the image bytes.
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Needs the default media folder to hold at least one file, because list()[0] is taken as
        // the banner image.
        byte[] image = Files.readAllBytes(Host.DEFAULT_MEDIA.toPath().resolve(Host.DEFAULT_MEDIA.list()[0]));
        host.createContext("/images/inappbannerads/", x -> {
            byte[] body = x.getRequestURI().getPath().endsWith("settings.json") ? "{\"version\":3}".getBytes() : image;
            // The exact body length is sent as the content length before the body is written, and
            // close ends the exchange.
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        host.start();
        // The system property carries this server's address and is cleared in finally with the
        // server stopped, even when an assertion fails.
        System.setProperty("kwilt.banner", "http://127.0.0.1:" + host.getAddress().getPort());
        try {
            Activity home = SourceJobsTest.signIn("banner@example.com");
            Host.idle(1500);
            View shown = banner(home.getWindow().getDecorView());
            assertNotNull(shown);
            // Tapping the banner starts the shop activity; closing it then hides the banner,
            // records the close for this account and turns display off.
            shown.performClick();
            assertNotNull(Host.startedLast(ShoppingActivity.class));
            shown.findViewById(R.id.closeImage).performClick();
            assertNull(banner(home.getWindow().getDecorView()));
            assertTrue(BannerConfigs.isClickedOnX(home));
            assertFalse(InAppBannerAds.shouldDisplayBanner(home));
            signOut();

            Activity other = SourceJobsTest.signIn("other@example.com");
            Host.idle(1000);
            // A second account still sees the banner, which shows the close is kept per account.
            assertNotNull(banner(other.getWindow().getDecorView()));
        } finally {
            System.clearProperty("kwilt.banner");
            host.stop(0);
        }
    }
}
