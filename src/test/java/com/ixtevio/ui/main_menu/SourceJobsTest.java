/*
 * Robolectric tests for the media-source screens reached from the drawer's photo streams: adding a
 * source through an authorization WebView or a credential form, a denied authorization, swiping
 * sources away with undo, and re-authorising a failed source. The static helpers signIn, drawer,
 * row and layout are also used by HelpJobsTest. They sign in through the e-mail form, lay
 * RecyclerViews out at a fixed tall size so their rows exist as children, find rows by visible
 * text, and follow the activity each click starts. Results are checked on the Host cloud account
 * (provider class names, tokens, callback URLs) and on visible text.
 */
package com.ixtevio.ui.main_menu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtevio.Start;
import com.ixtevio.companion.R;
import com.ixtevio.kwiltkit.lifecycle.Lifecycle;
import com.ixtevio.kwiltkit.lifecycle.LifecycleEvent;
import com.ixtevio.stubs.cloud.CloudServer;
import com.ixtevio.testing.Host;
import com.ixtevio.ui.main.MainActivity;
import com.ixtevio.ui.main_menu.Activity.PhotoStreamFilterActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Adding media sources, and removing or re-authorising them. */
@RunWith(RobolectricTestRunner.class)
public class SourceJobsTest {

    /** Signs in through the e-mail form of the sign-in screen and returns the home screen. */
    static Activity signIn(String email) throws Exception {
        Host.up(Host.DEFAULT_MEDIA);
        // An account is added only when missing, so a test that builds the account and its
        // providers first, as removeBySwipeAndReauthoriseFailed does, keeps them.
        if (Host.cloud.findAccount(email) == null) Host.cloud.addAccount(email, "secret1");
        return Start.follow(Host.signIn(email, "secret1"));
    }

