/*
 * Drives the app's screens over the media device's files through the Host cloud and device:
 * browsing a folder, acting on a file, renaming a folder, and copying from the SD card. up() makes
 * sure the account "ann" exists with a device storage provider that has an SD card reader, then
 * keeps it signed in. Navigation helpers chain together: home() opens the main screen, drawer() or
 * the device button opens an explorer, and clickRow() goes down one folder at a time. row() finds
 * a row anywhere in a screen's view tree. menu(), started() and dialog() read what the app did in
 * reply. Tests that change the device's folder or counters put them back in finally blocks.
 */
package com.ixtevio.ui.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ixtevio.Start;
import com.ixtevio.companion.R;
import com.ixtevio.kwiltkit.index.IndexItem;
import com.ixtevio.stubs.cloud.CloudServer;
import com.ixtevio.stubs.device.DeviceStandIn;
import com.ixtevio.testing.Host;
import com.ixtevio.ui.main.MainActivity;
import com.ixtevio.ui.main.sub_group.SubGroupNewActivity;
import com.ixtevio.ui.main_menu.Activity.Shoeboxes.ShoeboxExplorerActivity;
import com.ixtevio.ui.copy_to_kwilt.CopyToKwiltDeviceActivity;
import com.ixtevio.ui.main_menu.sdcard.SdCardAdapter;
import com.ixtevio.ui.main_menu.sdcard.SdCardCopyActivity;
import com.ixtevio.ui.main_menu.sdcard.SdCardExplorerActivity;
import com.ixtevio.ui.single_image.SingleImageActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import ly.kite.KiteSDK;
import ly.kite.util.Asset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** The media device's own files (browse, rename a folder, copy the SD card), on the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFilesJobsTest {

    @Before
    public void up() throws Exception {
        Host.up(Host.DEFAULT_MEDIA);
        // The account and its device provider are created once; later tests find the account and
        // reuse it.
        if (Host.cloud.findAccount("ann@example.com") == null) {
            CloudServer.Account ann = Host.cloud.addAccount("ann@example.com", "secret1");
            CloudServer.StorageProvider device = Host.cloud.addStorageProvider(ann, CloudServer.DEVICE_CLASS, "Media Device");
            // Ties the provider to the device through its product key.
            device.accountHolder = "NK" + Host.device.productKey;
            device.hasSdCardReader = true;
        }
        Host.keepSignedIn("ann@example.com", "secret1");
    }

    /** The signed-in user's home screen. */
    private static Activity home() {
        Start.launch();
        // Start.launch() starts the app, and Host.next picks up the MainActivity it started.
        return Host.next(MainActivity.class).get();
    }

    /** Clicks the first shown list row one of whose texts starts with the given one. */
    private static View clickRow(Activity a, String text) {
        // settle(0) before searching picks up pending layout; the 2500 ms afterwards lets the
        // opened folder load.
        Host.settle(0);
        View row = row(a.getWindow().getDecorView(), text);
        // On failure the message lists every text on screen, to show what was there instead.
        if (row == null) throw new AssertionError("no row " + text + " in " + Host.visibleTexts(a.getWindow().getDecorView()));
        row.performClick();
        Host.settle(2500);
        return row;
    }

    private static View row(View v, String text) {
        // Hidden subtrees are skipped, so rows of a hidden list never match.
        if (v.getVisibility() != View.VISIBLE) return null;
        // Only RecyclerView rows can be returned; other views are only walked through. A match is
        // any visible text of the row that starts with the given text, so "Drive" also matches
        // "Drive 2".
        if (v instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) v;
            // tall enough for all its rows (some screens leave their list little room on a small screen)
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
            // 8000 px is tall enough for every row to get a view; rows beyond it would not be
            // searched.
            list.layout(0, 0, 480, 8000);
            for (int i = 0; i < list.getChildCount(); i++) {
                for (String t : Host.visibleTexts(list.getChildAt(i))) if (t.startsWith(text)) return list.getChildAt(i);
            }
        }
        // A list with no match is still walked as a ViewGroup, so lists nested inside its rows are
        // searched too.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = row(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        // Null rather than an error, so callers can assert that a row is gone.
        return null;
    }

    /** Clicks the drawer row titled with the given string. */
    private static void drawer(Activity home, int title) {
        RecyclerView menu = home.findViewById(R.id.drawer_menu);
        // Laid out like row() so the drawer's rows exist; each row is expected to have an
        // item_title_text view.
        menu.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 480, 1600);
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView t = menu.getChildAt(i).findViewById(R.id.item_title_text);
            if (home.getString(title).equals(t.getText().toString())) {
                menu.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no drawer row " + home.getString(title));
    }

    /** Opens the explorer from the drawer and goes down to the device's Drive/Photos. */
    private static Activity photosFolder() {
        Activity home = home();
        drawer(home, R.string.browse_my_shoebox);
        Activity explorer = Host.next(ShoeboxExplorerActivity.class).get();
        // Each step waits 2500 ms in clickRow for the next folder to load.
        clickRow(explorer, "Media Device");
        clickRow(explorer, "Drive");
        clickRow(explorer, "Photos");
        return explorer;
    }

    /** Picks an entry of a file row's menu. */
    private static void menu(Activity explorer, String file, int item) {
        // The row's more icon opens a PopupMenu; the test then calls its listener directly with
        // the item, as a tap on it would.
        row(explorer.getWindow().getDecorView(), file).findViewById(R.id.iv_more_icon).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        Host.settle(1500);
    }

    /** The intent the activity started last, out of its chooser. */
    private static Intent started(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull("nothing started", i);
        // When the app wraps its intent in a chooser, the real one is in EXTRA_INTENT; unwrapping
        // it lets the checks see its action, type and data.
        return Intent.ACTION_CHOOSER.equals(i.getAction()) ? i.getParcelableExtra(Intent.EXTRA_INTENT) : i;
    }

    private static byte[] read(Uri uri) throws Exception {
        // Reads through the content resolver, so it also works for content URIs the app hands out;
        // try-with-resources closes the stream.
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /** Drawer "browse" → the device → its drive → a folder: its files with thumbnails; a photo opens with the device's information. */
    @Test
    public void browseTheDevice() throws Exception {
        Activity explorer = photosFolder();
        List<String> texts = Host.visibleTexts(explorer.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Beach.jpg", "Garden.jpg", "Notes.txt")));
        ImageView thumbnail = row(explorer.getWindow().getDecorView(), "Beach.jpg").findViewById(R.id.iv_icon);
        // A BitmapDrawable shows the thumbnail was loaded into the view.
        assertTrue(String.valueOf(thumbnail.getDrawable()), thumbnail.getDrawable() instanceof BitmapDrawable);

        clickRow(explorer, "Beach.jpg");
        Intent open = shadowOf(explorer).getNextStartedActivity();
        assertEquals(SingleImageActivity.class.getName(), open.getComponent().getClassName());
        Activity viewer = Robolectric.buildActivity(SingleImageActivity.class, open).setup().get();
        Host.settle(500);
        // The viewer takes its items from a shared list; the "selectedImageUrl" extra is an index
        // into it, -1 when missing.
        IndexItem shown = SingleImageActivity.Companion.getMObjectList().get(open.getIntExtra("selectedImageUrl", -1));
        // The photo is loaded from the device's file URL, which contains the id for Drive and
        // Photos/Beach.jpg.
        assertTrue(shown.getSourceUrl(), shown.getSourceUrl().contains("/files/" + DeviceStandIn.idOf("Drive", "Photos/Beach.jpg") + "/src"));
        // the info panel: the name, date and dimensions the device gives for the photo
        viewer.findViewById(R.id.info_btn).performClick();
        // The ViewPager's pages are tagged "item" plus their position, so this finds the page now
        // shown.
        View page = viewer.findViewById(R.id.vpImages).findViewWithTag("item" + ((ViewPager) viewer.findViewById(R.id.vpImages)).getCurrentItem());
        // The info fields are filled in later, so wait until the dimensions show Beach.jpg's
        // 64x48.
        waitFor(() -> "64x48".equals(((TextView) page.findViewById(R.id.dimensions_txt)).getText().toString()));
        assertEquals("Beach.jpg", ((TextView) page.findViewById(R.id.name_txt)).getText().toString());
        File beach = new File(Host.device.getFolder(), "Drive/Photos/Beach.jpg");
        // The date is expected to be the file's last-modified time, in local time, in the form
        // yyyy-MM-dd HH:mm:ss.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(beach.lastModified())),
                ((TextView) page.findViewById(R.id.date_taken_txt)).getText().toString());
    }

    /** A device file's menu shares it, opens it with another app, orders prints of it, plays it on the device; a shared link to it. */
    @Test
    public void actOnADeviceFile() throws Exception {
        Activity explorer = photosFolder();
        // The expected bytes are read straight from the device's folder on disk.
        byte[] notes = Files.readAllBytes(new File(Host.device.getFolder(), "Drive/Photos/Notes.txt").toPath());
        menu(explorer, "Notes.txt", R.id.share);
        Intent share = started(explorer);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared stream must hold exactly the file's bytes.
        assertArrayEquals(notes, read(share.getParcelableExtra(Intent.EXTRA_STREAM)));

        menu(explorer, "Notes.txt", R.id.open_with);
        Intent view = started(explorer);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertArrayEquals(notes, read(view.getData()));

        menu(explorer, "Beach.jpg", R.id.order_prints);
        // The print order gets one asset whose file holds the same bytes as Beach.jpg on the
        // device.
        List<Asset> assets = KiteSDK.getLastAssets();
        assertEquals(1, assets.size());
        assertArrayEquals(Files.readAllBytes(new File(Host.device.getFolder(), "Drive/Photos/Beach.jpg").toPath()),
                Files.readAllBytes(new File(assets.get(0).toString()).toPath()));

        menu(explorer, "Garden.jpg", R.id.play_kwilt);
        // Playing asks the device for a slideshow of exactly one file: Garden.jpg's id.
        assertTrue(Host.device.slideshowRunning);
        assertEquals(Arrays.asList(DeviceStandIn.idOf("Drive", "Photos/Garden.jpg")), Host.device.slideshowFiles);

        // Links are counted before, so the new request sits at index links and its URL ends in
        // /s/(links+1); with 0 earlier requests that is index 0 and "/s/1".
        int links = Host.cloud.getSharedLinkRequests().size();
        explorer.findViewById(R.id.select).performClick();
        Host.settle(300);
        ((CheckBox) row(explorer.getWindow().getDecorView(), "Garden.jpg").findViewById(R.id.cb_selected)).setChecked(true);
        explorer.findViewById(R.id.button_menu).performClick();
        explorer.findViewById(R.id.button_share).performClick();
        Host.settle(2000);
        assertEquals(links + 1, Host.cloud.getSharedLinkRequests().size());
        assertTrue(Host.cloud.getSharedLinkRequests().get(links).contains("/files/" + DeviceStandIn.idOf("Drive", "Photos/Garden.jpg") + "/src"));
        assertTrue(dialog().toString(), dialog().contains(Host.cloud.getBaseUrl() + "/s/" + (links + 1)));
    }

    /** Browsing's error path: a device with no drive plugged in says so. */
    @Test
    public void deviceWithoutDrives() throws Exception {
        // Ejecting both drives leaves the device with none; the finally block plugs them back in
        // for later tests.
        Host.device.ejected.addAll(Arrays.asList("Drive", ".SDCard"));
        try {
            Activity home = home();
            drawer(home, R.string.browse_my_shoebox);
            Activity explorer = Host.next(ShoeboxExplorerActivity.class).get();
            clickRow(explorer, "Media Device");
            assertTrue(dialog().contains(explorer.getString(R.string.error_drive_not_found)));
        } finally {
            Host.device.ejected.clear();
        }
    }

    /** Opens a device folder's rename dialog on the drive's screen and answers it with the name. */
    private static void rename(Activity drive, String folder, String name) {
        // The more icon opens the folder's options; the rename dialog then opens with the current
        // name filled in, which is checked before it is replaced.
        row(drive.getWindow().getDecorView(), folder).findViewById(R.id.iv_show_more).performClick();
        Host.settle(300);
        drive.findViewById(R.id.btn_rename).performClick();
        Host.settle(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(folder, ((EditText) dialog.findViewById(R.id.ed_name_folder)).getText().toString());
        ((EditText) dialog.findViewById(R.id.ed_name_folder)).setText(name);
        dialog.findViewById(R.id.btn_create).performClick();
        // 2500 ms lets the device answer and the list reload.
        Host.settle(2500);
    }

    /**
     * The sources tab → the device → its drive: a folder renamed there is renamed on the
     * device; a name the drive already has, or one with a slash, is refused first.
     */
    @Test
    public void renameADeviceFolder() throws Exception {
        // Holiday is made for the test and Trips must not exist yet; the finally block deletes
        // both, which works only while they are empty.
        File holiday = new File(Host.device.getFolder(), "Drive/Holiday");
        File trips = new File(Host.device.getFolder(), "Drive/Trips");
        holiday.mkdirs();
        try {
            MainActivity main = (MainActivity) home();
            // Index 3 is the sources tab.
            main.fabButtonClick(3);
            Host.settle(1000);
            clickRow(main, "Media Device");
            // Each level opens a new SubGroupNewActivity: first the device, then its drive.
            clickRow(Host.next(SubGroupNewActivity.class).get(), "Drive");
            Activity drive = Host.next(SubGroupNewActivity.class).get();

            // "Photos" already exists on the drive and "Trips/2026" holds a slash; both are
            // refused with a message and Holiday stays.
            rename(drive, "Holiday", "Photos");
            assertTrue(dialog().contains(drive.getString(R.string.folder_name_exists)));
            rename(drive, "Holiday", "Trips/2026");
            assertTrue(dialog().contains(drive.getString(R.string.message_create_folder_error)));
            assertTrue(holiday.isDirectory());

            // A valid name renames the folder on disk, and the list shows the new name in place of
            // the old one.
            rename(drive, "Holiday", "Trips");
            assertTrue(trips.isDirectory());
            assertFalse(holiday.exists());
            assertNotNull(row(drive.getWindow().getDecorView(), "Trips"));
            assertNull(row(drive.getWindow().getDecorView(), "Holiday"));
        } finally {
            holiday.delete();
            trips.delete();
        }
    }

    /** Lets the app work until the condition holds (15 s at most). */
    private static void waitFor(BooleanSupplier condition) {
        // Wall-clock limit; a timeout returns quietly, so callers assert the state afterwards.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Host.settle(100);
    }

    /** From the home screen's device button, the SD card entry: the explorer on the SD card's drive. */
    private static Activity sdCard() {
        Activity main = home();
        // The device button opens a hub screen, and its SD card entry opens the SD card explorer.
        main.findViewById(R.id.btn_shoebox_explorer).performClick();
        Activity hub = Host.next(CopyToKwiltDeviceActivity.class).get();
        hub.findViewById(R.id.layout_sdc).performClick();
        Activity explorer = Host.next(SdCardExplorerActivity.class).get();
        clickRow(explorer, "Media Device");
        RecyclerView list = explorer.findViewById(R.id.rv_shoeboxes);
        SdCardAdapter drives = (SdCardAdapter) list.getAdapter();
        // Takes the first drive the adapter marks as the SD card partition.
        int sd = 0;
        while (!drives.getItem(sd).isSdCardPartition()) sd++;
        // The row exists because clickRow's row() search has already laid out the list.
        list.findViewHolderForAdapterPosition(sd).itemView.performClick();
        Host.settle(1500);
        return explorer;
    }

    /** On the SD card's drive, down to its DCIM, the file picked, copy. */
    private static ActivityController<SdCardCopyActivity> copyFromSdCard(String file) {
        Activity explorer = sdCard();
        clickRow(explorer, "DCIM");
        explorer.findViewById(R.id.select).performClick();
        Host.settle(300);
        ((CheckBox) row(explorer.getWindow().getDecorView(), file).findViewById(R.id.cb_selected)).setChecked(true);
        explorer.findViewById(R.id.button_menu).performClick();
        Host.settle(300);
        explorer.findViewById(R.id.button_copy).performClick();
        Host.settle(300);
        // The controller is returned, so callers can get the copy screen.
        return Host.next(SdCardCopyActivity.class);
    }

    private static File sdCardTarget(String file) {
        // The folder name is today's date, taken at each call.
        return new File(Host.device.getFolder(), "Drive/Transfers From SD Card/" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "/" + file);
    }

    /** An SD card folder that can no longer be read (the card was changed) says so and lists nothing. */
    @Test
    public void sdCardFolderThatCannotBeReadIsSaid() throws Exception {
        File dcim = new File(Host.device.getFolder(), ".SDCard/DCIM");
        File moved = new File(Host.device.getFolder(), ".SDCard/DCIM.moved");
        Activity explorer = sdCard();
        // DCIM is moved after the drive is listed, so its row is still there but reading it fails;
        // the finally block moves it back.
        assertTrue(dcim.renameTo(moved));
        try {
            clickRow(explorer, "DCIM");
            assertTrue(dialog().contains(explorer.getString(R.string.problem_when_get_folder)));
            // After the failure the list is empty.
            assertEquals(0, ((RecyclerView) explorer.findViewById(R.id.rv_shoeboxes)).getAdapter().getItemCount());
        } finally {
            moved.renameTo(dcim);
        }
    }

    /** An SD card photo copied to the device's drive, with its progress; then deleted from the SD card. */
    @Test
    public void copyTheSdCard() throws Exception {
        File source = new File(Host.device.getFolder(), ".SDCard/DCIM/IMG_0001.jpg");
        byte[] photo = Files.readAllBytes(source.toPath());
        ActivityController<SdCardCopyActivity> screen = copyFromSdCard("IMG_0001.jpg");
        SdCardCopyActivity copy = screen.get();
        if (copy.findViewById(R.id.listview_drive).getVisibility() == View.VISIBLE) {
            copy.findViewById(R.id.button_transfer).performClick(); // a nearly full drive is confirmed first
        }
        // The copy ends with a dialog offering to delete; its showing is the signal that the copy
        // is done.
        waitFor(() -> dialog().contains(copy.getString(R.string.delete)));
        assertArrayEquals(photo, Files.readAllBytes(sdCardTarget("IMG_0001.jpg").toPath()));
        // The copied file must match the SD card photo byte for byte, with progress at 100%.
        assertEquals("100%", ((TextView) copy.findViewById(R.id.overall_percent_tv)).getText().toString());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(copy::isFinishing);
        assertTrue(copy.isFinishing());
        assertFalse(source.exists());
        assertTrue(sdCardTarget("IMG_0001.jpg").exists());
    }

    /** A copy cancelled while it runs copies nothing and leaves the SD card as it was. */
    @Test
    public void cancelTheSdCardCopy() throws Exception {
        File source = new File(Host.device.getFolder(), ".SDCard/DCIM/IMG_0002.jpg");
        // Garden.jpg is copied in as a second SD card photo.
        Files.copy(new File(Host.device.getFolder(), "Drive/Photos/Garden.jpg").toPath(), source.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Ten copy steps let the progress stop at multiples of 10; the finally block sets it back
        // to 1.
        Host.device.copySteps = 10;
        try {
            SdCardCopyActivity copy = copyFromSdCard("IMG_0002.jpg").get();
            if (copy.findViewById(R.id.listview_drive).getVisibility() == View.VISIBLE) {
                copy.findViewById(R.id.button_transfer).performClick();
            }
            TextView percent = copy.findViewById(R.id.overall_percent_tv);
            // "[1-9]0%" matches 10% to 90%, so the copy is under way but not done.
            waitFor(() -> percent.getText().toString().matches("[1-9]0%"));
            assertTrue(percent.getText().toString(), percent.getText().toString().matches("[1-9]0%"));
            // During the copy this button cancels; two dialogs follow, and the screen finishes
            // only after the second is confirmed.
            copy.findViewById(R.id.button_transfer).performClick();
            Host.settle(300);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.settle(300);
            assertFalse(copy.isFinishing());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(copy::isFinishing);
            assertTrue(copy.isFinishing());
            // The extra wait gives any late work time to run before checking that nothing was
            // copied and the source is still there.
            Host.settle(3000);
            assertFalse(sdCardTarget("IMG_0002.jpg").exists());
            assertTrue(source.exists());
        } finally {
            Host.device.copySteps = 1;
        }
    }

    /** The texts of the dialog shown last. */
    private static List<String> dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // An empty list when no dialog is showing, so callers' contains() checks give false
        // instead of failing on null.
        return d == null || !d.isShowing() ? new ArrayList<>() : Host.visibleTexts(d.getWindow().getDecorView());
    }
}
