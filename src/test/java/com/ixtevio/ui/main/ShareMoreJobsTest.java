package com.ixtevio.ui.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtevio.Start;
import com.ixtevio.companion.R;
import com.ixtevio.kwiltkit.Helper.DataManager;
import com.ixtevio.kwiltkit.datasources.local.LocalDataSource;
import com.ixtevio.kwiltkit.index.IndexItem;
import com.ixtevio.kwiltkit.lifecycle.Lifecycle;
import com.ixtevio.kwiltkit.lifecycle.LifecycleEvent;
import com.ixtevio.kwiltkit.lifecycle.LifecycleEventManager;
import com.ixtevio.kwiltkit.session.SessionManager;
import com.ixtevio.kwiltkit.views.ShareOperation;
import com.ixtevio.kwiltkit.Helper.KeychainUtils;
import com.ixtevio.stubs.cloud.CloudServer;
import com.ixtevio.stubs.device.DeviceStandIn;
import com.ixtevio.stubs.media.MediaScannerShadow;
import com.ixtevio.testing.Host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import io.realm.Realm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * What ShareJobsTest does not cover: a cloud photo shared smaller; the app as an image picker for another app; the shared
 * link, save to phone and delete of a signed-in user's photos on the media device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerShadow.class)
public class ShareMoreJobsTest {
    /**
     * Activity the test drives; each test sets it when it launches.
     */
    private Activity main;

    /** Each test starts as a new process on a phone holding the default photos. */
    @Before
    public void up() throws Exception {
        // Dropping the lifecycle singleton first lets this test's launch build a new one.
        Lifecycle.destroyInstance();
        // A new process reads the file provider's roots again, against this test's storage folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The cache is a private static field, so it is read by reflection with no instance.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Host.up(Host.phoneMedia(Host.DEFAULT_MEDIA));
        // The phone's index is kept across tests in one sandbox; this test's phone is indexed afresh.
        Realm realm = Realm.getDefaultInstance();
        // Only rows with this media source id are deleted; other rows in the default realm stay.
        realm.executeTransaction(r -> r.where(IndexItem.class).equalTo("mediaSourceId", -1L).findAll().deleteAllFromRealm());
        realm.close();
    }

