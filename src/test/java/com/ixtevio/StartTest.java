package com.ixtevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ixtevio.companion.R;
import com.ixtevio.kwiltkit.views.KeyViewAdapter;
import com.ixtevio.kwiltkit.views.KwiltView;
import com.ixtevio.testing.Host;
import com.ixtevio.ui.login.LoginActivity;
import com.ixtevio.ui.main.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The program's start: the sign-in screen, and skipping it to the home screen's local images. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsSignInAndSkipShowsTheLocalImagesByDay() throws Exception {
        Host.up(Host.DEFAULT_MEDIA);
        Activity login = Start.launch();
        assertTrue(login instanceof LoginActivity);
        assertTrue(Host.visibleTexts(login.getWindow().getDecorView()).contains("Skip"));

        Activity main = Start.skip(login);
        assertTrue(main instanceof MainActivity);
        KwiltView pager = main.findViewById(R.id.kwilt_view);
        assertTrue("the photo pager has room on the screen", pager.getHeight() > 0);
        // shownList picks the pager child scrolled into view, so the adapter read below belongs to
        // the page on the screen and not to one beside it.
        RecyclerView shown = shownList(pager);
        KeyViewAdapter adapter = (KeyViewAdapter) shown.getAdapter();
        List<String> days = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            days.add(adapter.getSectionName(i).trim());
        }
        // Sorted as plain strings, so the check does not depend on the adapter's order; "December
        // 24, 2024" comes first only because 'D' sorts before 'J', not because of its year.
        Collections.sort(days);
        assertEquals(Arrays.asList("December 24, 2024", "June 01, 2025", "June 01, 2025", "June 14, 2025"), days);
        assertTrue("the images are drawn", shown.getChildCount() > 0 && shown.getHeight() > 0);
    }

    /** The list on the pager's page that is on the screen. */
    private static RecyclerView shownList(KwiltView pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The page whose left edge equals the pager's horizontal scroll offset is the one
            // filling the screen; for example, with scrollX 0 the page laid out at left 0 matches.
            if (page.getLeft() == pager.getScrollX()) {
                return (RecyclerView) page.findViewById(R.id.photo_recycler_view);
            }
        }
        throw new AssertionError("no page on the screen");
    }
}
