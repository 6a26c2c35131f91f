package com.ixtevio.kwiltkit.views;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import id.zelory.compressor.Compressor;
import okhttp3.HttpUrl;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import timber.log.Timber;

/**
 * Saves items so they can be shared or kept: downloads (or copies, for file: URLs) an item into
 * the shared folder or the camera folder, smaller if asked, and returns a Uri other apps can
 * read through the ".share" FileProvider. As an operation, {@link #execute()} saves one image
 * and opens the share chooser for it. The static counters add up the bytes of a batch (callers
 * reset them), so the progress shown covers all of its files.
 */
public class ShareOperation {

    public static long total;
    public static long totalFileSize;
    public static int fileDownloadingPercent;

    // Only these tags are carried over to a saved copy.
    private static final String[] EXIF_TAGS = {ExifInterface.TAG_DATETIME, ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL,
            ExifInterface.TAG_ORIENTATION, ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF, ExifInterface.TAG_GPS_ALTITUDE,
            ExifInterface.TAG_GPS_ALTITUDE_REF, ExifInterface.TAG_EXPOSURE_TIME, ExifInterface.TAG_F_NUMBER,
            ExifInterface.TAG_FOCAL_LENGTH, ExifInterface.TAG_ISO_SPEED_RATINGS};

    private final String url;
    private final ShareCallBack callBack;
    private final Context context;
    private final boolean isVideo;
    private final String mimeType;

    public ShareOperation(String url, ShareCallBack callBack, Context context, boolean isVideo, String mimeType) {
        this.url = url;
        this.callBack = callBack;
        this.context = context;
        this.isVideo = isVideo;
        this.mimeType = mimeType;
    }

    /**
     * Saves the item off the main thread, then opens the share chooser for it; the callback hears
     * whether that worked.
     */
    public void execute() {
        Observable.fromCallable(() -> saveImageFile(context, String.format("kwilt_shared_image%s.jpg", System.currentTimeMillis()),
                url, null, isVideo, mimeType))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(uri -> {
                    Intent send = new Intent(Intent.ACTION_SEND)
                            .setType(mimeType == null || mimeType.isEmpty() ? "image/*" : mimeType)
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(Intent.createChooser(send, null));
                    callBack.shareCallBack(true);
                }, throwable -> {
                    Timber.e(throwable, "execute():  Could not share %s", url);
                    callBack.shareCallBack(false);
                });
    }

    /**
     * The URL in a form HTTP clients accept: file: URLs as they are, web URLs percent-encoded,
     * null when there is none or it does not parse.
     */
    public static String url(String url) {
        if (url == null || url.startsWith("file:")) {
            return url;
        }
        HttpUrl httpUrl = HttpUrl.parse(url);
        return httpUrl == null ? null : httpUrl.toString();
    }

