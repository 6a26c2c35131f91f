/*
 * Stand-in for Android's media provider (authority "media"), which Robolectric lacks: the start and
 * the tests register it over a folder of images and videos. It answers the MediaStore queries the
 * app makes (files, images, videos: all rows, by media type, by _data or by _id), inserts rows for
 * files it is told of, deletes rows, and opens the files for thumbnails. An image's mini thumbnail
 * row points at a copy scaled to fit 512 x 384 in DCIM/.thumbnails, written when it is asked for.
 */
package com.ixtevio.stubs.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rows are kept only in memory, built from a scan of the folder and from insert calls. Unlike
 * Android's provider, a selection is matched only by the media_type, _id/video_id/image_id and
 * _data patterns below, and any other clause in it is ignored.
 */
public class MediaProviderStandIn extends ContentProvider {
    /** One media file. */
    public static final class Row {
        public final long id;
        public final File file;

        Row(long id, File file) {
            this.id = id;
            this.file = file;
        }
    }

    private final List<Row> rows = new ArrayList<>();
    private long nextId = 1;

    /** Indexes every image and video below the folder, oldest path first. */
    public MediaProviderStandIn(File folder) {
        List<File> files = new ArrayList<>();
        collect(folder, files);
        files.sort(Comparator.comparing(File::getPath));
        for (File f : files) {
            rows.add(new Row(nextId++, f));
        }
    }

