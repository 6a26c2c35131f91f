/*
 * Stand-in for ThinDownloadManager (com.mani:ThinDownloadManager), which no registry here serves:
 * downloads each request with HttpURLConnection on a background thread into its destination file,
 * reporting progress, completion or failure on the main thread.
 */
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ThinDownloadManager {
    /**
     * All downloads share one thread and run one after another, where the library spreads them
     * over a pool of dispatcher threads.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final AtomicInteger IDS = new AtomicInteger();
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Queues a download; returns its id. */
    public int add(final DownloadRequest request) {
        int id = IDS.incrementAndGet();
        EXECUTOR.execute(() -> run(request));
        return id;
    }

    private void run(DownloadRequest request) {
        String error = null;
        int code = 0;
        for (int attempt = 0; attempt <= request.retryPolicy.getRetryCount(); attempt++) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(request.uri.toString()).openConnection();
                code = connection.getResponseCode();
                if (code / 100 != 2) {
                    error = "HTTP " + code;
                    continue;
                }
                long total = connection.getContentLengthLong();
                File out = new File(request.destination.getPath());
                if (out.getParentFile() != null) out.getParentFile().mkdirs();
                long done = 0;
                try (InputStream in = connection.getInputStream(); OutputStream os = new FileOutputStream(out)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        os.write(buffer, 0, n);
                        done += n;
                        final long d = done;
                        final int pct = total > 0 ? (int) (done * 100 / total) : 0;
                        if (request.listener != null)
                            main.post(() -> request.listener.onProgress(request, total, d, pct));
                    }
                }
                if (request.listener != null) main.post(() -> request.listener.onDownloadComplete(request));
                return;
            } catch (IOException e) {
                error = e.toString();
            }
        }
        final String message = error;
        // The code reported is the last HTTP status read, or 0 if no response ever came, rather
        // than one of the library's own error constants.
        final int errorCode = code;
        if (request.listener != null) main.post(() -> request.listener.onDownloadFailed(request, errorCode, message));
    }
}
