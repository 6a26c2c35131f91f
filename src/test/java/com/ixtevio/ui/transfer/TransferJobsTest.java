/*
 * Robolectric tests that drive the companion app's screens against the test Host's cloud account,
 * phone media folder and media device. Each test starts from the signed-in home screen and clicks
 * through pickers, destination lists or settings the way a user would. Tests that transfer files
 * then collect the upload service intent those clicks queued and run the service themselves. Last,
 * they check the files, thumbnails, preferences or device flags the run left behind. The helpers
 * share no state but Host and Robolectric's shadows, so each test must set the network just before
 * the button that starts an upload.
 */
package com.ixtevio.ui.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import com.ixtevio.Start;
import com.ixtevio.companion.R;
import com.ixtevio.stubs.cloud.CloudServer;
import com.ixtevio.testing.Host;

import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource;
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSync;
import com.ixtevio.kwiltkit.mediasources.MediaSource;
import com.ixtevio.services.NewOffloadPhotosService;
import com.ixtevio.ui.main_menu.Activity.MediaDeviceSettingsActivity;
import com.ixtevio.ui.main_menu.Activity.WebViewActivity;
import com.ixtevio.ui.main_menu.transferpreferences.TransferSettingsActivity;
import com.ixtevio.ui.main_menu.transferpreferences.model.TransferPreferences;
import com.ixtevio.ui.copy_to_kwilt.CopyToKwiltDeviceActivity;
import com.ixtevio.ui.main.MainActivity;
import com.ixtevio.ui.main.sub_group.SubGroupTransferActivity;
import com.ixtevio.kwiltkit.views.KeyViewAdapter;
import com.ixtevio.ui.single_image.SingleImageTransferActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.ixtevio.ui.main_menu.Activity.Shoeboxes.SelectDestinationActivity;
import com.ixtevio.ui.main_menu.transferpreferences.CustomTransferSettingsActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Transfers to the media device and the device's own files, on the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class TransferJobsTest {

    /**
     * The phone's index names a file "file:" + path and the upload opens it with "file:/" cut off,
     * a path relative to the app process's working directory, "/" on the phone. Here the working
     * directory is the module's, so its first path segment points at the root for these tests.
     */
    private static final Path ROOT_LINK = Paths.get(Host.DEFAULT_MEDIA.getAbsoluteFile().toPath().normalize().getName(0).toString());

    /**
     * Makes a link in the working directory, named after the media folder's first absolute path
     * segment and pointing at that segment under "/". For example, if the media folder is
     * /home/x/media, "home" links to /home, so "home/x/media/a.jpg" opens the real file. The
     * NOFOLLOW_LINKS check also counts a dangling link as present, since createSymbolicLink would
     * throw on any existing name.
     */
    @BeforeClass
    public static void linkRoot() throws Exception {
        if (!Files.exists(ROOT_LINK, LinkOption.NOFOLLOW_LINKS)) Files.createSymbolicLink(ROOT_LINK, Paths.get("/").resolve(ROOT_LINK));
    }

    /**
     * Deletes only a symbolic link, so a real directory of that name in the module is never
     * removed.
     */
    @AfterClass
    public static void unlinkRoot() throws Exception {
        if (Files.isSymbolicLink(ROOT_LINK)) Files.delete(ROOT_LINK);
    }

    @Before
    public void up() throws Exception {
        Host.up(Host.DEFAULT_MEDIA);
        // The guard lets setup run before every test without adding a second account or device
        // when the cloud already holds them.
        if (Host.cloud.findAccount("ann@example.com") == null) {
            CloudServer.Account ann = Host.cloud.addAccount("ann@example.com", "secret1");
            // The "NK" + product key holder is what later assertions expect as the saved
            // destination shoebox and the web page's productKey extra.
            Host.cloud.addStorageProvider(ann, CloudServer.DEVICE_CLASS, "Media Device").accountHolder = "NK" + Host.device.productKey;
        }
        Host.keepSignedIn("ann@example.com", "secret1");
    }

    /** The signed-in user's home screen. */
    private static Activity home() {
        Start.launch();
        // Host.next builds the MainActivity that Start.launch asked to start.
        return Host.next(MainActivity.class).get();
    }


    /** Clicks the first row of the first shown list whose texts include the given one. */
    private static void clickRow(Activity a, String text) {
        // Lets pending main-looper work run, so the list rows exist before they are searched.
        Host.settle(0);
        View row = Host.row(a.getWindow().getDecorView(), text);
        // The message lists the texts on screen, to show what was there instead.
        if (row == null) throw new AssertionError("no row " + text + " in " + Host.visibleTexts(a.getWindow().getDecorView()));
        row.performClick();
        // Gives the screen the click opened time to load before the caller looks for it.
        Host.settle(2500);
    }

    /** The account's media device in MediaDeviceSettingsActivity, as the home screen opens it, loaded. */
    static Activity openDeviceSettings(Activity main) {
        // Needs the account to hold at least one storage device; an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        MediaSource device = RemoteDataSource.getInstance().getMediaSourceById(RemoteDataSync.getInstance().getStorageDevice().get(0));
        // setup() takes the screen through create, start and resume, as the home screen's start
        // would.
        Activity settings = Robolectric.buildActivity(MediaDeviceSettingsActivity.class,
                new Intent(main, MediaDeviceSettingsActivity.class).putExtra("mediaSource", device)).setup().get();
        Host.settle(2000);
        return settings;
    }

    /** Runs the upload service the screens started last, for a while; gives its intent. */
    private static Intent runStartedService() {
        Intent started = null;
        // Drains every queued service start and keeps only the last one for
        // NewOffloadPhotosService; the other starts are discarded.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && NewOffloadPhotosService.class.getName().equals(i.getComponent().getClassName())) started = i;
        }
        assertNotNull("no upload started", started);
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, as the system would
        // for a first start.
        Robolectric.buildService(NewOffloadPhotosService.class, started).create().startCommand(0, 1);
        Host.settle(4000);
        return started;
    }

    /** From the home screen's device button: every phone photo picked in the transfer screen, the transfer choices open. */
    private static Activity pickAllPhonePhotos(Activity main) {
        main.findViewById(R.id.btn_shoebox_explorer).performClick();
        Activity copy = Host.next(CopyToKwiltDeviceActivity.class).get();
        copy.findViewById(R.id.layout_phone).performClick();
        Host.settle(1000);
        Activity root = Host.next(SubGroupTransferActivity.class).get();
        // "media" is the row of the phone folder under the phone root.
        clickRow(root, "media");
        Activity pick = Host.next(SubGroupTransferActivity.class).get();
        // The check button turns on selection mode, which select-all needs.
        pick.findViewById(R.id.btn_check_curved).performClick();
        pick.findViewById(R.id.tv_select_all_curved).performClick();
        Host.settle(700);
        // Opens the transfer choices, whose custom and default buttons the callers press.
        pick.findViewById(R.id.share_dialoge_img).performClick();
        Host.settle(300);
        return pick;
    }

    /** The texts of the dialog shown last. */
    private static List<String> dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // An empty list when no dialog was shown or it was dismissed, so a caller's contains check
        // fails rather than throwing.
        return d == null || !d.isShowing() ? new ArrayList<>() : Host.visibleTexts(d.getWindow().getDecorView());
    }

    /** Answers the dialog shown last with its button (DialogInterface.BUTTON_POSITIVE, …). */
    private static void answer(int which) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Lets the button's handler and whatever dialog or screen it opens finish.
        Host.settle(1500);
    }

    /** The phone on Wi-Fi (true) or on mobile data. */
    private static void network(boolean wifi) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Reports a connected network of the chosen type as the active one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static List<String> sorted(String[] names) {
        List<String> list = new ArrayList<>();
        // A null listing, as for a missing folder, gives an empty list, and dot-files are left out
        // so hidden files don't break comparisons.
        for (String name : names == null ? new String[0] : names) if (!name.startsWith(".")) list.add(name);
        Collections.sort(list);
        return list;
    }

    /** Phone photos picked and sent to a chosen device folder; each thumbnail beside its file. */
    @Test
    public void transferPhonePhotosToDevice() throws Exception {
        Activity pick = pickAllPhonePhotos(home());
        pick.findViewById(R.id.btn_transfer_custom).performClick();
        Activity destination = Host.next(SelectDestinationActivity.class).get();
        // The destination list drills down from device to drive to folder, one click per level.
        clickRow(destination, "Media Device");
        clickRow(destination, "Drive");
        clickRow(destination, "Photos");
        destination.findViewById(R.id.btn_done).performClick();
        ActivityController<CustomTransferSettingsActivity> settingsScreen = Host.next(CustomTransferSettingsActivity.class);
        Activity settings = settingsScreen.get();
        network(true);
        settings.findViewById(R.id.btn_done).performClick();
        Host.settle(500);
        // Closes the settings screen through its lifecycle before the progress screen is built.
        settingsScreen.pause().stop().destroy();
        Activity progress = Host.next(TransferPhotoActivity.class).get();
        runStartedService();
        // containsAll, so files already in the folder from earlier runs don't fail the check.
        assertTrue(sorted(new File(Host.device.getFolder(), "Drive/Photos").list()).containsAll(Arrays.asList("a.jpg", "b.jpg", "c.jpg", "d.jpg")));
        // Each thumbnail goes to the folder its file went to.
        assertTrue(Host.device.thumbnails.keySet().containsAll(Arrays.asList("Drive:Photos/a.jpg", "Drive:Photos/d.jpg")));
    }

    /** The saved preferences (destination drive, media types) steer the next default transfer. */
    @Test
    public void transferPreferencesSteerTheNextTransfer() throws Exception {
        Activity main = home();
        ActivityController<TransferSettingsActivity> screen = Robolectric.buildActivity(TransferSettingsActivity.class,
                new Intent(main, TransferSettingsActivity.class)).setup();
        Activity prefs = screen.get();
        Host.settle(2000);
        // One click must leave offload-videos false, so the setting starts on.
        prefs.findViewById(R.id.ll_offload_videos).performClick();
        prefs.findViewById(R.id.ll_destination).performClick();
        Host.settle(2000);
        clickRow(prefs, "Drive");
        // The preferences are stored as JSON under key "TP" in the "transfer" preferences file.
        TransferPreferences saved = new Gson().fromJson(prefs.getSharedPreferences("transfer", Context.MODE_PRIVATE).getString("TP", null), TransferPreferences.class);
        assertEquals("/media/Drive", saved.getUploadDir());
        assertEquals("NK" + Host.device.productKey, saved.getDestinationShoebox());
        assertFalse(saved.isOffloadVideos());
        screen.pause().stop().destroy();

        Activity pick = pickAllPhonePhotos(home());
        network(true);
        pick.findViewById(R.id.btn_transfer_default).performClick();
        Host.settle(500);
        Host.next(TransferPhotoActivity.class).get();
        Intent upload = runStartedService();
        // The default transfer carries the saved drive as its upload directory.
        assertEquals("/media/Drive", upload.getStringExtra("customUploadDir"));
        // Only bit value 2 is tested: for example a type of 5 gives 5 & 2 == 0 and passes, while 3
        // gives 2 and fails.
        assertEquals(0, upload.getIntExtra("transferMediaType", 0) & 2);
        // A default transfer writes into Drive, then the device model, then today's yyyy-MM-dd
        // folder.
        File dated = new File(Host.device.getFolder(), "Drive/" + Build.MODEL + "/" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        assertEquals(Arrays.asList("a.jpg", "b.jpg", "c.jpg", "d.jpg"), sorted(dated.list()));
    }

    /** One photo: a tap in the transfer picker opens the transfer viewer on it; its Share → "Transfer to device" sends it alone. */
    @Test
    public void transferOnePhotoFromTheViewer() throws Exception {
        TransferPreferences saved = new TransferPreferences();
        saved.setDestinationShoebox("NK" + Host.device.productKey);
        saved.setUploadDir("/media/Drive");
        // commit() writes synchronously, so the preferences are in place before the home screen
        // reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("transfer", Context.MODE_PRIVATE).edit().putString("TP", new Gson().toJson(saved)).commit();
        Activity main = home();
        main.findViewById(R.id.btn_shoebox_explorer).performClick();
        Host.next(CopyToKwiltDeviceActivity.class).get().findViewById(R.id.layout_phone).performClick();
        Host.settle(1000);
        clickRow(Host.next(SubGroupTransferActivity.class).get(), "media");
        Activity pick = Host.next(SubGroupTransferActivity.class).get();
        RecyclerView photos = pick.findViewById(R.id.photo_recycler_view);
        KeyViewAdapter adapter = (KeyViewAdapter) photos.getAdapter();
        // Only laid-out children are visited, so c.jpg must be among the rows the recycler has
        // attached; each child's adapter position maps it to its item.
        for (int i = 0; i < photos.getChildCount(); i++) {
            int position = photos.getChildAdapterPosition(photos.getChildAt(i));
            if (adapter.getIndexItems().get(position).getSourceUrl().endsWith("/c.jpg")) photos.getChildAt(i).performClick();
        }
        Host.settle(500);
        Activity viewer = Host.next(SingleImageTransferActivity.class).get();
        int shown = ((ViewPager) viewer.findViewById(R.id.vpImages)).getCurrentItem();
        // The viewer's current page must be the tapped photo, looked up in the viewer's own item
        // list.
        assertTrue(SingleImageTransferActivity.Companion.getMObjectList().get(shown).getSourceUrl().endsWith("/c.jpg"));

        // Files already on the device with their write times, to tell afterwards which ones this
        // transfer wrote.
        java.util.Map<Path, Long> before = deviceFiles();
        viewer.findViewById(R.id.btnShare).performClick();
        // Share opens the in-screen copy panel, not a separate dialog.
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.dialog_layout_select_copy).getVisibility());
        network(true);
        viewer.findViewById(R.id.btn_transfer_default).performClick();
        Host.settle(500);
        runStartedService();
        java.util.Map<Path, Long> written = deviceFiles();
        // Removing equal path-and-time pairs leaves the files that are new or were rewritten with
        // a new time; exactly one must remain.
        written.entrySet().removeAll(before.entrySet());
        assertEquals(1, written.size());
        assertEquals("c.jpg", written.keySet().iterator().next().getFileName().toString());
    }

    /** The device's files (folders left out), with the time each was last written. */
    private static java.util.Map<Path, Long> deviceFiles() throws Exception {
        // Files.walk holds open directory streams, which try-with-resources closes; walked paths
        // are unique, so toMap never meets a duplicate key.
        try (java.util.stream.Stream<Path> all = Files.walk(Host.device.getFolder().toPath())) {
            return all.filter(Files::isRegularFile).collect(java.util.stream.Collectors.toMap(p -> p, p -> p.toFile().lastModified()));
        }
    }

    /** The device list on the home screen starts and stops the slideshow on the device. */
    @Test
    public void slideshowOnDevice() throws Exception {
        Activity main = home();
        // Opens the list of devices that can play a slideshow.
        main.findViewById(R.id.play_on_kwilt_btn).performClick();
        Host.settle(1000);
        clickRow(main, "Media Device");
        assertTrue(Host.device.slideshowRunning);
        // A second click on the same row toggles the slideshow off.
        clickRow(main, "Media Device");
        assertFalse(Host.device.slideshowRunning);
    }

    /** Device settings eject a USB drive and open the device's web edit page. */
    @Test
    public void deviceSettings() throws Exception {
        Activity main = home();
        Activity settings = openDeviceSettings(main);
        Host.settle(0);
        // Host.row gives the whole row of the "Drive" entry, and the eject icon is found within
        // it.
        Host.row(settings.getWindow().getDecorView(), "Drive").findViewById(R.id.iv_eject).performClick();
        Host.settle(300);
        // Ejecting waits for the confirm dialog's positive button.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.device.ejected.contains("Drive"));
        assertTrue(dialog().toString().contains("safely disconnected"));
        // Clears the ejected record so it doesn't carry over into later checks on the device.
        Host.device.ejected.clear();

        settings.findViewById(R.id.ll_change_device_name).performClick();
        // The name row starts an activity instead of opening a dialog, so its intent is read from
        // the settings screen's shadow.
        Intent web = shadowOf(settings).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("edit_name", web.getStringExtra("editAction"));
        assertEquals("NK" + Host.device.productKey, web.getStringExtra("productKey"));
    }

    /** Another app shares two photos; a new folder is made on the device's drive and they land in it. */
    @Test
    public void sharedPhotosGoToANewDeviceFolder() throws Exception {
        home();
        // getCanonicalFile resolves the folder's symbolic links and relative segments before the
        // file URIs are made.
        ArrayList<Uri> shared = new ArrayList<>(Arrays.asList(Uri.fromFile(new File(Host.DEFAULT_MEDIA, "b.jpg").getCanonicalFile()),
                Uri.fromFile(new File(Host.DEFAULT_MEDIA, "c.jpg").getCanonicalFile())));
        // Built as a share sheet would deliver it: several JPEG streams sent directly to the
        // destination screen.
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared)
                .setClassName(RuntimeEnvironment.getApplication(), SelectDestinationActivity.class.getName());
        Activity destination = Robolectric.buildActivity(SelectDestinationActivity.class, send).setup().get();
        Host.settle(2000);
        clickRow(destination, "Media Device");
        clickRow(destination, "Drive");
        // Opens the new-folder dialog for the drive the earlier clicks selected.
        destination.findViewById(R.id.iv_add_folder).performClick();
        Host.settle(300);
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.ed_name_folder)).setText("Trip");
        add.findViewById(R.id.btn_create).performClick();
        Host.settle(2500);
        // The folder must exist on the device before Done, so creating it does not wait for the
        // upload.
        assertTrue(new File(Host.device.getFolder(), "Drive/Trip").isDirectory());
        destination.findViewById(R.id.btn_done).performClick();
        ActivityController<CustomTransferSettingsActivity> settingsScreen = Host.next(CustomTransferSettingsActivity.class);
        network(true);
        settingsScreen.get().findViewById(R.id.btn_done).performClick();
        Host.settle(500);
        settingsScreen.pause().stop().destroy();
        runStartedService();
        // Exactly the two shared photos, so the transfer sent nothing else into the new folder.
        assertEquals(Arrays.asList("b.jpg", "c.jpg"), sorted(new File(Host.device.getFolder(), "Drive/Trip").list()));
    }
}