    private static void collect(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File c : children) {
            if (c.isDirectory()) collect(c, out);
            else if (mediaType(c) != 0) out.add(c);
        }
    }

    public synchronized List<Row> getRows() {
        return new ArrayList<>(rows);
    }

    static String mimeType(File f) {
        String n = f.getName().toLowerCase(Locale.ROOT);
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".mov")) return "video/quicktime";
        return null;
    }

    static int mediaType(File f) {
        String mime = mimeType(f);
        if (mime == null) return 0;
        return mime.startsWith("image") ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                : MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
    }

    /** Date taken from EXIF DateTimeOriginal, else the file's modification time (ms). */
    static long dateTaken(File f) {
        try {
            String d = new ExifInterface(f.getPath()).getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            if (d != null) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
                format.setTimeZone(TimeZone.getDefault());
                return format.parse(d).getTime();
            }
        } catch (java.io.IOException | ParseException | RuntimeException e) {
            // no EXIF date
        }
        return f.lastModified();
    }

    private Object value(Row r, String column) {
        File f = r.file;
        switch (column) {
            case MediaStore.MediaColumns._ID:
            case MediaStore.Video.Thumbnails.VIDEO_ID:
                return r.id;
            case MediaStore.MediaColumns.DATA:
                return f.getAbsolutePath();
            case MediaStore.MediaColumns.DATE_TAKEN:
                return dateTaken(f);
            case MediaStore.MediaColumns.DATE_MODIFIED:
            case MediaStore.MediaColumns.DATE_ADDED:
                return f.lastModified() / 1000;
            case MediaStore.MediaColumns.BUCKET_ID:
                return (long) f.getParentFile().getAbsolutePath().hashCode();
            case MediaStore.MediaColumns.BUCKET_DISPLAY_NAME:
                return f.getParentFile().getName();
            case MediaStore.MediaColumns.DISPLAY_NAME:
                return f.getName();
            // This is always 0 here, while Android's provider reports each image's stored
            // rotation.
            case MediaStore.MediaColumns.ORIENTATION:
                return 0;
            case MediaStore.MediaColumns.MIME_TYPE:
                return mimeType(f);
            case MediaStore.Files.FileColumns.MEDIA_TYPE:
                return mediaType(f);
            case MediaStore.MediaColumns.SIZE:
                return f.length();
            default:
                return null;
        }
    }

    private static final Pattern MEDIA_TYPE = Pattern.compile("media_type\\s*=\\s*(\\d+)");
    private static final Pattern ID = Pattern.compile("(?:^|\\W)(?:_id|video_id|image_id)\\s*=\\s*(\\d+)", Pattern.CASE_INSENSITIVE);

    /** The rows a URI and selection name: by the URI's id, media type, _data=? or _id. */
    private List<Row> select(Uri uri, String selection, String[] args) {
        String path = uri.getPath() == null ? "" : uri.getPath();
        List<Row> out = new ArrayList<>();
        long uriId = -1;
        try {
            uriId = ContentUris.parseId(uri);
        } catch (RuntimeException e) {
            // no id in the URI
        }
        for (Row r : rows) {
            int type = mediaType(r.file);
            if (path.contains("/images/") && type != MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) continue;
            if (path.contains("/video/") && type != MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) continue;
            if (uriId >= 0 && r.id != uriId) continue;
            if (selection != null) {
                Matcher m = MEDIA_TYPE.matcher(selection);
                boolean typed = false;
                boolean match = false;
                while (m.find()) {
                    typed = true;
                    match |= Integer.parseInt(m.group(1)) == type;
                }
                if (typed && !match) continue;
                Matcher id = ID.matcher(selection);
                if (id.find() && Long.parseLong(id.group(1)) != r.id) continue;
                if (selection.contains("_data") && args != null && args.length > 0
                        && !r.file.getAbsolutePath().equals(args[0])) continue;
            }
            out.add(r);
        }
        return out;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        if (uri.getPath() != null && uri.getPath().contains("/thumbnails")) {
            // With no projection, only these two columns come back, while Android's provider
            // returns all thumbnail columns.
            String[] columns = projection != null ? projection : new String[]{MediaStore.MediaColumns._ID, MediaStore.Images.Thumbnails.DATA};
            MatrixCursor thumbnails = new MatrixCursor(columns);
            // Video thumbnail queries always give an empty cursor here, unlike Android's provider,
            // which serves video thumbnails too.
            for (Row r : uri.getPath().contains("/images/") ? select(uri, selection, selectionArgs) : new ArrayList<Row>()) {
                File thumbnail = thumbnail(r);
                if (thumbnail == null) continue;
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    values[i] = columns[i].equals(MediaStore.Images.Thumbnails.DATA) ? thumbnail.getAbsolutePath() : value(r, columns[i]);
                }
                thumbnails.addRow(values);
            }
            return thumbnails;
        }
        // With no projection, only these four columns come back, where Android's provider returns
        // every column.
        String[] columns = projection != null ? projection : new String[]{MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATE_TAKEN};
        List<Row> selected = select(uri, selection, selectionArgs);
        // sortOrder is ignored, and rows always come newest-modified first, while Android's
        // provider applies the caller's sortOrder.
        selected.sort(Comparator.comparingLong((Row r) -> r.file.lastModified()).reversed());
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Row r : selected) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) values[i] = value(r, columns[i]);
            cursor.addRow(values);
        }
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /** The image's mini thumbnail (at most 512 x 384), written when missing or older than the image; null if it can't be read. */
    private static File thumbnail(Row r) {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/.thumbnails/" + r.id + ".jpg");
        if (file.exists() && file.lastModified() >= r.file.lastModified()) return file;
        Bitmap image = BitmapFactory.decodeFile(r.file.getPath());
        if (image == null) return null;
        float scale = Math.min(1f, Math.min(512f / image.getWidth(), 384f / image.getHeight()));
        Bitmap scaled = Bitmap.createScaledBitmap(image, Math.max(1, Math.round(image.getWidth() * scale)),
                Math.max(1, Math.round(image.getHeight() * scale)), true);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return null;
        }
        return file;
    }

    @Override
    public String getType(Uri uri) {
        List<Row> r = select(uri, null, null);
        return r.size() == 1 ? mimeType(r.get(0).file) : null;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String data = values.getAsString(MediaStore.MediaColumns.DATA);
        if (data == null) return null;
        for (Row r : rows) {
            if (r.file.getAbsolutePath().equals(data)) return ContentUris.withAppendedId(uri, r.id);
        }
        Row row = new Row(nextId++, new File(data));
        rows.add(row);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, row.id);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<Row> gone = select(uri, selection, selectionArgs);
        rows.removeAll(gone);
        if (!gone.isEmpty()) getContext().getContentResolver().notifyChange(uri, null);
        return gone.size();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Nothing is changed and 0 is returned, while Android's provider updates the matching
        // rows.
        return 0;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<Row> r = select(uri, null, null);
        if (r.size() != 1) throw new FileNotFoundException(uri.toString());
        // The file is opened read-only whatever mode is asked for, unlike Android's provider,
        // which honours write modes.
        return ParcelFileDescriptor.open(r.get(0).file, ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
