/*
 * Drives the main screen under Robolectric through share, print, delete and edit flows over photos
 * written to a per-test phone folder. It checks what leaves the app: the chooser intent and its
 * content uris, the assets handed to printing, the files left on disk and the media rows. Each
 * test calls home() to bring the host up on the folder made in start() and skip sign-in. It then
 * calls select() to find tiles by walking the live view tree, tap the first n and open the options
 * sheet. Waits poll through Host.work in waitFor, so an unmet condition only shows up in the
 * assertion that follows it.
 */
package com.ixtevio.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ixtevio.Start;
import com.ixtevio.companion.R;
import com.ixtevio.kwiltkit.Helper.DataManager;
import com.ixtevio.kwiltkit.datasources.local.LocalDataSource;
import com.ixtevio.kwiltkit.lifecycle.LifecycleEventManager;
import com.ixtevio.stubs.media.MediaProviderStandIn;
import com.ixtevio.stubs.media.MediaScannerShadow;
import com.ixtevio.testing.Host;
import com.ixtevio.ui.edit_image.EditImageActivity;
import com.ixtevio.ui.printer_list.ListPrinterActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ly.kite.KiteSDK;
import ly.kite.ShoppingActivity;
import ly.kite.util.Asset;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * From the home screen after skipping sign-in, over photos in the phone's storage:
 * share (actual size; a video made smaller), print (directly and through the print list), delete.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerShadow.class)
public class ShareJobsTest {
    /**
     * Phone media folder made fresh for each test; files a test writes here must be in place
     * before home() so the index sees them.
     */
    private File phone;
    /**
     * Home activity, set by home(); every helper that looks up views reads it.
     */
    private Activity main;

    @Before
    public void start() throws Exception {
        // Runs before each test, so each test gets its own folder holding the default media set.
        phone = Host.phoneMedia(Host.DEFAULT_MEDIA);
    }

    /** Ends picking and the selection, which the app keeps across screens, so the next test starts afresh. */
    @After
    public void down() {
        LifecycleEventManager.getInstance().setSharing(false);
        DataManager.clearListImage();
        DataManager.setCheckPrinter(false);
    }

    private void home() throws Exception {
        // Host.up must see the folder before skip() launches, because the launch and the local
        // reload both read from it.
        Host.up(phone);
        main = skip();
    }

    /**
     * Skips signing in; the local index (kept by the app's singletons across tests in one sandbox)
     * then reads this test's phone folder again, as a fresh process on a phone would.
     */
    private static Activity skip() {
        // Start.skip is handed the launched activity, and its result is the activity the tests
        // drive.
        Activity home = Start.skip(Start.launch());
        LocalDataSource.getInstance().loadDataLocal();
        return home;
    }

