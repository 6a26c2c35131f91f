package com.ixtevio.ui.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.ixtevio.Start;
import com.ixtevio.companion.R;
import com.ixtevio.kwiltkit.lifecycle.Lifecycle;
import com.ixtevio.kwiltkit.lifecycle.LifecycleEvent;
import com.ixtevio.kwiltkit.views.KwiltView;
import com.ixtevio.stubs.cloud.CloudServer;
import com.ixtevio.testing.Host;
import com.ixtevio.ui.main.sub_group.SubGroupNewActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Signed in: the cloud index and the device's documents in the home tabs, and search. */
@RunWith(RobolectricTestRunner.class)
public class CloudBrowseJobsTest {

    @After
    public void signOut() {
        Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Logout);
        Host.idle(300);
    }

    /**
     * The account both tests sign in to (made once): a Dropbox whose index holds a root folder with
     * two photos (one in Paris, tagged) and a video, and the media device.
     */
    static String account() throws Exception {
        String email = "cloud@example.com";
        long ids = 9000;
        Host.up(Host.DEFAULT_MEDIA);
        if (Host.cloud.findAccount(email) != null) return email;
        CloudServer.Account account = Host.cloud.addAccount(email, "secret1");
        int box = Host.cloud.addStorageProvider(account, "dropbox", "Dropbox").id;
        CloudServer.Item root = Host.cloud.addItem(item(ids, box, "Dropbox", 2023, 0, 1));
        root.type = "folder";
        CloudServer.Item beach = Host.cloud.addItem(item(ids + 1, box, "beach.jpg", 2023, 7, 3));
        beach.latitude = 48.857;
        beach.longitude = 2.352;
        beach.city = "Paris";
        beach.tagsJson = "{\"tags\":\"sunset,sea\"}";
        Host.cloud.addItem(item(ids + 2, box, "snow.jpg", 2022, 0, 15));
        CloudServer.Item clip = Host.cloud.addItem(item(ids + 3, box, "clip.mp4", 2023, 7, 4));
        clip.type = "video";
        clip.mimeType = "video/mp4";
        Host.cloud.addStorageProvider(account, CloudServer.DEVICE_CLASS, "Media Device").accountHolder = "NK" + Host.device.productKey;
        return email;
    }

    /** A provider's item as the server indexes it: taken at noon UTC, a file (name with a dot) in the folder its id rounds down to. */
    static CloudServer.Item item(long id, int provider, String name, int year, int month, int day) {
        CloudServer.Item item = new CloudServer.Item(id);
        item.name = name;
        item.storageProviderId = provider;
        item.parentId = name.contains(".") ? (Long) (id - id % 10) : null;
        GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(year, month, day, 12, 0);
        item.sortingTime = c.getTime();
        item.sourceUrl = Host.cloud.getBaseUrl() + "/files/" + id;
        item.thumbnailUrl = Host.cloud.getBaseUrl() + "/files/" + id + "/thumb";
        return item;
    }

    /**
     * Signed in, the tabs hold the cloud index (a source's folder, photos and a video, one
     * photo placed in Paris) beside the phone's images, the documents tab the device's document,
     * and tapping the source opens its items.
     */
    @Test
    public void cloudIndexAndDeviceDocumentsShowInTheTabsAndASourceOpensItsItems() throws Exception {
        MainActivity main = signIn(account());
        KwiltView pager = main.findViewById(R.id.kwilt_view);
        List<String> shown = new ArrayList<>();
        for (int type = 0; type < 7; type++) {
            click(main, type);
            RecyclerView list = BrowseJobsTest.shownList(pager);
            layout(list);
            shown.add(list.getAdapter().getItemCount() + ":" + String.join(" ", Host.visibleTexts(list)));
        }
        assertEquals(Arrays.asList("4:1 ITEM 2022 2 ITEMS 2023 1 ITEM 2024 3 ITEMS 2025", "7:", "2:1 ITEM Europe 6 ITEMS Unknown",
                "3:Dropbox 3 ITEMS Media Device 0 ITEMS robolectric 4 ITEMS", "6:", "1:", "1:Notes.txt Document file Media Device txt"), shown);

        click(main, 3);
        row(BrowseJobsTest.shownList(pager), "Dropbox").performClick();
        Activity group = Start.follow(main);
        assertTrue(group instanceof SubGroupNewActivity);
        assertTrue(Host.visibleTexts(group.getWindow().getDecorView()).contains("Dropbox"));
        RecyclerView items = group.findViewById(R.id.photo_recycler_view);
        assertEquals(3, items.getAdapter().getItemCount());
    }

    /** The index sync: a photo added on a provider reaches the timeline at a later pass, a removed one leaves it. */
    @Test
    public void providerChangesReachTheTabsAtTheNextSync() throws Exception {
        Host.up(Host.DEFAULT_MEDIA);
        CloudServer.Account account = Host.cloud.addAccount("changes@example.com", "secret1");
        int drive = Host.cloud.addStorageProvider(account, "googleDrive", "Drive").id;
        Host.cloud.addItem(item(9100, drive, "Drive", 2020, 0, 1)).type = "folder";
        CloudServer.Item old = Host.cloud.addItem(item(9101, drive, "old.jpg", 2019, 4, 1));
        MainActivity main = signIn("changes@example.com");
        KwiltView pager = main.findViewById(R.id.kwilt_view);
        click(main, 0);
        assertTrue(Host.visibleTexts(BrowseJobsTest.shownList(pager)).contains("2019"));

        Host.cloud.removeItem(old);
        Host.cloud.addItem(item(9102, drive, "new.jpg", 2021, 2, 3));
        Host.idle(6000);
        click(main, 4);
        click(main, 0);
        List<String> years = Host.visibleTexts(BrowseJobsTest.shownList(pager));
        assertTrue(years.toString(), years.contains("2021") && !years.contains("2019"));
    }

    /**
     * Search: a year, a month with a year or a day (the phone's items in Realm), a place, a tag or
     * a month the server's index knows find their items; a word nothing matches shows the empty state.
     */
    @Test
    public void searchFindsByDatePlaceAndTagAndShowsTheEmptyState() throws Exception {
        MainActivity main = signIn(account());
        KwiltView pager = main.findViewById(R.id.kwilt_view);
        main.findViewById(R.id.camera).performClick();
        List<String> found = new ArrayList<>();
        for (String words : new String[] {"2024", "june 2025", "june 14", "june 14th", "august 2023", "paris", "#sunset", "zzz"}) {
            found.add(words + ":" + search(main, words));
        }
        assertEquals(Arrays.asList("2024:1", "june 2025:3", "june 14:1", "june 14th:1", "august 2023:2", "paris:1", "#sunset:1", "zzz:0"), found);
        View page = (View) BrowseJobsTest.shownList(pager).getParent();
        assertTrue(Host.visibleTexts(page).contains(main.getString(R.string.search_not_found)));
    }

    /** Search's rule: a source turned off in the source picker is left out of the server's search. */
    @Test
    public void searchLeavesOutASourceTurnedOff() throws Exception {
        Host.up(Host.DEFAULT_MEDIA);
        CloudServer.Account account = Host.cloud.addAccount("off@example.com", "secret1");
        int box = Host.cloud.addStorageProvider(account, "dropbox", "Dropbox").id;
        Host.cloud.addItem(item(9200, box, "Dropbox", 2023, 0, 1)).type = "folder";
        Host.cloud.addItem(item(9201, box, "harbour.jpg", 2023, 7, 3));
        MainActivity main = signIn("off@example.com");
        main.findViewById(R.id.camera).performClick();
        assertEquals(1, search(main, "harbour 2023"));

        main.findViewById(R.id.close_search).performClick();
        click(main, 0);
        main.findViewById(R.id.txt_title).performClick();
        Activity picker = Start.follow(main);
        row(picker.findViewById(R.id.recycler_view), "Dropbox").performClick();
        picker.findViewById(R.id.button_done).performClick();
        main.findViewById(R.id.camera).performClick();
        assertEquals(0, search(main, "harbour"));
    }

    /** Types the words in the search field, sends them, and returns how many items the search tab shows. */
    static int search(MainActivity main, String words) {
        EditText field = main.findViewById(R.id.search);
        field.setText(words);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Host.idle(2500);
        return BrowseJobsTest.shownList((KwiltView) main.findViewById(R.id.kwilt_view)).getAdapter().getItemCount();
    }

    /** Signs in through the e-mail form of the sign-in screen and returns the home screen. */
    static MainActivity signIn(String email) throws Exception {
        MainActivity home = (MainActivity) Start.follow(Host.signIn(email, "secret1"));
        Host.idle(2500); // the first sync of the sources and the index
        return home;
    }

    /** The row of a list whose texts hold the given one. */
    static View row(RecyclerView list, String text) {
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.visibleTexts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    /** Lays a list out tall enough for all its rows. */
    static void layout(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
    }

    /** A filter picked in the carousel: the tab changes half a second later, then the list loads. */
    private static void click(MainActivity main, int type) {
        main.fabButtonClick(type);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Host.idle(1500);
    }
}
