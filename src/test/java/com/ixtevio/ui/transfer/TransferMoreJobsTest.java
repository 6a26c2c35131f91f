package com.ixtevio.ui.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtevio.Start;
import com.ixtevio.companion.R;
import com.ixtevio.kwiltkit.Helper.DataManager;
import com.ixtevio.kwiltkit.datasources.local.LocalDataSource;
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource;
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSync;
import com.ixtevio.kwiltkit.mediasources.MediaSource;
import com.ixtevio.services.NewOffloadPhotosService;
import com.ixtevio.services.OffloadHolder;
import com.ixtevio.services.TransferedHolder;
import com.ixtevio.kwiltkit.views.KeyViewAdapter;
import com.ixtevio.stubs.cloud.CloudServer;
import com.ixtevio.stubs.media.MediaProviderStandIn;
import com.ixtevio.testing.Host;
import com.ixtevio.ui.copy_to_kwilt.CopyToKwiltDeviceActivity;
import com.ixtevio.ui.main.MainActivity;
import com.ixtevio.ui.main.sub_group.SubGroupTransferActivity;
import com.ixtevio.ui.main_menu.transferpreferences.TransferSettingsActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** A transfer's cancel, skip, keep/delete and resume, and the device's reboot and removal, on the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class TransferMoreJobsTest {

    private static final List<String> ALL = Arrays.asList("a.jpg", "b.jpg", "c.jpg", "d.jpg");

    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /** The upload service of the transfer started last. */
    private static ServiceController<NewOffloadPhotosService> service;

    private Context app;
    private File phone;

    @Before
    public void up() throws Exception {
        phone = Host.phoneMedia(Host.DEFAULT_MEDIA);
        Host.up(phone);
        CloudServer.Account ann = Host.cloud.findAccount("ann@example.com");
        if (ann == null) ann = Host.cloud.addAccount("ann@example.com", "secret1");
        if (ann.providers.isEmpty()) {
            Host.cloud.addStorageProvider(ann, CloudServer.DEVICE_CLASS, "Media Device").accountHolder = "NK" + Host.device.productKey;
        }
        app = RuntimeEnvironment.getApplication();
        Host.keepSignedIn("ann@example.com", "secret1");
        // The app's transfer records live in singletons across the tests of one sandbox.
        Field transfered = TransferedHolder.class.getDeclaredField("instance");
        transfered.setAccessible(true);
        transfered.set(null, null);
        TransferedHolder.init(app);
        OffloadHolder.getInstance(app).complete();
        OffloadHolder.getInstance(app).clearItemsToDelete();
        deleteTree(new File(Host.device.getFolder(), "Drive/" + Build.MODEL));
    }

    @After
    public void down() {
        closeScreens();
        new File(phone, "e.jpg").delete();
        Host.device.allowUploads(-1);
        DataManager.clearListImage();
        DataManager.setCheckPrinter(false);
    }

    /**
     * Closes every screen the test opened, as the app's finishAffinity closes its task on a phone
     * (Robolectric closes only the calling screen); the transfer screens keep their queries in a
     * shared list until they finish.
     */
    private static void closeScreens() {
        for (ActivityController<?> a : opened) if (!a.get().isFinishing()) a.get().finish();
        opened.clear();
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }

    /** The signed-in user's home screen, over this test's phone folder. */
    private static Activity home() {
        Start.launch();
        return next(MainActivity.class);
    }

    /** Settles until the condition holds, for at most the given time. */
    private static void settleUntil(BooleanSupplier done, long millis) {
        for (long t = 0; t < millis && !done.getAsBoolean(); t += 100) Host.settle(0);
    }

    /** Builds and shows the screen of the given class started last (other starts are dropped). */
    private static <T extends Activity> T next(Class<T> screen) {
        toBackground();
        ActivityController<T> activity = Host.next(screen);
        opened.add(activity);
        return activity.get();
    }

    /** The screen shown last goes to the background, as on a phone when another opens. */
    private static void toBackground() {
        if (!opened.isEmpty() && !opened.get(opened.size() - 1).get().isFinishing()) opened.get(opened.size() - 1).pause().stop();
    }

    /**
     * The progress screen and the upload service the app started. The app starts the service first,
     * so the screen, created before, listens only from its resume on, after the service's start; the
     * device then takes the given number of uploads (-1: all at once) and holds the next.
     */
    private static ActivityController<TransferPhotoActivity> progressScreen(int uploads) {
        toBackground();
        ActivityController<TransferPhotoActivity> screen = Robolectric.buildActivity(TransferPhotoActivity.class,
                Host.startedLast(TransferPhotoActivity.class)).create().start().postCreate(null);
        Host.device.allowUploads(0);
        service = startedService();
        screen.resume().visible();
        if (uploads < 0) Host.device.allowUploads(-1);
        for (int i = 0; i < uploads; i++) {
            // One at a time, each once the screens have shown the progress of its sending (posted to
            // the main looper): a phone's uploads take that long, the stand-in's on loopback don't.
            int landed = onDevice().size();
            settleUntil(Host.device::holdsUpload, 20000);
            Host.settle(300);
            Host.device.allowUploads(1);
            settleUntil(() -> onDevice().size() > landed, 10000);
        }
        opened.add(screen);
        Host.settle(2000);
        return screen;
    }

    /** Starts the upload service the screens started last, as the system would; gives it. */
    private static ServiceController<NewOffloadPhotosService> startedService() {
        Intent started = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && NewOffloadPhotosService.class.getName().equals(i.getComponent().getClassName())) started = i;
        }
        assertNotNull("no upload started", started);
        return Robolectric.buildService(NewOffloadPhotosService.class, started).create().startCommand(0, 1);
    }

    /** From the home screen's device button: every phone photo picked, on Wi-Fi, sent as the saved preferences say. */
    private static ActivityController<TransferPhotoActivity> transferAllPhonePhotos() {
        return transferAllPhonePhotos(ALL.size(), ALL.size());
    }

    /** As above, once the picker's list holds the given number of phone photos; the device takes the given number of uploads. */
    private static ActivityController<TransferPhotoActivity> transferAllPhonePhotos(int photos, int uploads) {
        Activity main = home();
        main.findViewById(R.id.btn_shoebox_explorer).performClick();
        Activity copy = next(CopyToKwiltDeviceActivity.class);
        copy.findViewById(R.id.layout_phone).performClick();
        Host.settle(1000);
        Activity root = next(SubGroupTransferActivity.class);
        Host.settle(0);
        Host.row(root.getWindow().getDecorView(), "Phone").performClick();
        Host.settle(2500);
        Activity pick = next(SubGroupTransferActivity.class);
        KeyViewAdapter list = (KeyViewAdapter) ((RecyclerView) pick.findViewById(R.id.photo_recycler_view)).getAdapter();
        settleUntil(() -> list.getIndexItems().size() >= photos, 20000);
        pick.findViewById(R.id.btn_check_curved).performClick();
        pick.findViewById(R.id.tv_select_all_curved).performClick();
        Host.settle(700);
        pick.findViewById(R.id.share_dialoge_img).performClick();
        Host.settle(300);
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        pick.findViewById(R.id.btn_transfer_default).performClick();
        Host.settle(500);
        return progressScreen(uploads);
    }

    /** The dialog on screen shown last that has the given text, or null. */
    private static Dialog showing(String text) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog d = dialogs.get(i);
            if (d.isShowing() && Host.visibleTexts(d.getWindow().getDecorView()).toString().contains(text)) return d;
        }
        return null;
    }

    /** The dialog on screen that has the given text, once the app shows it. */
    private static Dialog shown(String text) {
        settleUntil(() -> showing(text) != null, 10000);
        if (showing(text) == null) {
            List<String> all = new ArrayList<>();
            for (Dialog d : ShadowDialog.getShownDialogs()) all.add(d.isShowing() + " " + Host.visibleTexts(d.getWindow().getDecorView()));
            throw new AssertionError("no dialog " + text + " in " + all);
        }
        return showing(text);
    }

    /** Confirms the end of a transfer, told by the transfer screen or by the home screen, whichever heard it first (30 s at most: a loaded machine uploads slowly). */
    private static void done() {
        settleUntil(() -> showing("Transfer successful") != null || showing("Transfer complete.") != null, 30000);
        answer(showing("Transfer successful") != null ? "Transfer successful" : "Transfer complete.", DialogInterface.BUTTON_POSITIVE);
    }

    /** Answers the dialog on screen that has the given text with its button (DialogInterface.BUTTON_POSITIVE, …). */
    private static void answer(String text, int which) {
        ((AlertDialog) shown(text)).getButton(which).performClick();
        Host.settle(1500);
    }

    /** The files the transfers of today put on the device's drive. */
    private static List<String> onDevice() {
        String[] names = new File(Host.device.getFolder(), "Drive/" + Build.MODEL + "/" + new SimpleDateFormat("yyyy-MM-dd").format(new Date())).list();
        List<String> list = new ArrayList<>(names == null ? Collections.emptyList() : Arrays.asList(names));
        Collections.sort(list);
        return list;
    }

    private List<String> onPhone() {
        List<String> list = new ArrayList<>(Arrays.asList(phone.list()));
        Collections.sort(list);
        return list;
    }

    /** Cancelling stops the upload; what was not sent stays unsent, and kept copies stay on the phone. */
    @Test
    public void cancelStopsTheTransfer() throws Exception {
        ActivityController<TransferPhotoActivity> progress = transferAllPhonePhotos(ALL.size(), 1);
        settleUntil(() -> onDevice().size() == 1, 8000);
        Host.settle(500);
        assertEquals(1, onDevice().size());

        progress.get().findViewById(R.id.button_transfer).performClick();
        Host.settle(300);
        answer("Cancel the transfer?", DialogInterface.BUTTON_POSITIVE);
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(NewOffloadPhotosService.class.getName(), stopped.getComponent().getClassName());
        service.destroy();
        Host.device.allowUploads(-1);
        settleUntil(() -> onDevice().size() == 2, 5000);
        Host.settle(1500);
        // The file on its way when the user cancelled lands; the rest are never sent.
        assertEquals(2, onDevice().size());
        assertFalse(OffloadHolder.getInstance(app).isDataPresent());

        answer("1 items were transferred. Delete them from this phone?", DialogInterface.BUTTON_POSITIVE);
        assertTrue(progress.get().isFinishing());
        assertEquals(ALL, onPhone());
    }

    /**
     * With "skip previously transferred" on, a second transfer sends only what is new;
     * "keep" leaves the phone's copies, "delete" removes the file and its media entry.
     */
    @Test
    public void secondTransferSkipsSentItemsAndDeleteRemovesThem() throws Exception {
        Activity main = home();
        ActivityController<TransferSettingsActivity> settings = Robolectric.buildActivity(TransferSettingsActivity.class,
                new Intent(main, TransferSettingsActivity.class)).setup();
        Host.settle(2000);
        settings.get().findViewById(R.id.iv_sw_on_off_skip_previous).performClick();
        Host.settle(500);
        settings.pause().stop().destroy();

        ActivityController<TransferPhotoActivity> progress = transferAllPhonePhotos();
        done();
        assertEquals(ALL, onDevice());
        answer("Delete the transferred items from this phone?", DialogInterface.BUTTON_POSITIVE);
        assertEquals(ALL, onPhone());
        progress.pause().stop().destroy();

        closeScreens();
        deleteTree(new File(Host.device.getFolder(), "Drive/" + Build.MODEL));
        Files.copy(new File(phone, "a.jpg").toPath(), new File(phone, "e.jpg").toPath());
        Host.up(phone);
        LocalDataSource.getInstance().loadDataLocal();
        DataManager.clearListImage();
        DataManager.setCheckPrinter(false);
        progress = transferAllPhonePhotos(ALL.size() + 1, 1);
        done();
        assertEquals(Collections.singletonList("e.jpg"), onDevice());
        answer("Delete the transferred items from this phone?", DialogInterface.BUTTON_NEGATIVE);
        Host.settle(1000);
        assertEquals(ALL, onPhone());
        for (MediaProviderStandIn.Row r : Host.media.getRows()) assertFalse(r.file.getName().equals("e.jpg"));
        assertEquals(4, Host.media.getRows().size());
    }

    /** After an interrupted transfer the home screen offers to resume it, and resuming sends the rest. */
    @Test
    public void interruptedTransferResumesFromHome() throws Exception {
        ActivityController<TransferPhotoActivity> progress = transferAllPhonePhotos(ALL.size(), 2);
        settleUntil(() -> onDevice().size() == 2, 8000);
        // The system ends the app's work halfway.
        service.destroy();
        progress.pause().stop().destroy();
        Host.device.allowUploads(-1);
        Host.settle(1000);
        assertTrue(onDevice().size() < 4);
        assertTrue(OffloadHolder.getInstance(app).isDataPresent());

        closeScreens();
        home();
        answer("A transfer was interrupted. Resume it?", DialogInterface.BUTTON_POSITIVE);
        progressScreen(-1);
        settleUntil(() -> onDevice().size() == 4 && !OffloadHolder.getInstance(app).isDataPresent(), 10000);
        assertEquals(ALL, onDevice());
        assertFalse(OffloadHolder.getInstance(app).isDataPresent());
    }

    /** Device settings restart the device and remove it from the account. */
    @Test
    public void rebootAndRemoveDevice() throws Exception {
        Activity main = home();
        MediaSource device = RemoteDataSource.getInstance().getMediaSourceById(RemoteDataSync.getInstance().getStorageDevice().get(0));
        Activity settings = TransferJobsTest.openDeviceSettings(main);
        int reboots = Host.device.reboots;
        settings.findViewById(R.id.btn_reboot).performClick();
        Host.settle(300);
        answer("Restart the device?", DialogInterface.BUTTON_POSITIVE);
        assertEquals(reboots + 1, Host.device.reboots);
        shown("Restarting…");

        settings.findViewById(R.id.ll_remove_device).performClick();
        Host.settle(300);
        answer("Remove this device?", DialogInterface.BUTTON_POSITIVE);
        Host.settle(2000);
        assertTrue(Host.cloud.findAccount("ann@example.com").providers.isEmpty());
        assertTrue(RemoteDataSync.getInstance().getStorageDevice().isEmpty());
        assertNull(RemoteDataSource.getInstance().getMediaSourceById(device.getId()));
        assertTrue(settings.isFinishing());
    }
}