    @After
    public void down() {
        LifecycleEventManager.getInstance().setSharing(false);
        LifecycleEventManager.getInstance().setMessengerReturn(false);
        DataManager.clearListImage();
        // Clearing the keychain keeps stored sign-in data from carrying into the next test.
        KeychainUtils.clearKeychain(RuntimeEnvironment.getApplication());
        try {
            // Logout, a pause for its work, then Finalize; if no lifecycle was ever created, this
            // throws IllegalStateException, which is caught below.
            Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Logout);
            Host.idle(300);
            Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Finalize);
        } catch (IllegalStateException none) {
            // no lifecycle yet
        }
        // The session is reset by hand as well, since a test may end before the lifecycle exists.
        SessionManager.getInstance().setAccount(null);
        SessionManager.getInstance().setLoggedOut(true);
        Lifecycle.destroyInstance();
    }

    /**
     * A cloud photo shared from the home selection at Medium, then at Small, the chosen
     * app gets a smaller JPEG (Compressor halves a photo while both sides stay at or above 1000, or 400).
     */
    @Test
    public void shareCloudPhotoMadeSmaller() throws Exception {
        if (Host.cloud.findAccount("cal@example.com") == null) {
            CloudServer.Account cal = Host.cloud.addAccount("cal@example.com", "secret1");
            CloudServer.Item photo = new CloudServer.Item(9500);
            photo.name = "Lake.jpg";
            photo.storageProviderId = Host.cloud.addStorageProvider(cal, "dropbox", "Dropbox").id;
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // A 2400 by 2400 JPEG. Under the halving rule above, Medium stops at 1200 (600 would
            // fall below 1000) and Small at 600 (300 would fall below 400), the bounds checked in
            // the loop.
            Bitmap.createBitmap(2400, 2400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            photo.content = jpeg.toByteArray();
            photo.sourceUrl = photo.thumbnailUrl = Host.cloud.contentUrl(photo);
            Host.cloud.addItem(photo);
        }
        Host.keepSignedIn("cal@example.com", "secret1");
        main = Start.follow(Start.launch());
        // Tiles are matched by the item id read from their holder, not by position.
        waitFor(() -> tiles().stream().anyMatch(t -> itemOf(t).getId() == 9500));
        select(java.util.Collections.singletonList(tiles().stream().filter(t -> itemOf(t).getId() == 9500).findFirst().get()));
        // Each pair is a size button and the largest side allowed for the copy shared at that
        // size.
        for (int[] size : new int[][]{{R.id.medium_btn_wrapper, 1200}, {R.id.small_btn_wrapper, 600}}) {
            main.findViewById(R.id.share_btn).performClick();
            main.findViewById(size[0]).performClick();
            // A one-element array lets the lambda hand back the chooser; other started activities
            // are taken off the queue and dropped until a chooser appears.
            Intent[] chooser = new Intent[1];
            waitFor(() -> {
                Intent started = shadowOf(main).getNextStartedActivity();
                if (started != null && Intent.ACTION_CHOOSER.equals(started.getAction())) chooser[0] = started;
                return chooser[0] != null;
            });
            assertNotNull("nothing shared", chooser[0]);
            Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // Only the header is decoded, which is enough to read width and height without loading
            // pixels.
            bounds.inJustDecodeBounds = true;
            try (InputStream in = main.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            assertTrue(bounds.outWidth + "x" + bounds.outHeight, bounds.outWidth > 0 && Math.max(bounds.outWidth, bounds.outHeight) <= size[1]);
            main.findViewById(R.id.share_dialoge_img).performClick(); // the photo stays selected
            Host.work(200);
        }
    }

    /**
     * Sharing and saving name each copy by the millisecond, so saves of several photos can get one name: each
     * copy, as it is or smaller, takes a free name, and a copy already in the shared folder keeps its bytes.
     */
    @Test
    public void savesUnderOneNameKeepEachPhoto() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A file already holding this name in the shared folder, with three marker bytes that must
        // survive.
        File kept = new File(ShareOperation.getFile(context), "kwilt_shared_image1.jpg");
        Files.write(kept.toPath(), new byte[]{1, 2, 3});
        // Two photos of different widths saved under one name; because each saved uri must decode
        // to its own width, a save that wrote over the other would be caught.
        int[] sides = {300, 100};
        Uri[] saved = new Uri[2];
        for (int size = 0; size < 2; size++) {
            File photo = new File(context.getCacheDir(), "photo" + size + ".jpg");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                Bitmap.createBitmap(sides[size], sides[size], Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // The loop index is passed as the size choice, so the first save uses choice 0 and the
            // second choice 1.
            saved[size] = ShareOperation.saveImageFile(context, kept.getName(), photo.toURI().toString(), null, false, "image/jpeg", size, null);
        }
        assertNotEquals(saved[0], saved[1]);
        for (int size = 0; size < 2; size++) {
            try (InputStream in = context.getContentResolver().openInputStream(saved[size])) {
                assertEquals(sides[size], BitmapFactory.decodeStream(in).getWidth());
            }
        }
        // The earlier file keeps its bytes, so neither save wrote over it.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(kept.toPath()));
    }

    /** Another app picks a photo through the app; the high-resolution copy comes back. */
    @Test
    public void pickerReturnsTheChosenPhoto() throws Exception {
        Intent pick = new Intent(Intent.ACTION_PICK).setType("image/*");
        // setup() runs the activity through create, start and resume, with the pick request as its
        // launch intent.
        main = Robolectric.buildActivity(MainActivity.class, pick).setup().get();
        LocalDataSource.getInstance().loadDataLocal();
        Host.idle(500);
        Host.connectivity();
        waitFor(() -> tiles().size() >= 1);
        // In picker mode a tap opens the resolution dialog taken from ShadowDialog below.
        tiles().get(0).performClick();
        Host.work(200);
        ShadowDialog.getLatestDialog().findViewById(R.id.share_high_res_btn).performClick();
        // The activity finishes once it has set its result.
        waitFor(() -> main.isFinishing());

        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        Uri picked = shadowOf(main).getResultIntent().getData();
        // The returned uri comes from the app's share provider.
        assertEquals("com.ixtevio.companion.share", picked.getAuthority());
    }

    /** The picker's low resolution, asked for with GET_CONTENT: a large photo comes back as a smaller copy. */
    @Test
    public void pickerLowResolutionIsSmaller() throws Exception {
        File large = new File(Environment.getExternalStorageDirectory(), "Pictures/Phone/large.jpg");
        try (FileOutputStream out = new FileOutputStream(large)) {
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Scanning the new file through the shadowed scanner lets the local index list it.
        MediaScannerConnection.scanFile(RuntimeEnvironment.getApplication(), new String[]{large.getPath()}, null, null);
        main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")).setup().get();
        LocalDataSource.getInstance().loadDataLocal();
        Host.idle(500);
        Host.connectivity();
        waitFor(() -> tiles().size() >= 5);
        View placed = null;
        for (View tile : tiles()) {
            // Matched by the end of the source url; if several tiles matched, the last one found
            // is used.
            if (itemOf(tile).getSourceUrl().endsWith("/large.jpg")) placed = tile;
        }
        assertNotNull(placed);
        placed.performClick();
        Host.work(200);
        ShadowDialog.getLatestDialog().findViewById(R.id.share_low_res_btn).performClick();
        waitFor(() -> main.isFinishing());

        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        Uri picked = shadowOf(main).getResultIntent().getData();
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        try (InputStream in = main.getContentResolver().openInputStream(picked)) {
            BitmapFactory.decodeStream(in, null, size);
        }
        // Any width under 1600 shows that the copy was reduced.
        assertTrue(size.outWidth + "x" + size.outHeight, size.outWidth > 0 && size.outWidth < 1600);
    }

    /**
     * The shared link's and the save's rules on a mixed selection: the link names only the device photo and says
     * phone photos were left out; saving to the phone is not offered; the link can be sent.
     */
    @Test
    public void sharedLinkLeavesPhonePhotosOut() throws Exception {
        signedInWithDevicePhotos();
        // Phone tiles come from the local index, so this waits for one alongside the device tiles.
        waitFor(() -> tiles().stream().anyMatch(t -> itemOf(t).isLocal()));
        View device = deviceTiles().get(0);
        View phone = null;
        for (View tile : tiles()) {
            if (itemOf(tile).isLocal()) {
                phone = tile;
                break;
            }
        }
        assertNotNull(phone);
        long deviceId = itemOf(device).getId();
        long phoneId = itemOf(phone).getId();
        int before = Host.cloud.getSharedLinkRequests().size();
        select(java.util.Arrays.asList(device, phone));
        assertEquals(View.VISIBLE, main.findViewById(R.id.shared_link_wrapper).getVisibility());
        // A selection that includes a phone photo hides saving to the phone.
        assertEquals(View.GONE, main.findViewById(R.id.save_device_btn_wrapper).getVisibility());
        main.findViewById(R.id.shared_link).performClick();
        waitFor(() -> Host.cloud.getSharedLinkRequests().size() > before);
        Host.work(300);

        String request = Host.cloud.getSharedLinkRequests().get(before);
        // The request body is JSON; the device id must appear as a quoted id and the phone id must
        // not.
        assertTrue(request, request.contains("\"id\":\"" + deviceId + "\""));
        assertFalse(request, request.contains("\"id\":\"" + phoneId + "\""));
        // The notification line must show that some photos were left out.
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.tv_notification).getVisibility());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_share_link).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Links are numbered by request, so the link made here ends in /s/ followed by before plus
        // one.
        assertEquals(Host.cloud.getBaseUrl() + "/s/" + (before + 1), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Signs in as a user whose media device holds the stand-in's two photos, indexed by the cloud. */
    private void signedInWithDevicePhotos() throws Exception {
        if (Host.cloud.findAccount("dee@example.com") == null) {
            CloudServer.Account dee = Host.cloud.addAccount("dee@example.com", "secret1");
            CloudServer.StorageProvider box = Host.cloud.addStorageProvider(dee, CloudServer.DEVICE_CLASS, "Media Device");
            box.accountHolder = "NK" + Host.device.productKey;
            // Item ids start at 9000, giving 9000 and 9001 for the two photos.
            long id = 9000;
            for (String name : new String[]{"Beach.jpg", "Garden.jpg"}) {
                String files = "http://" + Host.device.getHost() + ":" + Host.device.getPort() + "/api/2.0/rest/files/"
                        + DeviceStandIn.idOf("Drive", "Photos/" + name);
                CloudServer.Item item = new CloudServer.Item(id++);
                item.name = name;
                item.storageProviderId = box.id;
                item.sourceUrl = files + "/src?token=token-" + box.id;
                item.thumbnailUrl = files + "/webview?token=token-" + box.id;
                Host.cloud.addItem(item);
            }
        }
        Host.keepSignedIn("dee@example.com", "secret1");
        main = Start.follow(Start.launch());
        // The local reload lists phone photos next to the cloud's.
        LocalDataSource.getInstance().loadDataLocal();
        // Device tiles are the non-local ones, and both items must be shown before a test selects.
        waitFor(() -> deviceTiles().size() >= 2);
    }

    /** A shared web link made on the cloud for a device photo, copied to the clipboard. */
    @Test
    public void sharedLinkForADevicePhotoIsCopied() throws Exception {
        signedInWithDevicePhotos();
        int before = Host.cloud.getSharedLinkRequests().size();
        // A selection of one device photo, for which the shared-link option must be offered.
        select(deviceTiles().subList(0, 1));
        assertEquals(View.VISIBLE, main.findViewById(R.id.shared_link_wrapper).getVisibility());
        main.findViewById(R.id.shared_link).performClick();
        waitFor(() -> Host.cloud.getSharedLinkRequests().size() > before);
        Host.work(300);
        // Once the request is answered, the link dialog is the latest dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_copy_link).performClick();

        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // Same numbering as for sending: the clipboard holds the base url, /s/ and the count plus
        // one.
        assertEquals(Host.cloud.getBaseUrl() + "/s/" + (before + 1), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** A device photo saved to the phone lands in DCIM/Camera and the media scanner hears of it. */
    @Test
    public void saveDevicePhotoToThePhone() throws Exception {
        signedInWithDevicePhotos();
        View tile = deviceTiles().get(0);
        // Resolved before selecting, so the saved bytes can be compared with the device's own
        // file.
        File original = deviceFile(tile);
        select(java.util.Collections.singletonList(tile));
        assertEquals(View.VISIBLE, main.findViewById(R.id.save_device_btn_wrapper).getVisibility());
        main.findViewById(R.id.save_device_btn).performClick();
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // Polled until the camera folder exists and holds a file.
        waitFor(() -> camera.list() != null && camera.list().length > 0);

        // The first listed file is taken as the save, so the folder is expected to hold only this
        // one.
        File saved = camera.listFiles()[0];
        assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(saved.toPath()));
        assertTrue(MediaScannerShadow.SCANNED.contains(saved.getPath()));
    }

    /**
     * A device photo is kept when the confirmation is cancelled, and once confirmed is gone
     * from the device and from the home view.
     */
    @Test
    public void deleteDevicePhoto() throws Exception {
        signedInWithDevicePhotos();
        View tile = deviceTiles().get(0);
        long id = itemOf(tile).getId();
        File chosen = deviceFile(tile);
        // Bytes kept so the finally block can put the photo back for later tests that use the same
        // device folder.
        byte[] kept = Files.readAllBytes(chosen.toPath());
        select(java.util.Collections.singletonList(tile));
        main.findViewById(R.id.delete_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dont_allow_tv).performClick();
        // Cancelling must leave the device file in place.
        Host.work(1000);
        assertTrue(chosen.exists());

        select(java.util.Collections.singletonList(tile));
        main.findViewById(R.id.delete_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.Delete_tv).performClick();
        try {
            // The delete must reach both the device folder and the tile list; the asserts below
            // report which part failed.
            waitFor(() -> !chosen.exists() && deviceTiles().stream().noneMatch(t -> itemOf(t).getId() == id));
            assertFalse(chosen.exists());
            // Two files must remain in the device's Drive/Photos folder after the delete.
            assertEquals(2, new File(Host.device.getFolder(), "Drive/Photos").list().length);
            assertTrue(deviceTiles().stream().noneMatch(t -> itemOf(t).getId() == id));
        } finally {
            // Restored even when an assert fails.
            Files.write(chosen.toPath(), kept);
        }
    }

    /** Clicks the first row of the first shown list whose texts include the given one. */
    private static void clickRow(Activity a, String text) {
        Host.settle(0);
        View row = Host.row(a.getWindow().getDecorView(), text);
        assertNotNull("no row " + text + " in " + Host.visibleTexts(a.getWindow().getDecorView()), row);
        row.performClick();
        Host.settle(2500);
    }

    /** The device's file behind a device photo's tile. */
    private static File deviceFile(View tile) {
        String url = itemOf(tile).getSourceUrl();
        // The file id sits between "/files/" (7 characters, hence +7) and "/src"; for
        // ".../files/X/src?token=t" it is "X".
        return Host.device.fileOf(url.substring(url.indexOf("/files/") + 7, url.indexOf("/src")));
    }

    /** Turns selection on, taps the given tiles, then opens the options sheet. */
    private void select(List<View> tiles) {
        // No wait here, so callers must wait for their tiles first.
        main.findViewById(R.id.cancel_tv).performClick();
        Host.work(300);
        for (View tile : tiles) {
            tile.performClick();
        }
        main.findViewById(R.id.share_dialoge_img).performClick();
        Host.work(200);
        assertEquals(View.VISIBLE, main.findViewById(R.id.dialog_layout).getVisibility());
    }

    /** The shown image tiles of the current tab. */
    private List<View> tiles() {
        List<View> tiles = new ArrayList<>();
        collect(main.getWindow().getDecorView(), tiles, false);
        return tiles;
    }

    /** The shown tiles of device photos (their thumbnails come from the device). */
    private List<View> deviceTiles() {
        List<View> tiles = new ArrayList<>();
        collect(main.getWindow().getDecorView(), tiles, true);
        return tiles;
    }

    /**
     * Walks the tree depth first; with device false every attached KeyImageTileViewHolder child is
     * taken, and with device true only those whose item is not local.
     */
    private static void collect(View view, List<View> tiles, boolean device) {
        // Hidden subtrees are skipped entirely.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            // Only attached children are seen, so tiles scrolled away are missed.
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                RecyclerView.ViewHolder holder = list.getChildViewHolder(child);
                if (holder.getClass().getSimpleName().equals("KeyImageTileViewHolder")) {
                    if (!device || !itemOf(holder).isLocal()) {
                        tiles.add(child);
                    }
                }
            }
        }
        // RecyclerViews recurse here as well, so nested lists are reached.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), tiles, device);
            }
        }
    }

    private static IndexItem itemOf(View tile) {
        // The tile's parent must be the RecyclerView holding it, as it is for tiles gathered by
        // collect.
        return itemOf(((RecyclerView) tile.getParent()).getChildViewHolder(tile));
    }

    private static IndexItem itemOf(RecyclerView.ViewHolder holder) {
        // Looks only at fields declared by the holder's own class and returns the first whose type
        // is named IndexItem, or null if none is found.
        for (java.lang.reflect.Field f : holder.getClass().getDeclaredFields()) {
            if (f.getType().getSimpleName().equals("IndexItem")) {
                f.setAccessible(true);
                try {
                    return (IndexItem) f.get(holder);
                } catch (IllegalAccessException e) {
                    // Access was already opened, so a failure here means reflection broke, and it
                    // fails the test.
                    throw new AssertionError(e);
                }
            }
        }
        return null;
    }

    /** Lets the app work until the condition holds (15 s at most). */
    private static void waitFor(BooleanSupplier condition) {
        // Times out silently after 15000 ms, so callers check the condition again afterwards.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Host.work(100);
        }
    }

}
