package com.ixtevio.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ixtevio.Start;
import com.ixtevio.companion.R;
import com.ixtevio.kwiltkit.Helper.KeychainUtils;
import com.ixtevio.kwiltkit.datasources.local.LocalDataSource;
import com.ixtevio.kwiltkit.index.IndexItem;
import com.ixtevio.kwiltkit.lifecycle.Lifecycle;
import com.ixtevio.kwiltkit.views.KeyViewAdapter;
import com.ixtevio.kwiltkit.views.TagTextView;
import com.ixtevio.stubs.cloud.CloudServer;
import com.ixtevio.testing.Host;
import com.ixtevio.ui.main.sub_group.SubGroupNewActivity;
import com.ixtevio.ui.single_image.ImagesPagerAdapter;
import com.ixtevio.ui.single_image.SingleImageNewActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * From the home screen: one item in the full-screen viewer with its
 * information (the phone's EXIF, the server's), an "other" file handed to a viewer app, and an
 * item's tags edited in the viewer's info panel, saved on the cloud stand-in and shown again.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemJobsTest {

    private static final String EMAIL = "item@example.com";
    private static final String PLAYER = "player@example.com";
    /**
     * The app opens a phone file as "file:/" + path with "file:/" cut off, a path relative to the
     * process's working directory, "/" on a phone: a link named after the path's first segment
     * makes it resolve here too (as in TransferJobsTest).
     */
    private static final Path ROOT_LINK = Paths.get(Host.DEFAULT_MEDIA.getAbsoluteFile().toPath().normalize().getName(0).toString());

    @BeforeClass
    public static void linkRoot() throws Exception {
        if (!Files.exists(ROOT_LINK, LinkOption.NOFOLLOW_LINKS)) {
            Files.createSymbolicLink(ROOT_LINK, Paths.get("/").resolve(ROOT_LINK));
        }
    }

    @AfterClass
    public static void unlinkRoot() throws Exception {
        if (Files.isSymbolicLink(ROOT_LINK)) {
            Files.delete(ROOT_LINK);
        }
    }
    private static CloudServer.Item photo;
    private static CloudServer.Item document;
    private static CloudServer.Item missing;

    /** Signs out the way the app ends a run, so the next test starts as a fresh launch. */
    @After
    public void down() {
        Host.endSession();
        KeychainUtils.clearKeychain(RuntimeEnvironment.getApplication());
    }

    /**
     * Media device: a device photo opened from the sources tab shows what the device holds
     * for it (named to run last: the home screens after it no longer find their lists).
     */
    @Test
    public void viewerShowsTheDevicesInformationForADeviceFile() throws Exception {
        ActivityController<MainActivity> home = signedIn(PLAYER);
        home.get().fabButtonClick(3);
        Host.settle(1000);
        Activity screen = home.get();
        for (String name : new String[]{"Media Device", "Drive", "Photos"}) {
            View[] found = new View[1];
            Activity from = screen;
            long end = System.currentTimeMillis() + 30000;
            while ((found[0] = Host.row(tall(from.getWindow().getDecorView()), name)) == null) {
                assertTrue(name + " not in " + Host.visibleTexts(from.getWindow().getDecorView()), System.currentTimeMillis() < end);
                Host.work(100);
            }
            found[0].performClick();
            Host.settle(2500);
            screen = Host.next(SubGroupNewActivity.class).get();
        }
        tall(screen.getWindow().getDecorView());
        tile(screen, item -> "Beach.jpg".equals(item.getTitle())).performClick();
        Host.work(300);
        Activity viewer = Host.next(SingleImageNewActivity.class).get();
        viewer.findViewById(R.id.info_btn).performClick();
        View page = currentPage(viewer);
        waitFor(() -> text(page, R.id.dimensions_txt).equals("64x48"));
        File beach = new File(Host.device.getFolder(), "Drive/Photos/Beach.jpg");
        assertEquals("Beach.jpg", text(page, R.id.name_txt));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(beach.lastModified())), text(page, R.id.date_taken_txt));
    }

    /** Gives the lists under the view room for all their rows (a drive's list gets little on a small screen). */
    private static View tall(View v) {
        if (v instanceof RecyclerView) {
            v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, 480, 8000);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                tall(((ViewGroup) v).getChildAt(i));
            }
        }
        return v;
    }

    /** Phone: each photo's page shows its name, the EXIF date (24-hour clock), size and the phone as source. */
    @Test
    public void localPhotoShowsItsExifInformation() throws Exception {
        Host.up(Host.DEFAULT_MEDIA);
        ActivityController<MainActivity> home = skip();
        Activity viewer = open(home, IndexItem::isLocal);
        viewer.findViewById(R.id.info_btn).performClick();
        Host.work(500);

        Map<String, String> taken = new HashMap<>();
        taken.put("a.jpg", "2025-06-01 10:15:00");
        taken.put("b.jpg", "2025-06-01 16:40:00");
        taken.put("c.jpg", "2025-06-14 09:05:00");
        taken.put("d.jpg", "2024-12-24 18:30:00");
        ViewPager pager = viewer.findViewById(R.id.vpImages);
        ImagesPagerAdapter pages = (ImagesPagerAdapter) pager.getAdapter();
        for (int i = 0; i < pages.getCount(); i++) {
            if (!pages.getItem(i).isLocal()) {
                continue;
            }
            pager.setCurrentItem(i, false);
            View page = page(viewer, i);
            waitFor(() -> !text(page, R.id.name_txt).isEmpty());
            String name = text(page, R.id.name_txt);
            assertEquals(name, taken.remove(name), text(page, R.id.date_taken_txt));
            assertEquals("160 x 120", text(page, R.id.dimensions_txt));
            assertEquals(Build.DEVICE, text(page, R.id.source_txt));
            if (!page.findViewById(R.id.tagsContainer).isShown()) {
                page.findViewById(R.id.tagsSwitch).performClick();
            }
            assertFalse(page.findViewById(R.id.tag_edt).isShown());
        }
        assertTrue(taken.isEmpty());
    }

    /** The viewer's share menu stays closed until Share is tapped, and Cancel closes it again. */
    @Test
    public void viewerShareMenuOpensFromShareOnly() throws Exception {
        Host.up(Host.DEFAULT_MEDIA);
        Activity viewer = open(skip(), IndexItem::isLocal);
        View share = viewer.findViewById(R.id.btnShare);
        View menu = viewer.findViewById(R.id.shareMenu);
        assertTrue(share.isShown());
        assertFalse(menu.isShown());
        share.performClick();
        assertTrue(menu.isShown());
        assertFalse(share.isShown());
        menu.findViewById(R.id.button_cancel).performClick();
        assertFalse(menu.isShown());
        assertTrue(share.isShown());
    }

    /**
     * Cloud: the server's information for a cloud photo, with its saved tag; a tag
     * typed in the info panel is saved on the server next to it and is there when the photo is
     * opened again.
     */
    @Test
    public void cloudPhotoShowsTheServersInfoAndKeepsAnEditedTag() throws Exception {
        ActivityController<MainActivity> home = signedIn();
        Activity viewer = open(home, item -> item.getId() == photo.id);
        viewer.findViewById(R.id.info_btn).performClick();
        View page = currentPage(viewer);
        waitFor(() -> text(page, R.id.description_txt).equals("At the beach"));
        assertEquals("beach.jpg", text(page, R.id.name_txt));
        assertEquals("Cloud Photos", text(page, R.id.source_txt));
        TagTextView tags = page.findViewById(R.id.tag_edt);
        assertFalse(tags.isShown());
        page.findViewById(R.id.tagsSwitch).performClick();
        assertTrue(tags.isShown());
        waitFor(() -> !tags.getObjects().isEmpty());
        assertEquals(Arrays.asList("sea"), tags.getObjects());

        tags.requestFocus();
        tags.append("sunset");
        tags.setSelection(tags.length());
        tags.onEditorAction(tags, EditorInfo.IME_ACTION_DONE, null);
        waitFor(() -> photo.tagsJson.contains("sunset"));
        Host.work(300);
        assertEquals("{\"tags\":\"sea, sunset\"}", photo.tagsJson.replace(" :", ":"));

        viewer.finish();
        home.pause().resume();
        Activity again = open(home, item -> item.getId() == photo.id);
        again.findViewById(R.id.info_btn).performClick();
        currentPage(again).findViewById(R.id.tagsSwitch).performClick();
        TagTextView shown = currentPage(again).findViewById(R.id.tag_edt);
        waitFor(() -> shown.getObjects().size() == 2);
        assertEquals(Arrays.asList("sea", "sunset"), shown.getObjects());
        assertEquals("{\"tags\":\"sea, sunset\"}", photo.tagsJson.replace(" :", ":"));
    }

    /**
     * Other files: a cloud PDF the source no longer has is reported and nothing opens; the
     * next PDF is downloaded and offered to viewer apps through the FileProvider.
     */
    @Test
    public void cloudDocumentOpensInAViewerAppThroughTheFileProvider() throws Exception {
        ActivityController<MainActivity> home = signedIn();
        home.get().fabButtonClick(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Host.work(1500);
        tile(home.get(), item -> item.getId() == missing.id).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(home.get().getString(R.string.unable_to_open_file), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, home.get().findViewById(R.id.progress_dialog_layout).getVisibility());
        assertNull(shadowOf(home.get()).peekNextStartedActivity());

        tile(home.get(), item -> item.getId() == document.id).performClick();
        waitFor(() -> shadowOf(home.get()).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        Uri uri = view.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.ixtevio.companion.share", uri.getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            assertEquals("%PDF-1.4 minutes", new String(in.readAllBytes(), StandardCharsets.US_ASCII));
        }
        assertEquals(View.GONE, home.get().findViewById(R.id.progress_dialog_layout).getVisibility());
    }

    /**
     * The single-image screen's data binding: the viewer's play button starts a slideshow of the
     * photo on the media device, and the bound button in the info bar turns to "playing".
     */
    @Test
    public void viewerPlaysThePhotoOnTheDeviceAndItsBoundButtonFollows() throws Exception {
        ActivityController<MainActivity> home = signedIn(PLAYER);
        Activity viewer = open(home, IndexItem::isLocal);
        viewer.findViewById(R.id.info_btn).performClick();
        Host.work(300);
        ImageButton play = viewer.findViewById(R.id.info_hdmi_play);
        assertEquals(drawable(R.drawable.func_slideshow_off), play.getDrawable().getConstantState());
        play.performClick();
        Host.work(1000);
        View device = Host.row(viewer.getWindow().getDecorView(), "Media Device");
        assertNotNull(device);
        device.performClick();
        waitFor(() -> Host.device.slideshowRunning);
        Host.work(300);
        assertEquals(drawable(R.drawable.func_slideshow_on), play.getDrawable().getConstantState());
    }

    private static Drawable.ConstantState drawable(int id) {
        return RuntimeEnvironment.getApplication().getDrawable(id).getConstantState();
    }

    // ---- the user's hands and eyes ----

    /** The home screen after skipping sign-in, the phone's images indexed afresh. */
    private static ActivityController<MainActivity> skip() {
        Activity login = Start.launch();
        LocalDataSource.getInstance().loadDataLocal();
        login.findViewById(R.id.skip_login_btn).performClick();
        return home(login);
    }

    /**
     * The home screen of a user who signed in before (the keychain holds the account) and keeps a
     * cloud source with a photo (tagged "sea") and a PDF.
     */
    private static ActivityController<MainActivity> signedIn() throws Exception {
        return signedIn(EMAIL);
    }

    /** As {@link #signedIn()}, for the given user ({@link #PLAYER} owns a media device). */
    private static ActivityController<MainActivity> signedIn(String email) throws Exception {
        Host.up(Host.DEFAULT_MEDIA);
        if (Host.cloud.findAccount(PLAYER) == null) {
            Host.cloud.addStorageProvider(Host.cloud.addAccount(PLAYER, "secret1"), CloudServer.DEVICE_CLASS,
                    "Media Device").accountHolder = "NK" + Host.device.productKey;
        }
        if (Host.cloud.findAccount(EMAIL) == null) {
            CloudServer.Account account = Host.cloud.addAccount(EMAIL, "secret1");
            CloudServer.StorageProvider source = Host.cloud.addStorageProvider(account, "flickr", "Cloud Photos");
            photo = cloudItem(7001, source, "beach.jpg", "image/jpeg");
            photo.description = "At the beach";
            photo.tagsJson = "{\"tags\":\"sea\"}";
            photo.content = Files.readAllBytes(new File(Host.DEFAULT_MEDIA, "a.jpg").toPath());
            document = cloudItem(7002, source, "minutes.pdf", "application/pdf");
            document.content = "%PDF-1.4 minutes".getBytes(StandardCharsets.US_ASCII);
            missing = cloudItem(7003, source, "gone.pdf", "application/pdf");
        }
        // Within this one process the index cursor outlives the sign-outs between tests: the items
        // count as changed now, as on a first sign-in.
        for (CloudServer.Item item : Host.cloud.getItems()) {
            item.updated = System.currentTimeMillis();
        }
        Host.keepSignedIn(email, "secret1");
        Lifecycle.destroyInstance();
        Activity login = Start.launch();
        LocalDataSource.getInstance().loadDataLocal();
        waitFor(() -> started(login, MainActivity.class));
        return home(login);
    }

    private static CloudServer.Item cloudItem(long id, CloudServer.StorageProvider source, String name, String mimeType) {
        CloudServer.Item item = new CloudServer.Item(id);
        item.name = name;
        item.mimeType = mimeType;
        item.storageProviderId = source.id;
        item.sourceUrl = Host.cloud.contentUrl(item);
        item.thumbnailUrl = item.sourceUrl;
        return Host.cloud.addItem(item);
    }

    /** True once the activity started one of the given class, passing over the others it started. */
    private static boolean started(Activity from, Class<? extends Activity> type) {
        Intent i;
        while ((i = shadowOf(from).peekNextStartedActivity()) != null && !i.getComponent().getClassName().equals(type.getName())) {
            shadowOf(from).getNextStartedActivity();
        }
        return i != null;
    }

    /** Builds the home screen the sign-in screen started; passes over the tutorial it starts. */
    private static ActivityController<MainActivity> home(Activity login) {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class,
                shadowOf(login).getNextStartedActivity()).setup();
        Host.work(500);
        Host.connectivity();
        Host.work(2000);
        while (shadowOf(home.get()).getNextStartedActivity() != null) {
            // the tutorial
        }
        return home;
    }

    /** Taps the home screen's tile of the first item that matches; returns the viewer it opens. */
    private static Activity open(ActivityController<MainActivity> home, Predicate<IndexItem> which) {
        tile(home.get(), which).performClick();
        Host.work(300);
        Activity viewer = Start.follow(home.get());
        assertTrue(viewer instanceof SingleImageNewActivity);
        return viewer;
    }

    /** The shown image tile of the first item that matches (waits for the lists to fill). */
    private static View tile(Activity main, Predicate<IndexItem> which) {
        View[] found = new View[1];
        waitFor(() -> (found[0] = find(main.getWindow().getDecorView(), which)) != null);
        assertNotNull("no tile", found[0]);
        return found[0];
    }

    private static View find(View view, Predicate<IndexItem> which) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() instanceof KeyViewAdapter) {
            RecyclerView list = (RecyclerView) view;
            KeyViewAdapter adapter = (KeyViewAdapter) list.getAdapter();
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                int position = list.getChildAdapterPosition(child);
                String holder = list.getChildViewHolder(child).getClass().getSimpleName();
                if (position >= 0 && holder.startsWith("KeyImage") && which.test(adapter.getIndexItems().get(position))) {
                    return child;
                }
            }
            for (int position = 0; position < adapter.getItemCount(); position++) {
                if (which.test(adapter.getIndexItems().get(position))) {
                    list.scrollToPosition(position); // the user scrolls to it
                    break;
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), which);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The viewer's page for a position (the pager tags its pages "item" + position). */
    private static View page(Activity viewer, int position) {
        Host.work(200);
        View page = viewer.findViewById(R.id.vpImages).findViewWithTag("item" + position);
        assertNotNull("no page " + position, page);
        return page;
    }

    private static View currentPage(Activity viewer) {
        return page(viewer, ((ViewPager) viewer.findViewById(R.id.vpImages)).getCurrentItem());
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Lets the app work until the condition holds (30 s at most: a loaded machine syncs slowly). */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Host.work(100);
        }
    }
}
