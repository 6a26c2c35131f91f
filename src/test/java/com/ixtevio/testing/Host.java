package com.ixtevio.testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixtevio.Start;
import com.ixtevio.companion.R;
import com.ixtevio.kwiltkit.Helper.KeychainUtils;
import com.ixtevio.kwiltkit.lifecycle.Lifecycle;
import com.ixtevio.kwiltkit.lifecycle.LifecycleEvent;
import com.ixtevio.kwiltkit.session.SessionManager;
import com.ixtevio.stubs.cloud.CloudServer;
import com.ixtevio.stubs.device.DeviceStandIn;
import com.ixtevio.stubs.facebook.FacebookStandIn;
import com.ixtevio.stubs.google.GoogleStandIn;
import com.ixtevio.stubs.media.MediaProviderStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part, as the program's start and the tests play it under Robolectric: the stand-in
 * servers on loopback with the settings that point the app at them, the media provider over a
 * folder of images, the permissions a user grants, and what a person sees on the screen.
 */
public final class Host {
    /** The small default folder of images in the repository. */
    public static final File DEFAULT_MEDIA = new File(System.getProperty("user.dir"), "../stubs/media");

    public static CloudServer cloud;
    public static DeviceStandIn device;
    public static MediaProviderStandIn media;
    public static FacebookStandIn facebook;
    public static GoogleStandIn google;

    private Host() {
    }

    /** Starts the stand-ins (once per sandbox), points the app at them and registers the media provider. */
    public static void up(File mediaFolder) throws IOException {
        if (cloud == null) {
            device = new DeviceStandIn().start();
            cloud = new CloudServer(device.getHost(), device.getPort()).start();
            cloud.setDeviceAdminCheck((serial, password) ->
                    !serial.equals(device.productKey) || device.checkAdminPassword(password));
        }
        device.pointAppHere();
        cloud.pointAppHere();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS);
        media = new MediaProviderStandIn(mediaFolder.getCanonicalFile());
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        media.attachInfo(app, info);
        ShadowContentResolver.registerProviderInternal("media", media);
    }

    /**
     * The Facebook and Google stand-ins (once per sandbox), the app pointed at them, and the
     * INTERNET permission a phone grants the app at install (the Facebook SDK checks it).
     */
    public static void signInServices() throws IOException {
        if (facebook == null) {
            facebook = new FacebookStandIn().start();
            google = new GoogleStandIn();
        }
        facebook.pointAppHere();
        google.pointAppHere();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
    }

    /**
     * A copy of a folder's images in the phone's external storage (Pictures/Phone), as a camera or
     * download leaves them there. The app turns "file:/storage/…" into "storage/…", which a phone
     * resolves against its working directory "/": a link from this process's working directory to
     * the storage's top folder makes those relative paths resolve the same here.
     */
    public static File phoneMedia(File from) throws IOException {
        File folder = new File(Environment.getExternalStorageDirectory(), "Pictures/Phone");
        folder.mkdirs();
        for (File f : from.listFiles()) {
            Files.copy(f.toPath(), new File(folder, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Path top = folder.getAbsoluteFile().toPath().getRoot().resolve(folder.getAbsoluteFile().toPath().getName(0));
        Path link = Paths.get(System.getProperty("user.dir")).resolve(top.getFileName());
        if (!Files.exists(link, LinkOption.NOFOLLOW_LINKS)) {
            Files.createSymbolicLink(link, top);
        }
        return folder;
    }

    /**
     * The phone's Bluetooth as a user keeps it for a wireless set-up: switched on, with the
     * Bluetooth permissions granted (the set-up asks for them before it looks for the device).
     */
    public static void bluetooth() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Lets bindService(new Intent(context, service)) reach that service as Android would: the
     * service is created here and its binder handed to the binding under its component name.
     */
    public static <T extends Service> T bindable(Class<T> service) {
        Application app = RuntimeEnvironment.getApplication();
        T created = Robolectric.setupService(service);
        Intent intent = new Intent(app, service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service), created.onBind(intent));
        return created;
    }

    /**
     * The connectivity broadcast a phone on a network holds as sticky: a screen's receiver gets it
     * just after registering (Robolectric would deliver it inside registerReceiver, before the
     * screen is ready), so it is sent once the screen is up.
     */
    public static void connectivity() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Lets the main looper and the app's background work run for a while. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        ShadowLooper.idleMainLooper();
    }

    /** Lets the app's work run for a while, then the frames it asked for (the looper's clock is paused), in 100 ms steps. */
    public static void settle(long millis) {
        for (long t = 0; t <= millis; t += 100) {
            idle(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Lets the app's work run, then one frame. */
    public static void work(long millis) {
        idle(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The first row of a shown list, anywhere under the view, whose texts include the given one; null if none. */
    public static View row(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) v;
            for (int i = 0; i < list.getChildCount(); i++) {
                if (visibleTexts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = row(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Builds and shows the screen of the given class started last (other starts are dropped), and lets it load. */
    public static <T extends Activity> ActivityController<T> next(Class<T> screen) {
        ActivityController<T> activity = Robolectric.buildActivity(screen, startedLast(screen)).setup();
        settle(2000);
        return activity;
    }

    /**
     * Launches the app and sends the sign-in screen's e-mail form; returns the sign-in screen once it
     * has started the next one (10 s at most), for the caller to show.
     */
    public static Activity signIn(String email, String password) {
        Activity login = Start.launch();
        while (shadowOf(login).getNextStartedActivity() != null) {
            // screens started before this sign-in are not its result
        }
        ((EditText) login.findViewById(R.id.email_login_edt)).setText(email);
        ((EditText) login.findViewById(R.id.password_login_edt)).setText(password);
        login.findViewById(R.id.btn_email_login).performClick();
        for (int i = 0; i < 100 && shadowOf(login).peekNextStartedActivity() == null; i++) idle(100);
        return login;
    }

    /**
     * Ends the session as the app's sign-out does, the keychain kept (Logout also stops the index
     * sync, which would otherwise outlive the session in this process), then finalizes, so the next
     * start is a fresh launch.
     */
    public static void endSession() {
        try {
            if (!SessionManager.getInstance().isLoggedOut()) {
                Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Logout);
                for (int i = 0; i < 100 && !SessionManager.getInstance().isLoggedOut(); i++) idle(50);
            }
            Lifecycle.getInstance().lifecycleEvent(LifecycleEvent.Finalize);
        } catch (IllegalStateException none) {
            // no lifecycle yet
        }
        SessionManager.getInstance().setAccount(null);
        SessionManager.getInstance().setLoggedOut(true);
    }

    /** The intent of the screen of the given class started last; the other starts are dropped. */
    public static Intent startedLast(Class<? extends Activity> screen) {
        Intent last = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) last = i;
        }
        if (last == null) throw new AssertionError(screen.getSimpleName() + " not started");
        return last;
    }

    /** Keeps a cloud user signed in, as the app's keychain holds them after a sign-in. */
    public static void keepSignedIn(String email, String password) {
        Application app = RuntimeEnvironment.getApplication();
        KeychainUtils.saveToKeychain(app, "account.type", "com.ixtevio");
        KeychainUtils.saveToKeychain(app, "account.identifier", email);
        KeychainUtils.saveToKeychain(app, "account.coordinates.username", email);
        KeychainUtils.saveToKeychain(app, "account.coordinates.password", password);
        KeychainUtils.saveToKeychain(app, "account.coordinates.accesstoken", password);
    }

    /** The texts a person sees: every shown TextView's text (buttons too), in screen order. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static File capture(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}
