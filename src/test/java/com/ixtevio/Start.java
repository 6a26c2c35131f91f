package com.ixtevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ixtevio.companion.R;
import com.ixtevio.testing.Host;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The program's start in its host, Robolectric: App from the manifest, the stand-ins on loopback,
 * then the launcher intent. Saves a PNG of the screen under target/ and prints its visible texts.
 * Run it as the README says; -Dstart.path=skip follows that path from the sign-in screen, and
 * -Dstart.media=DIR gives the folder of images the phone holds.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        String path = System.getProperty("start.path", "");
        String media = System.getProperty("start.media", "");
        Host.up(media.isEmpty() ? Host.DEFAULT_MEDIA : new File(media));
        Activity screen = launch();
        if (path.equals("skip")) {
            screen = skip(screen);
        } else if (!path.isEmpty()) {
            throw new IllegalArgumentException("unknown path " + path + "; known: skip");
        }
        File png = Host.capture(screen, new File("target/start" + (path.isEmpty() ? "" : "-" + path) + ".png"));
        System.out.println("screen: " + screen.getClass().getSimpleName() + " (" + png.getAbsolutePath() + ")");
        for (String text : Host.visibleTexts(screen.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }

    /** The launcher intent, as the home screen sends it. */
    public static Activity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(activityClass(launcher), launcher).setup().get();
        Host.idle(500);
        return activity;
    }

    /** Skips signing in: the skip button on the sign-in screen, then the screen it opens. */
    public static Activity skip(Activity login) {
        login.findViewById(R.id.skip_login_btn).performClick();
        return follow(login);
    }

    /** Builds and shows the activity the given one started last. */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            throw new IllegalStateException(from.getClass().getSimpleName() + " started nothing");
        }
        Activity activity = Robolectric.buildActivity(activityClass(next), next).setup().get();
        Host.idle(500);
        Host.connectivity();
        Host.idle(2000);
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