    /** Signs out as the drawer's log-out does, so the next test signs in afresh. */
    @After
    public void signOut() {
        Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Logout);
        Host.idle(300);
    }

    /** Clicks the drawer row titled with the given string and returns the screen it opens. */
    static Activity drawer(Activity home, int title) {
        RecyclerView menu = home.findViewById(R.id.drawer_menu);
        // An exact 480 by 1600 layout gives the drawer rows real child views; only laid-out rows
        // can be matched.
        menu.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 480, 1600);
        String text = home.getString(title);
        // The first row whose title equals the resolved string is clicked and the activity it
        // starts is returned; if none matches, it throws with the title.
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView t = menu.getChildAt(i).findViewById(R.id.item_title_text);
            if (text.equals(t.getText().toString())) {
                menu.getChildAt(i).performClick();
                return Start.follow(home);
            }
        }
        throw new AssertionError("no drawer row " + text);
    }

    /** Lays out a list tall enough for all its rows and returns the row whose title is text. */
    static View row(RecyclerView list, String text) {
        // Unlike drawer, this returns null when no row matches, so callers can assert a row is
        // present.
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // visibleTexts is a list, so the text must equal one view's whole text, not part of
            // it.
            if (Host.visibleTexts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    /** Lays a view out tall enough for all its rows. */
    static void layout(View list) {
        // The 8000 height, well above the drawer's 1600, lets long source lists lay out every row.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
    }

    /**
     * Keeps the server's provider order, so the list comparisons check order as well as
     * membership.
     */
    static List<String> classes(CloudServer.Account account) {
        List<String> names = new ArrayList<>();
        for (CloudServer.StorageProvider p : account.providers) names.add(p.className);
        return names;
    }

    /** Opens the add-source screen from the drawer's photo streams. */
    static Activity addScreen(Activity home) {
        Activity filter = drawer(home, R.string.drawer_photo_streams);
        filter.findViewById(R.id.ms_add).performClick();
        return Start.follow(filter);
    }

    /** A provider row, its page from the server's authorization, the callback, the source made and listed. */
    @Test
    public void addSourceThroughTheProviderPage() throws Exception {
        Activity home = signIn("add@example.com");
        Activity add = addScreen(home);
        row(add.findViewById(R.id.media_source_recycler), "Flickr").findViewById(R.id.ms_add).performClick();
        Host.idle(1000);
        WebView web = add.findViewById(R.id.bindWebView);
        // The page itself is never loaded: the test gives the callback URL, code included, to the
        // WebView client's shouldOverrideUrlLoading, as the provider's redirect would.
        assertEquals(Host.cloud.getBaseUrl() + "/oauth/flickr/authorize", shadowOf(web).getLastLoadedUrl());
        String callback = Host.cloud.getBaseUrl() + "/oauth/flickr/callback?code=42";
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback);
        Host.idle(1000);
        CloudServer.Account account = Host.cloud.findAccount("add@example.com");
        assertEquals(Arrays.asList("flickr"), classes(account));
        // The server keeps the whole callback URL as the provider's callback href.
        assertEquals(callback, account.providers.get(0).callbackHref);
        assertTrue(Host.visibleTexts(add.getWindow().getDecorView()).contains("Flickr added"));
        Activity filter = drawer(home, R.string.drawer_photo_streams);
        View listed = row(filter.findViewById(R.id.media_source_recycler), "Flickr");
        assertNotNull(listed);
        // A newly added source's row must not show the unauthorised error text.
        assertFalse(String.join(" ", Host.visibleTexts(listed)).contains(filter.getString(R.string.source_unauthorize_error)));
        ((MainActivity) home).fabButtonClick(3); // the home view's sources tab lists it too
        // Runs main-looper tasks due within the next 600 ms before the general idle, then the home
        // view is laid out tall so its sources tab rows can be read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Host.idle(1500);
        layout(home.findViewById(R.id.kwilt_view));
        assertTrue(Host.visibleTexts(home.findViewById(R.id.kwilt_view)).contains("Flickr"));
    }

    /** Petzi: the form sends only a valid e-mail with a password, and the source is made with them. */
    @Test
    public void petziFormTakesValidCredentials() throws Exception {
        Activity home = signIn("petzi@example.com");
        Activity add = addScreen(home);
        row(add.findViewById(R.id.media_source_recycler), "Petzi").findViewById(R.id.ms_add).performClick();
        Host.idle(300);
        View login = add.findViewById(R.id.login_petzi);
        ((EditText) add.findViewById(R.id.edt_password)).setText("woof");
        ((EditText) add.findViewById(R.id.edt_email)).setText("dog@petzi");
        assertFalse(login.isEnabled());
        ((EditText) add.findViewById(R.id.edt_email)).setText("dog@petzi.com");
        assertTrue(login.isEnabled());
        login.performClick();
        Host.idle(1000);
        CloudServer.Account account = Host.cloud.findAccount("petzi@example.com");
        assertEquals(Arrays.asList("petzi"), classes(account));
        // The form's e-mail and password are stored as the provider's access tokens; the
        // comparison uses the map's string form, so it depends on key order.
        assertEquals("{email=dog@petzi.com, password=woof}", account.providers.get(0).accessTokens.toString());
        assertTrue(Host.visibleTexts(add.getWindow().getDecorView()).contains("Petzi added"));
    }

    /** A page that ends on the denied callback makes no source and closes the page. */
    @Test
    public void deniedProviderPageMakesNoSource() throws Exception {
        Activity add = addScreen(signIn("denied@example.com"));
        row(add.findViewById(R.id.media_source_recycler), "Tumblr").findViewById(R.id.ms_add).performClick();
        Host.idle(1000);
        WebView web = add.findViewById(R.id.bindWebView);
        // The denied URL is fed the same way as a callback; it creates no provider and leaves the
        // WebView GONE.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Host.cloud.getBaseUrl() + "/oauth/tumblr/denied?error=access_denied");
        Host.idle(500);
        assertTrue(Host.cloud.findAccount("denied@example.com").providers.isEmpty());
        assertEquals(View.GONE, web.getVisibility());
    }

    /** A swiped source is deleted on the server when the screen is left, unless its row's Undo is tapped; a failed one is authorised again from its row. */
    @Test
    public void removeBySwipeAndReauthoriseFailed() throws Exception {
        Host.up(Host.DEFAULT_MEDIA);
        CloudServer.Account account = Host.cloud.addAccount("remove@example.com", "secret1");
        Host.cloud.addStorageProvider(account, "flickr", "Flickr");
        Host.cloud.addStorageProvider(account, "dropbox", "Dropbox");
        // The providers are made on the server before sign-in, and the third is marked failedauth
        // so its row shows the unauthorised error.
        Host.cloud.addStorageProvider(account, "instagram", "Instagram").permanentStatus = "failedauth";
        Activity home = signIn("remove@example.com");
        Activity filter = drawer(home, R.string.drawer_photo_streams);
        RecyclerView list = filter.findViewById(R.id.media_source_recycler);
        RecyclerView.ViewHolder holder = list.getChildViewHolder(row(list, "Flickr"));
        // The swipe callback is built on the filter activity and driven by direct calls, not by
        // touch; nonzero movement flags show the row can be swiped.
        SimpleItemTouchHelperCallback swipe = new SimpleItemTouchHelperCallback((PhotoStreamFilterActivity) filter);
        assertNotEquals(0, swipe.getMovementFlags(list, holder));
        RecyclerView.ViewHolder kept = list.getChildViewHolder(row(list, "Dropbox"));
        // The kept row's position is read before any swipe, so it can be looked up again
        // afterwards.
        int keptAt = kept.getAdapterPosition();
        swipe.onSwiped(holder, ItemTouchHelper.LEFT);
        swipe.onSwiped(kept, ItemTouchHelper.LEFT);
        Host.settle(500);
        View swiped = list.findViewHolderForAdapterPosition(keptAt).itemView;
        // The swiped row shows exactly the removed text and Undo, in that order.
        assertEquals(Arrays.asList(filter.getString(R.string.source_removed), filter.getString(R.string.undo)), Host.visibleTexts(swiped));
        // Undo restores the second row; leaving through the home menu item sends the remaining
        // removal, so the server keeps the restored provider and the failed one, in order.
        swiped.findViewById(R.id.undo_text).performClick();
        shadowOf(filter).clickMenuItem(android.R.id.home);
        Host.idle(1000);
        assertEquals(Arrays.asList("dropbox", "instagram"), classes(account));

        Activity again = drawer(home, R.string.drawer_photo_streams);
        View failed = row(again.findViewById(R.id.media_source_recycler), "Instagram");
        assertTrue(String.join(" ", Host.visibleTexts(failed)).contains(again.getString(R.string.source_unauthorize_error)));
        // On a failed row, the add button opens a separate re-authorisation activity instead of
        // loading in place.
        failed.findViewById(R.id.ms_add).performClick();
        Activity reauth = Start.follow(again);
        WebView web = reauth.findViewById(R.id.bindWebView);
        assertEquals(Host.cloud.getBaseUrl() + "/oauth/instagram/authorize", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Host.cloud.getBaseUrl() + "/oauth/instagram/callback?code=7");
        Host.idle(1000);
        // The callback re-authorises the existing provider rather than adding one: the count stays
        // 2, its permanent status is cleared and the screen finishes.
        assertEquals(2, account.providers.size());
        assertNull(account.providers.get(1).permanentStatus);
        assertTrue(reauth.isFinishing());
    }
}
