/*
 * Stand-in for Android's media scanner (MediaScannerConnection) under Robolectric, whose own shadow
 * only records the paths: a file that exists gets its row in the media provider (the stand-in
 * registered for "media") and the caller hears its content Uri; a file that is gone loses its row.
 * Every scanned path is kept in SCANNED.
 */
package com.ixtevio.stubs.media;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaScannerConnection.class)
public class MediaScannerShadow {
    /** The paths scanned so far. */
    public static final List<String> SCANNED = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            SCANNED.add(path);
            Uri files = MediaStore.Files.getContentUri("external");
            Uri uri = null;
            if (new File(path).exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, path);
                uri = context.getContentResolver().insert(files, values);
            } else {
                context.getContentResolver().delete(files, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            }
            if (callback != null) {
                callback.onScanCompleted(path, uri);
            }
        }
    }
}
