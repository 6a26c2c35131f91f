package com.ixtevio.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ixtevio.Start;
import com.ixtevio.companion.R;
import com.ixtevio.kwiltkit.domain.GetLocationIndexItems;
import com.ixtevio.kwiltkit.geocode.GeocodeLocation;
import com.ixtevio.kwiltkit.datasources.local.LocalDataSource;
import com.ixtevio.kwiltkit.index.IndexItem;
import com.ixtevio.kwiltkit.lifecycle.Lifecycle;
import com.ixtevio.kwiltkit.views.KeyViewAdapter;
import com.ixtevio.kwiltkit.views.KwiltView;
import com.ixtevio.testing.Host;
import com.ixtevio.ui.main.sub_group.SubGroupNewActivity;
import com.ixtevio.ui.select_source.SelectSourceActivity;

import io.realm.Realm;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Browsing the home screen's tabs and the groups they open. */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {

    /** Each tab lists the phone's images its own way; tapping a year opens that year. */
    @Test
    public void tabsShowTheLocalImagesAndAGroupOpensItsItems() throws Exception {
        Host.up(Host.DEFAULT_MEDIA);
        MainActivity main = (MainActivity) Start.skip(Start.launch());
        KwiltView pager = main.findViewById(R.id.kwilt_view);
        // timeline: two years; all; places: one; sources: the phone; images: all; videos: none
        int[] counts = {2, 4, 1, 1, 4, 0};
        List<String> shown = new ArrayList<>();
        for (int type = 0; type < counts.length; type++) {
            click(main, type);
            assertEquals(type, pager.getCurrentItem());
            shown.add(type + ":" + shownList(pager).getAdapter().getItemCount());
        }
        assertEquals(Arrays.asList("0:2", "1:4", "2:1", "3:1", "4:4", "5:0"), shown);

        click(main, 0);
        RecyclerView years = shownList(pager);
        KeyViewAdapter adapter = (KeyViewAdapter) years.getAdapter();
        int year2025 = adapter.getSectionName(0).trim().equals("2025") ? 0 : 1;
        years.findViewHolderForAdapterPosition(year2025).itemView.performClick();
        Activity group = Start.follow(main);
        assertTrue(group instanceof SubGroupNewActivity);
        List<String> texts = Host.visibleTexts(group.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("2025"));
    }

    /** The source picker turns the phone's images off and on, and the home view follows. */
    @Test
    public void selectSourceTurnsThePhoneOffAndOn() throws Exception {
        // A new process, as the picker's switch is read through the Lifecycle's application: the
        // program makes its Lifecycle again and indexes the phone, as at its start.
        Lifecycle.destroyInstance();
        Host.up(Host.DEFAULT_MEDIA);
        Activity login = Start.launch();
        LocalDataSource.getInstance().loadDataLocal();
        login.findViewById(R.id.skip_login_btn).performClick();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class,
                shadowOf(login).getNextStartedActivity()).setup();
        Host.idle(500);
        Host.connectivity();
        Host.idle(2000);
        KwiltView pager = home.get().findViewById(R.id.kwilt_view);
        assertEquals(4, shownList(pager).getAdapter().getItemCount());

        pickThePhone(home);
        View page = (View) shownList(pager).getParent();
        assertEquals(View.GONE, page.findViewById(R.id.photo_recycler_view).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.add_photo_stream_btn).getVisibility());

        pickThePhone(home);
        assertEquals(View.VISIBLE, shownList(pager).getVisibility());
        assertEquals(4, shownList(pager).getAdapter().getItemCount());
    }

    /** Opens the source picker from the title, taps the phone's row, Done, back home. */
    private static void pickThePhone(ActivityController<MainActivity> home) {
        home.get().findViewById(R.id.txt_title).performClick();
        home.pause();
        Activity picker = Start.follow(home.get());
        assertTrue(picker instanceof SelectSourceActivity);
        RecyclerView sources = picker.findViewById(R.id.recycler_view);
        sources.findViewHolderForAdapterPosition(0).itemView.performClick();
        picker.findViewById(R.id.button_done).performClick();
        assertTrue(picker.isFinishing());
        home.resume();
        Host.idle(2500);
    }

    /** The places banner: the title holds the years in one pair of brackets. */
    @Test
    public void placesBannerTitleNamesTheCityAndItsYears() throws Exception {
        Lifecycle.destroyInstance();
        Host.up(Host.DEFAULT_MEDIA);
        Activity login = Start.launch();
        LocalDataSource.getInstance().loadDataLocal();
        Start.skip(login);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        for (IndexItem item : realm.copyFromRealm(realm.where(IndexItem.class).findAll())) {
            item.setCity("Paris");
            item.setCountry("France");
            realm.copyToRealmOrUpdate(item);
        }
        realm.commitTransaction();
        GeocodeLocation paris = new GeocodeLocation();
        paris.setCity("Paris");
        paris.setCountry("France");
        int thisYear = new GregorianCalendar().get(Calendar.YEAR);
        assertEquals("Paris (2024 - " + thisYear + ")",
                GetLocationIndexItems.buildBannerQueryParameters(paris).getTitle());
    }

    /** A filter picked in the carousel: the tab changes half a second later, then the list loads. */
    private static void click(MainActivity main, int type) {
        main.fabButtonClick(type);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Host.idle(1500);
    }

    /** The list on the pager's page that is on the screen. */
    static RecyclerView shownList(KwiltView pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX()) {
                return (RecyclerView) page.findViewById(R.id.photo_recycler_view);
            }
        }
        throw new AssertionError("no page on the screen");
    }
}
