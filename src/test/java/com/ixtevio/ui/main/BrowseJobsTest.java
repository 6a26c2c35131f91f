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
import com.ixtevio.kwiltkit.index.IndexItem;
import com.ixtevio.kwiltkit.views.KeyViewAdapter;
import com.ixtevio.kwiltkit.views.KwiltView;
import com.ixtevio.testing.Host;
import com.ixtevio.ui.main.sub_group.SubGroupNewActivity;

import io.realm.Realm;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 10: browsing the home screen's tabs and the groups they open. */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {

    /** Job 12: each tab lists the phone's images its own way; tapping a year opens that year. */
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

    /** Job 12's places banner: the title holds the years in one pair of brackets (FAULTS #5). */
    @Test
    public void placesBannerTitleNamesTheCityAndItsYears() throws Exception {
        Host.up(Host.DEFAULT_MEDIA);
        Start.skip(Start.launch());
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
