/*
 * Checks a remote settings file for a banner version, downloads the banner image into app storage
 * when needed, and decides whether the banner should be shown. fetchVersion parses the settings
 * and records the remote version in pendingVersion. It then tells the caller, on the main thread,
 * either to download (onDownload) or that nothing is needed (onFinished). downloadBannerIfNeed
 * fetches the image under a fresh file name, switches the saved path, deletes the previous file
 * and only then saves the pending version, so a failed download leaves the old version in place
 * and the next fetch asks for a download again. The static downloading flag drops a second
 * download request while one is in flight.
 */
package com.ixtevio.kwiltkit.domain;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixtevio.kwiltkit.Helper.BannerConfigs;
import com.ixtevio.kwiltkit.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;

public class InAppBannerAds {
    /**
     * Set before the request is queued and cleared in both callbacks, so a call made while a
     * download is running returns at once without calling its callback.
     */
    private static boolean downloading = false;
    // Remote version that asked for a download. It is saved once that download succeeds.
    private static volatile Integer pendingVersion = null;
    private static final String HOST = "http://www.banner-host.example";

    /** The URL on the banner host the "kwilt.banner" setting names, if set; the coded host otherwise. */
    private static String onHost(String url) {
        // With the property unset, HOST is replaced by itself and the URL is unchanged; a URL that
        // does not contain HOST passes through untouched whatever the property says.
        return url.replace(HOST, System.getProperty("kwilt.banner", HOST));
    }

    /**
     * The settings request runs asynchronously, and when fetch is non-null each outcome (network
     * failure, non-2xx status, parse error or a parsed result) ends in one Fetch callback posted
     * to the main looper.
     */
    public static void fetchVersion(final Context context, final Fetch fetch) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(onHost(HOST + "/images/inappbannerads/settings.json"))
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Failures are only logged; the caller sees them as onFinished, the same signal as
                // "nothing to download".
                e.printStackTrace();

                if (fetch != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            fetch.onFinished();
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.isSuccessful()) {
                        Gson gson = new Gson();
                        // A body without a "version" key leaves the int at 0; an empty body makes
                        // Gson return null, and the dereference below then throws into the catch,
                        // which reports onFinished.
                        Settings settings = gson.fromJson(response.body().charStream(), Settings.class);
                        // Held before onDownload is posted and saved once the banner download
                        // succeeds, so the next fetch compares against this version.
                        pendingVersion = settings.version;

                        // A download is requested when the versions differ, for example stored 3
                        // and remote 4, or when they match but no banner path is saved; only a
                        // match with a saved path finishes without downloading.
                        if (BannerConfigs.getVersion(context) == settings.version && !BannerConfigs.getBannerPath(context).isEmpty()) {
                            if (fetch != null) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        fetch.onFinished();
                                    }
                                });
                            }
                        } else {
                            if (fetch != null) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        fetch.onDownload();
                                    }
                                });
                            }
                        }
                    } else {
                        if (fetch != null) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    fetch.onFinished();
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    if (fetch != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                fetch.onFinished();
                            }
                        });
                    }
                } finally {
                    // Runs on every path, including the parse failure handled by the catch.
                    response.close();
                }
            }
        });
    }

    /**
     * No version check happens here; whether a download is needed is decided by fetchVersion
     * through onDownload.
     */
    public static void downloadBannerIfNeed(final Context context, final Download callback) {
        if (downloading) {
            Log.d("InAppBannerAds", "Downloading...");
            return;
        }

        downloading = true;

        // The image URL comes from a string resource and goes through onHost, so the same host
        // override applies as for the settings request.
        final String bannerUrl = context.getResources().getString(R.string.url_banner_ad);

        Log.d("InAppBannerAds", "Download: " + bannerUrl);

        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder().url(onHost(bannerUrl)).build();

        Call call = client.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Cleared first so a later call can start a new attempt.
                downloading = false;

                e.printStackTrace();

                if (callback != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure();
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Cleared before the status check, so a non-2xx response still lets a later call
                // retry.
                downloading = false;
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }

                InputStream in = response.body().byteStream();
                // A random UUID name keeps the new image apart from the old file, which is deleted
                // only after the path is switched.
                File imageFile = new File(context.getFilesDir(), UUID.randomUUID().toString() + ".png");
                FileUtils.copyInputStreamToFile(in, imageFile);

                String oldPath = BannerConfigs.getBannerPath(context);
                // The new path is saved before the old file is deleted, so the saved path never
                // names a file that has already been removed.
                BannerConfigs.saveBannerPath(context, imageFile.getAbsolutePath());
                if (!oldPath.isEmpty()) {
                    new File(oldPath).delete();
                }
                // Read once into a local because fetchVersion writes it from another callback; it
                // is null when no settings fetch parsed in this process, and then the stored
                // version is left as it was.
                Integer version = pendingVersion;
                if (version != null) {
                    BannerConfigs.saveVersion(context, version);
                }

                if (callback != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess();
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns true only when a banner path is saved and both isClickedOnBanner and isClickedOnX
     * are false.
     */
    public static boolean shouldDisplayBanner(Context context) {
        if (BannerConfigs.getBannerPath(context).isEmpty()) {
            return false;
        }

        if (BannerConfigs.isClickedOnBanner(context)) {
            return false;
        }

        return !BannerConfigs.isClickedOnX(context);
    }

    /**
     * Gson target for the settings JSON; only the "version" key is read and any other keys are
     * ignored.
     */
    private static class Settings {
        @SerializedName("version")
        private int version;

    }

    /**
     * Outcome of downloadBannerIfNeed, always delivered on the main looper.
     */
    public interface Download {
        public void onSuccess();

        public void onFailure();
    }

    /**
     * onDownload means the banner should be fetched again; onFinished covers up-to-date, failed
     * and unparseable results alike.
     */
    public interface Fetch {
        public void onDownload();
        public void onFinished();
    }
}