    /** The folder shared copies are saved in (Documents/Kwilt on external storage), created if needed. */
    public static File getFile(Context context) {
        File folder = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOCUMENTS + "/Kwilt");
        folder.mkdirs();
        return folder;
    }

    public static long getFileSize(String path) {
        return new File(path).length();
    }

    public static Uri saveImageFile(Context context, String fileName, String url, ExifInterface exif, boolean isVideo,
                                    String mimeType) throws IOException {
        return saveImageFile(context, fileName, url, exif, isVideo, mimeType, 0, null);
    }

    /**
     * Saves the item in the shared folder. Images are made smaller for size mode 1 (at most
     * 400x400, quality 30) and 2 (1000x1000, quality 60); 0 keeps them as they are.
     */
    public static Uri saveImageFile(Context context, String fileName, String url, ExifInterface exif, boolean isVideo,
                                    String mimeType, int sizeMode, TextView progressView) throws IOException {
        File target = reserve(getFile(context), nameFor(fileName, isVideo, mimeType));
        boolean smaller = !isVideo && (sizeMode == 1 || sizeMode == 2);
        // Compressor empties its destination before it reads the source, so a copy to be made
        // smaller is downloaded elsewhere first.
        File file = download(url, smaller ? new File(context.getCacheDir(), target.getName()) : target, progressView);
        if (!isVideo) {
            if (smaller) {
                File original = file;
                file = new Compressor(context)
                        .setMaxWidth(sizeMode == 1 ? 400 : 1000)
                        .setMaxHeight(sizeMode == 1 ? 400 : 1000)
                        .setQuality(sizeMode == 1 ? 30 : 60)
                        .setDestinationDirectoryPath(target.getParent())
                        .compressToFile(original, target.getName());
                original.delete();
            }
            copyExif(exif, file);
        }
        return shareUri(context, file);
    }

    /** Saves the item in the camera folder (DCIM/Camera) and has the media scanner add it. */
    public static Uri savefileToCamera(Context context, String fileName, String url, ExifInterface exif, boolean isVideo,
                                       String mimeType, TextView progressView) throws IOException {
        File folder = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + "/Camera");
        folder.mkdirs();
        File file = download(url, reserve(folder, nameFor(fileName, isVideo, mimeType)), progressView);
        if (!isVideo) {
            copyExif(exif, file);
        }
        MediaScannerConnection.scanFile(context, new String[]{file.getPath()},
                mimeType == null || mimeType.isEmpty() ? null : new String[]{mimeType}, null);
        return shareUri(context, file);
    }

    /** Saves a document, as it is, in the shared folder. */
    public static Uri saveDocumentFiles(Context context, String fileName, String url, TextView progressView) throws IOException {
        return shareUri(context, download(url, new File(getFile(context), fileName), progressView));
    }

    /** The media store's video Uri for the file, adding the file to the store if it is not there yet. */
    public static Uri getVideoContentUri(Context context, File file) {
        String path = file.getAbsolutePath();
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media._ID}, MediaStore.Video.Media.DATA + "=?", new String[]{path}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
            }
        }
        if (!file.exists()) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, path);
        return context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** Brings the device's security provider up to date (through Play services) before HTTPS downloads. */
    public static void initializeSSLContext(Context context) {
        try {
            ProviderInstaller.installIfNeeded(context.getApplicationContext());
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            Timber.w(e, "initializeSSLContext():  Security provider not updated");
        }
    }

    private static Uri shareUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".share", file);
    }

    // A video keeps the extension of its MIME type instead of the ".jpg" the callers name it with.
    private static String nameFor(String fileName, boolean isVideo, String mimeType) {
        String extension = isVideo && mimeType != null ? MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType.toLowerCase()) : null;
        return extension == null ? fileName : fileName.replaceAll("\\.[^.]*$", "") + "." + extension;
    }

    // The file under the name, or under the name with a number before its extension when that is
    // taken; creating it reserves the name, so saves running at once never share a file.
    private static File reserve(File folder, String name) throws IOException {
        int dot = name.lastIndexOf('.');
        File file = new File(folder, name);
        for (int number = 1; !file.createNewFile(); number++) {
            file = new File(folder, dot < 0 ? name + "_" + number : name.substring(0, dot) + "_" + number + name.substring(dot));
        }
        return file;
    }

    private static void copyExif(ExifInterface exif, File file) throws IOException {
        if (exif == null) {
            return;
        }
        ExifInterface target = new ExifInterface(file.getPath());
        for (String tag : EXIF_TAGS) {
            String value = exif.getAttribute(tag);
            if (value != null) {
                target.setAttribute(tag, value);
            }
        }
        target.saveAttributes();
    }

    // Adds the bytes to the batch counters and shows the batch's percentage in the view, if any.
    private static File download(String url, File file, TextView progressView) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        long length = connection.getContentLengthLong();
        if (length > 0) {
            synchronized (ShareOperation.class) {
                totalFileSize += length;
            }
        }
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                synchronized (ShareOperation.class) {
                    total += count;
                    if (progressView != null && totalFileSize > 0) {
                        int percent = (int) Math.min(100, total * 100 / totalFileSize);
                        if (percent != fileDownloadingPercent) {
                            fileDownloadingPercent = percent;
                            progressView.post(() -> progressView.setText(percent + "%"));
                        }
                    }
                }
            }
        }
        return file;
    }
}
