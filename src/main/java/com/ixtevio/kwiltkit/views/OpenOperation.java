/*
 * Opens an IndexItem in another app through a chooser. A local item becomes a FileProvider uri
 * directly. A remote item is first downloaded on the io scheduler into the share cache folder,
 * with start and progress notices posted to the main thread, and then opened the same way.
 * Outcomes go to an OpenOperationListener held weakly, and destroy() suppresses all later
 * callbacks and stops a running download.
 */
package com.ixtevio.kwiltkit.views;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.ixtevio.kwiltkit.index.IndexItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class OpenOperation {

    private Observable operation;

    public interface OpenOperationListener {
        void onOpenOperationError(Throwable throwable);
        void onOpenOperationComplete();
        void onOpenOperationProgressPercentage(double progressPercentage);
        void onOpenOperationDownloadStarting();
    }

    private final IndexItem                     item;
    /**
     * Listener and context are held weakly so this operation does not keep them alive; every use
     * checks again for null.
     */
    private final WeakReference<OpenOperationListener> callBack;
    private final WeakReference<Context>      context;
    /**
     * Set by destroy. Once it is true, no listener callback is delivered, and a running download
     * stops after its current chunk.
     */
    private AtomicBoolean                       disposed = new AtomicBoolean(false);
    private final Handler                       mainHandler = new Handler(Looper.getMainLooper());

    public OpenOperation(IndexItem item, OpenOperationListener callback, Context context) {
        this.item = item;
        this.callBack = new WeakReference<>(callback);
        this.context = new WeakReference<>(context);
    }

    /**
     * A local item, marked by media source id -1, is opened at once; any other item is downloaded
     * first. Exceptions thrown while building the uri or starting the download are reported to the
     * listener as errors.
     */
    public synchronized void open() {
        if (operation != null) {
            onOpenRemoteDocumentFailure(new Exception("Operation already in progress"));
        }

        try {
            // a media source id of -1 marks a local file
            if (item.getMediaSourceId() == -1L) {

                Context context = this.context.get();
                if (context == null) return;

                final File tmpFile = new File(item.getSourceUrl().replace("file:/", ""));
                // The authority is the package name plus ".share", which must match a FileProvider
                // declared by the app.
                Uri uri = FileProvider.getUriForFile(context,
                        context.getPackageName() + ".share", tmpFile);
                openDocument(uri);
            } else {
                openRemoteDocument(item);
            }
        }
        catch (Exception ex) {
            Timber.e(ex, "onDocumentSelected():  Exception");
            onOpenRemoteDocumentFailure(ex);
        }
    }

    private void openRemoteDocument(IndexItem item) {
        final String                resourceUrl = item.getSourceUrl();
        final String                resourceId = item.getTitle();

        // fromCallable delays saveTemporaryFile until subscription, so the download runs on the io
        // thread and its uri arrives on the main thread.
        Observable<Uri> modelObservable = Observable
                .fromCallable(() -> saveTemporaryFile(resourceId, resourceUrl));

        modelObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(uri -> onOpenRemoteDocumentCompleted((uri != null), uri),
                        throwable -> onOpenRemoteDocumentFailure(throwable));
    }

    /**
     * Streams the resource into the cache folder under its title and returns a FileProvider uri
     * for the file. It returns null if the context is collected at the end or destroy() was called
     * mid-download.
     */
    private Uri saveTemporaryFile(String resourceId, String resourceUrl) throws IOException {
        Context context = this.context.get();
        if (context == null) return null;

        ShareOperation.initializeSSLContext(context);

        File                  cacheFolder = ShareOperation.getFile(context);
        File                  cacheFile = resolveInFolder(cacheFolder, resourceId);

            onOpenOperationDownloadStarting();
            InputStream input = null;
            OutputStream output = null;
            URL url = new URL(resourceUrl);
            URLConnection connect = url.openConnection();
            connect.connect();
            // getContentLength returns -1 when the server sends no length, which turns off
            // progress reporting below.
            int fileLength = connect.getContentLength();
            input = url.openStream();
            try {
                output = new FileOutputStream(cacheFile);
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data, 0, data.length)) >= 0) {
                    total += count;
                    if (fileLength > 0) {
                        // For example, 8192 bytes read out of 16384 gives 50.0.
                        double percentage = (total * 100d) / fileLength;
                        onOpenRemoteDocumentPercentageChanged(percentage);
                    }
                    output.write(data, 0, count);
                    // Checked after each chunk of up to 4096 bytes. A collected context aborts
                    // with an IOException that reaches the listener as an error, whereas destroy()
                    // makes the method return null with no error.
                    Context existsContext = this.context.get();
                    if (existsContext == null) {
                        throw new IOException("Underlying context no longer exists");
                    }

                    if (disposed.get()) {
                        return null;
                    }
                }
            } finally {
                if (output != null)
                    output.close();
                input.close();
            }
            // Reached only after the stream is fully read, so a server-reported length of 0 counts
            // as an error even though the file was written.
            if (fileLength == 0) {
                throw new IOException("Empty input file");
            }

        Context existsContext = this.context.get();
        if (existsContext == null) {
            return null;
        }

        return FileProvider.getUriForFile(existsContext,
                existsContext.getPackageName() + ".share", cacheFile);
    }

    /**
     * Both paths are made canonical, so a name such as "../x", or one that resolves outside the
     * folder, fails the prefix test. The separator is appended so that a sibling folder whose name
     * merely begins with this folder's name does not pass.
     */
    private static File resolveInFolder(File folder, String name) throws IOException {
        File target = new File(folder, name);
        String folderPath = folder.getCanonicalPath();
        if (!folderPath.endsWith(File.separator)) {
            folderPath = folderPath + File.separator;
        }
        if (!target.getCanonicalPath().startsWith(folderPath)) {
            throw new IOException("Invalid file name: " + name);
        }
        return target;
    }

    /**
     * Every failure path ends here; the throwable is null when the download yields no uri.
     */
    private void onOpenRemoteDocumentFailure(Throwable throwable) {
        Timber.e(throwable, "onOpenRemoteDocumentFailure():  Exception downloading document");

        if (!disposed.get()) {
            OpenOperationListener cb = callBack.get();

            if(cb != null) {
                cb.onOpenOperationError(throwable);
            }
        }
    }

    private void onOpenRemoteDocumentCompleted() {
        Timber.d("onOpenRemoteDocumentCompleted():  Complete");

        if(!disposed.get()) {
            OpenOperationListener cb = callBack.get();
            if(cb != null) {
                cb.onOpenOperationComplete();
            }
        }
    }

    /**
     * Called on the io thread, so delivery is posted to the main looper, and disposal is checked
     * again when the runnable runs.
     */
    private void onOpenRemoteDocumentPercentageChanged(double percentage) {

        mainHandler.post(() -> {
            if(!disposed.get()) {
                final OpenOperationListener cb = callBack.get();
                if(cb != null) {
                    cb.onOpenOperationProgressPercentage(percentage);
                }
            }
        });
    }

    private void onOpenOperationDownloadStarting() {

        mainHandler.post(() -> {
            if(!disposed.get()) {
                final OpenOperationListener cb = callBack.get();
                if(cb != null)
                    cb.onOpenOperationDownloadStarting();
            }
        });
    }

    /**
     * A null uri comes from a collected context or a disposed download. It is reported as a
     * failure with no throwable, and the report is dropped if the operation is already disposed.
     */
    private void onOpenRemoteDocumentCompleted(boolean success, Uri uri) {

        if (success) {
            openDocument(uri);
        } else {
            onOpenRemoteDocumentFailure(null);
        }
    }

    /**
     * Completion is reported as soon as the chooser starts, without waiting for the chosen app.
     */
    private void openDocument(Uri uri) {

        try {
            Intent shareIntent = new Intent(Intent.ACTION_VIEW);
            shareIntent.setData(uri);
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Context context = this.context.get();
            if(context == null) return;

            List<ResolveInfo> resInfoList = context.getPackageManager()
                    .queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
            // Read is granted to every package that can view the uri, so whichever one
            // is picked in the chooser can open it.
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                context.grantUriPermission(packageName, uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            context.startActivity(Intent.createChooser(shareIntent, "Open File"));
            onOpenRemoteDocumentCompleted();
        } catch (Exception ex) {
            Timber.e(ex, "openDocument():  Exception");
            onOpenRemoteDocumentFailure(ex);
        }
    }

    /**
     * Sets the flag that the download loop and every listener callback check.
     */
    public synchronized void destroy() {
        disposed.set(true);
    }
}