    @Test
    public void shareTwoPhotosAtActualSize() throws Exception {
        home();
        select(2);
        main.findViewById(R.id.share_btn).performClick();
        // Share first asks for a size, so the size sheet must be showing before a size is tapped.
        assertEquals(View.VISIBLE, main.findViewById(R.id.size_dialog_layout).getVisibility());
        main.findViewById(R.id.actual_btn_wrapper).performClick();
        // chosen() waits again on its own, so this pause only gives the share work a head start.
        Host.work(500);

        Intent send = chosen(main);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        // Every shared uri must come from the app's share provider and give at least one byte when
        // read the way another app would.
        for (Uri uri : uris) {
            assertEquals("com.ixtevio.companion.share", uri.getAuthority());
            assertTrue(size(uri) > 0);
        }
        // Without the read grant, a receiving app could not open the provider uris.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void shareVideoSmallGoesThroughTheCompressorAndIsNotOfferedForPrint() throws Exception {
        // Written before home() so the phone index lists the clip as a video tile.
        File clip = new File(phone, "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        }
        home();
        // Videos are told apart from photos by the play mark, so this takes the first video tile.
        select(1, true);
        // A video selection hides the print option.
        assertEquals(View.GONE, main.findViewById(R.id.order_print_btn_wrapper).getVisibility());

        main.findViewById(R.id.share_btn).performClick();
        main.findViewById(R.id.small_btn_wrapper).performClick();
        Host.work(1000);

        // The compressed copy is expected in this folder of external storage, under the clip's own
        // name.
        File small = new File(Environment.getExternalStorageDirectory(), "kwiltTempFolder/clip.mp4");
        assertTrue(small.exists());
        assertTrue(MediaScannerShadow.SCANNED.contains(small.getPath()));
        Intent send = chosen(main);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The bytes another app reads must be exactly the compressed file.
        assertEquals(small.length(), size(uri));
    }

    @Test
    public void printOnePhotoReachesThePrintService() throws Exception {
        home();
        select(1);
        assertEquals(View.VISIBLE, main.findViewById(R.id.order_print_btn_wrapper).getVisibility());
        main.findViewById(R.id.print_btn).performClick();
        Host.work(100);

        // The print flow records the assets it handed on; one photo gives exactly one asset, and
        // its path must resolve to an existing file.
        List<Asset> assets = KiteSDK.getLastAssets();
        assertEquals(1, assets.size());
        assertTrue(phoneFile(assets.get(0).toString()).exists());
        // Handing the assets on also starts the shop screen from the home activity.
        assertEquals(ShoppingActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void printTwoPhotosThroughThePrintList() throws Exception {
        home();
        select(2);
        // The check button opens the print list; Start.follow returns the activity it started.
        main.findViewById(R.id.btn_check).performClick();
        Activity list = Start.follow(main);
        assertTrue(list instanceof ListPrinterActivity);
        list.findViewById(R.id.print_btn).performClick();
        Host.work(100);

        List<Asset> assets = KiteSDK.getLastAssets();
        assertEquals(2, assets.size());
        // Comparing canonical files makes sure the two assets are different photos, not one photo
        // twice.
        assertFalse(phoneFile(assets.get(0).toString()).equals(phoneFile(assets.get(1).toString())));
        assertEquals(ShoppingActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deleteOnlyAfterConfirming() throws Exception {
        home();
        // Media rows before any delete, the baseline for both halves of the test.
        int rows = Host.media.getRows().size();

        select(1);
        main.findViewById(R.id.delete_btn).performClick();
        // Cancelling the confirmation must leave both the folder and the media rows untouched.
        ShadowDialog.getLatestDialog().findViewById(R.id.dont_allow_tv).performClick();
        Host.work(500);
        assertEquals(4, phone.listFiles().length);
        assertEquals(rows, Host.media.getRows().size());

        select(1);
        main.findViewById(R.id.delete_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.Delete_tv).performClick();
        // Deletion finishes in the background, so the count is polled; the assert after it reports
        // a timeout.
        waitFor(() -> phone.listFiles().length == 3);
        assertEquals(3, phone.listFiles().length);
        assertEquals(rows - 1, Host.media.getRows().size());
        // Every row left must still point at an existing file, so the row removed is the one whose
        // file went.
        for (MediaProviderStandIn.Row row : Host.media.getRows()) {
            assertTrue(row.file.exists());
        }
    }

    /** The editor opened for a picked photo stays open when a screen it started returns, and keeps the photo when rotated. */
    @Test
    public void editorStaysOpenAndKeepsItsPhotoWhenRotated() throws Exception {
        home();
        select(1);
        main.findViewById(R.id.edit_btn).performClick();
        // The editor the edit button started comes back as a controller so it can be recreated.
        ActivityController<EditImageActivity> editor = Host.next(EditImageActivity.class);
        // Feeds back a cancelled result from the printer screen; the editor must take it without
        // closing.
        shadowOf(editor.get()).callOnActivityResult(EditImageActivity.REQUEST_CODE_PRINTER, Activity.RESULT_CANCELED, null);
        assertFalse(editor.get().isFinishing());

        // recreate() runs the destroy and create cycle a rotation causes, after which the pager
        // must still hold the one picked photo.
        editor.recreate();
        Host.work(500);
        assertEquals(1, ((ViewPager) editor.get().findViewById(R.id.vpImages)).getAdapter().getCount());
    }

    /** Turns selection on, taps the first n photo (or video) tiles, then opens the options sheet. */
    private void select(int n) {
        select(n, false);
    }

    private void select(int n, boolean videos) {
        // Tiles are laid out asynchronously, so this waits for at least n before switching modes.
        waitFor(() -> tiles(videos).size() >= n);
        main.findViewById(R.id.cancel_tv).performClick();
        // Tiles are gathered again after the mode switch settles; if fewer than n are found, the
        // check reports how many.
        Host.work(300);
        List<View> tiles = tiles(videos);
        assertTrue("tiles: " + tiles.size(), tiles.size() >= n);
        // Taps the first n in view-tree order; the size check above keeps subList from throwing.
        for (View tile : tiles.subList(0, n)) {
            tile.performClick();
        }
        // Opens the options sheet for the current selection; dialog_layout showing is the sign
        // that it opened.
        main.findViewById(R.id.share_dialoge_img).performClick();
        Host.work(200);
        assertEquals(View.VISIBLE, main.findViewById(R.id.dialog_layout).getVisibility());
    }

    private List<View> photoTiles() {
        return tiles(false);
    }

    /** The shown image tiles of the current tab, photos or videos (those with the play mark). */
    private List<View> tiles(boolean videos) {
        List<View> tiles = new ArrayList<>();
        collect(main.getWindow().getDecorView(), tiles, videos);
        return tiles;
    }

    /**
     * Walks the tree depth first and adds each attached RecyclerView child whose holder class is
     * named KeyImageTileViewHolder and whose play mark visibility matches videos.
     */
    private static void collect(View view, List<View> tiles, boolean videos) {
        // A hidden view hides its whole subtree, so nothing under it counts.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            // Only children currently attached are seen, so tiles scrolled off screen are not
            // counted.
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                View play = child.findViewById(R.id.play_image_view);
                if (list.getChildViewHolder(child).getClass().getSimpleName().equals("KeyImageTileViewHolder")
                        && (play.getVisibility() == View.VISIBLE) == videos) {
                    tiles.add(child);
                }
            }
        }
        // RecyclerViews fall through to here too, so lists nested inside lists are also searched.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), tiles, videos);
            }
        }
    }

    /** Lets the app work until the condition holds (15 s at most). */
    private static void waitFor(BooleanSupplier condition) {
        // On timeout the loop just ends, and callers assert the condition afterwards to report the
        // failure.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Host.work(100);
        }
    }

    /** The intent inside the chooser the activity started last. */
    private static Intent chosen(Activity activity) {
        // peek leaves the started intent in place, so getNextStartedActivity below still returns
        // it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent under EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The number of bytes another app reads from the uri. */
    private static long size(Uri uri) throws Exception {
        // Counts bytes by reading the stream to its end in 8 KB chunks; an empty stream gives 0.
        long n = 0;
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                n += count;
            }
        }
        return n;
    }

    /** A path as the app hands it on (relative to a phone's working directory "/"). */
    private static File phoneFile(String path) throws Exception {
        // Example: "storage/a.jpg" becomes "/storage/a.jpg", and the canonical form lets two
        // spellings of one path compare equal.
        return new File(path.startsWith("/") ? path : "/" + path).getCanonicalFile();
    }
}
