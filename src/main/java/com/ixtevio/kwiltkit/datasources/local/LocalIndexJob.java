/*
 * Builds Realm index records from rows of a MediaStore files cursor, for media source -1.
 * MEDIA_QUERY, MEDIA_PROPERTIES and IMAGE_SORT_ORDER describe such a query, and indexItem reads
 * columns by name. The cursor must therefore contain every projected column except latitude and
 * longitude, which may be absent. getRootCollectionId finds or creates one root collection named
 * after the device model, and indexCollection turns a row's bucket into an IndexCollection under a
 * given parent. indexItem turns a row into an IndexItem, resolving a thumbnail path, orientation
 * and, where coordinates exist, a geocoded place.
 */
package com.ixtevio.kwiltkit.datasources.local;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.cyvenix.heif.HeifImage;
import com.ixtevio.kwiltkit.Helper.ThumbnailManager;
import com.ixtevio.kwiltkit.geocode.GeocodeLocation;
import com.ixtevio.kwiltkit.geocode.LocationCache;
import com.ixtevio.kwiltkit.index.IndexCollection;
import com.ixtevio.kwiltkit.index.IndexItem;
import com.ixtevio.kwiltkit.lifecycle.Lifecycle;

import io.realm.Realm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;

abstract class LocalIndexJob {
    /**
     * Selection that keeps only rows whose media type is image or video.
     */
    static final String MEDIA_QUERY = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
            + " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
    /**
     * Set once in the static block by API level. From Q on it leaves out LATITUDE and LONGITUDE,
     * which indexItem then treats as absent.
     */
    static String[] MEDIA_PROPERTIES;

    static {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MEDIA_PROPERTIES = new String[]{
                    MediaStore.Files.FileColumns._ID,
                    MediaStore.Files.FileColumns.DATE_TAKEN,
                    MediaStore.Files.FileColumns.DATE_MODIFIED,
                    MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns.BUCKET_ID,
                    MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
                    MediaStore.Files.FileColumns.ORIENTATION,
                    MediaStore.Files.FileColumns.MIME_TYPE
            };
        }else {

            MEDIA_PROPERTIES = new String[]{
                    MediaStore.Files.FileColumns._ID,
                    MediaStore.Files.FileColumns.DATE_TAKEN,
                    MediaStore.Files.FileColumns.DATE_MODIFIED,
                    MediaStore.Images.ImageColumns.LATITUDE,
                    MediaStore.Images.ImageColumns.LONGITUDE,
                    MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns.BUCKET_ID,
                    MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
                    MediaStore.Files.FileColumns.ORIENTATION,
                    MediaStore.Files.FileColumns.MIME_TYPE
            };
        }
    }

    /**
     * Newest modification date first.
     */
    static final String IMAGE_SORT_ORDER = MediaStore.Files.FileColumns.DATE_MODIFIED + " " + "desc";


    /**
     * Looks up the collection with mediaSourceId -1 and the name Build.MODEL, creating it with a
     * random id when it is absent. Because copyToRealmOrUpdate writes to Realm, the caller must
     * hold an open write transaction.
     */
    long getRootCollectionId(Realm realm) {
        IndexCollection rootCollection = realm.where(IndexCollection.class).equalTo("mediaSourceId", -1L).equalTo("name", Build.MODEL).findFirst();
        if (rootCollection == null) {
            rootCollection = new IndexCollection();
            rootCollection.setId(new Random().nextLong());
            rootCollection.setName(Build.MODEL);
            rootCollection.setMediaSourceId(-1L);
            realm.copyToRealmOrUpdate(rootCollection);
        }
        return rootCollection.getId();
    }


    /**
     * Uses the bucket id as the collection id, so a null or non-numeric bucket id throws
     * NumberFormatException. Returns an unmanaged object that the caller must store.
     */
    IndexCollection indexCollection(Cursor data, long parentId, Date updatedDate) {
        String collectionId = data.getString(data.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_ID));
        String collectionName = data.getString(data.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME));
        IndexCollection collection = new IndexCollection();
        collection.setId(Long.parseLong(collectionId));
        collection.setName(collectionName);
        collection.setParentCollectionId(parentId);
        collection.setUpdatedTime(updatedDate);
        collection.setMediaSourceId(-1L);
        return collection;
    }

    /**
     * Reads the row, picks a thumbnail by file type, falls back to EXIF for a null orientation,
     * geocodes non-zero coordinates and fills an unmanaged IndexItem. Any exception not caught in
     * the steps below leaves the method without an item.
     */
    IndexItem indexItem(Cursor data, long parentCollectionId, Date updatedDate) {
        int idColumnIndex = data.getColumnIndex(MediaStore.Files.FileColumns._ID);
        int dateTakenColumnIndex = data.getColumnIndex(MediaStore.Files.FileColumns.DATE_TAKEN);
        int dateModifiedColumnIndex = data.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED);
        int latitudeColumnIndex = data.getColumnIndex(MediaStore.Images.ImageColumns.LATITUDE);
        int longitudeColumnIndex = data.getColumnIndex(MediaStore.Images.ImageColumns.LONGITUDE);
        int dataColumnIndex = data.getColumnIndex(MediaStore.Files.FileColumns.DATA);
        int orientationColumnIndex = data.getColumnIndex(MediaStore.Files.FileColumns.ORIENTATION);
        int mimeTypeColumnIndex = data.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);

        // MediaStore _ID, used both for the thumbnail lookups and as the item id.
        Long id = data.getLong(idColumnIndex);
        // A null date becomes 0, which is the start of the epoch; with sortingTime sorted
        // descending such items come last.
        Long dateTaken = data.isNull(dateTakenColumnIndex) ? 0 : data.getLong(dateTakenColumnIndex);
        Long dateModified = data.isNull(dateModifiedColumnIndex) ? 0 : data.getLong(dateModifiedColumnIndex);
        // Starts at 0; the EXIF block further down refines it only when this column is null.
        int orientation = data.isNull(orientationColumnIndex) ? 0 : data.getInt(orientationColumnIndex);
        // From Q on the projection has no LATITUDE and LONGITUDE (index -1): no location here.
        Double latitude = latitudeColumnIndex < 0 || data.isNull(latitudeColumnIndex) ? null : data.getDouble(latitudeColumnIndex);
        Double longitude = longitudeColumnIndex < 0 || data.isNull(longitudeColumnIndex) ? null : data.getDouble(longitudeColumnIndex);
        String path = data.getString(dataColumnIndex);
        // A null MIME type becomes "image", which sends the row to the image thumbnail branch.
        String type = data.isNull(mimeTypeColumnIndex) ? "image" : data.getString(mimeTypeColumnIndex);
        // Every branch below replaces this only when it finds a thumbnail, so the fallback
        // thumbnail is the media file itself.
        String thumbnailPath = path;

        // A random name for a HEIC thumbnail file, so indexing the same item again writes a new
        // file rather than reusing one.
        String uuid = Long.toString(new Random().nextLong());
        String pathTemp = path.toLowerCase();
        // Branch order: a path ending in .heic in any letter case wins whatever the MIME type.
        // Next, any non-empty MIME type not starting with "image", such as "video/mp4", takes the
        // video lookup. Everything else, including an empty MIME type, takes the image lookup.
        if (pathTemp.endsWith(".heic")) {
            // HEIC: write an embedded or downscaled JPEG thumbnail into the thumbnail cache
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                inputStream = new FileInputStream(path);
                HeifImage heifImage = new HeifImage();
                heifImage.setSource(inputStream);
                Bitmap bitmap = null;
                // Prefers the first embedded thumbnail and decodes the full primary image only
                // when there is none.
                if (heifImage.getThumbnailsCount() > 0) {
                    bitmap = heifImage.getThumbnailById(heifImage.getThumbnailsIds()[0]);
                }
                if (bitmap == null) {
                    bitmap = heifImage.getPrimaryImage();
                    if (bitmap != null) {
                        // Divides both sides by one whole factor, the shorter side divided by 500
                        // and at least 1. For example 4032x3024 gives 3024/500 = 6 and a 672x504
                        // bitmap.
                        if (bitmap.getWidth() > 500 || bitmap.getHeight() > 500) {
                            int scale;
                            if (bitmap.getWidth() > bitmap.getHeight()) {
                                scale = Math.max(1, bitmap.getHeight() / 500);
                            } else {
                                scale = Math.max(1, bitmap.getWidth() / 500);
                            }
                            Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / scale, bitmap.getHeight() / scale, false);
                            if (newBitmap != null) {
                                bitmap.recycle();
                                bitmap = newBitmap;
                            }
                        }
                    }
                }
                if (bitmap != null) {
                    // Creates the cache directory if needed before the file is opened for writing.
                    ThumbnailManager.getCacheDirectory(Lifecycle.getInstance().getApplicationContext()).mkdirs();
                    File file = new File(ThumbnailManager.getCacheDirectory(Lifecycle.getInstance().getApplicationContext()),
                            uuid.replace(".heic", "") + ".jpg");
                    outputStream = new FileOutputStream(file);
                    // JPEG at quality 75; thumbnailPath then points at this cache file.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 75, outputStream);
                    thumbnailPath = file.getPath();
                }
            } catch (FileNotFoundException e) {
                // A missing source file or an unopenable output file leaves thumbnailPath as the
                // original path. Any other exception, which can only be unchecked here, leaves
                // indexItem.
                e.printStackTrace();
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (!TextUtils.isEmpty(type) && !type.startsWith("image")) {
            // Makes the system create the thumbnail before its path is queried
            Bitmap videoThumbnailBitmap = MediaStore.Video.Thumbnails.getThumbnail(Lifecycle.getInstance()
                    .getApplicationContext().getContentResolver(), id, MediaStore.Video.Thumbnails.MICRO_KIND, null);
            Cursor videoThumbnailsCursor = null;
            try {
                String[] proj = {MediaStore.Video.Thumbnails.DATA};
                // Takes the DATA column of the first thumbnail row for this video id; with no row,
                // thumbnailPath stays the video file.
                videoThumbnailsCursor = Lifecycle.getInstance().getApplicationContext().getContentResolver().query(
                        MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                        proj,
                        MediaStore.Video.Thumbnails.VIDEO_ID + " = " + id,
                        null, null);
                if (videoThumbnailsCursor.moveToFirst()) {
                    thumbnailPath = videoThumbnailsCursor.getString(videoThumbnailsCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
                }
            } finally {
                if (videoThumbnailsCursor != null) videoThumbnailsCursor.close();
            }

        } else {
            // Makes the system create the thumbnail before its path is queried
            Bitmap imageThumbnailBitmap = MediaStore.Images.Thumbnails.getThumbnail(Lifecycle.getInstance()
                    .getApplicationContext().getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
            // Looks up the MINI_KIND thumbnail row for this image id.
            Cursor imageThumbnailsCursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(Lifecycle.getInstance()
                            .getApplicationContext().getContentResolver(),
                    id, MediaStore.Images.Thumbnails.MINI_KIND, null);
            try {
                if (imageThumbnailsCursor != null && imageThumbnailsCursor.getCount() > 0) {
                    imageThumbnailsCursor.moveToFirst();
                    thumbnailPath = imageThumbnailsCursor.getString(imageThumbnailsCursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
                    // A thumbnail path whose file no longer exists falls back to the original
                    // image path.
                    if (!new File(thumbnailPath).exists()){
                        Log.d(this.getClass().getSimpleName(), "File does not exist");
                        thumbnailPath = path;
                    }
                }
            } finally {
                if (imageThumbnailsCursor != null) {
                    imageThumbnailsCursor.close();
                }
            }
        }


        // Runs only when the orientation column is null. EXIF rotations of 90, 180 and 270 map to
        // those degrees; any other value, such as normal or flipped, keeps 0. A read failure, for
        // example on a video file, is printed and also keeps 0.
        if (data.isNull(orientationColumnIndex)) {
            try {
                ExifInterface exifInterface = new ExifInterface(path);
                int extOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                switch (extOrientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        orientation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        orientation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        orientation = 270;
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        IndexItem item = new IndexItem();
        item.setId(id);
        item.setLatitude(latitude);
        item.setLongitude(longitude);
        item.setOrientation(orientation);
        // Geocodes only when both coordinates are present and not both 0, so (0, 0) counts as no
        // location, while (0, 10) is still geocoded.
        if (latitude != null && longitude != null) {
            if (latitude != 0 || longitude != 0) {
                GeocodeLocation location = LocationCache.getInstance().geocodeCoordinates(latitude, longitude);
                if (location != null) {
                    item.setContinent(location.getContinent());
                    item.setCountry(location.getCountry());
                    item.setCity(location.getCity());
                }
            }
        }

        // Sorting and recent times both come from the date taken; only the modified time uses
        // DATE_MODIFIED.
        item.setSortingTime(new Date(dateTaken));
        item.setRecentTime(new Date(dateTaken));
        item.setModifiedTime(new Date(dateModified));
        item.setCollectionId(parentCollectionId);
        item.setUpdatedTime(updatedDate);
        // Year, month and day come from the recent time in the device's default time zone.
        // Calendar.MONTH is zero-based, so January is stored as 0.
        GregorianCalendar takingDate = new GregorianCalendar();
        takingDate.setTime(item.getRecentTime());
        item.setYear(takingDate.get(Calendar.YEAR));
        item.setMonth(takingDate.get(Calendar.MONTH));
        item.setDay(takingDate.get(Calendar.DAY_OF_MONTH));
        item.setMediaSourceId(-1L);
        // Both URLs use a "file:" prefix in front of the absolute path.
        item.setSourceUrl("file:" + path);
        item.setThumbnailUrl("file:" + thumbnailPath);
        // Text after the last '/'; a path with no '/' gives lastIndexOf -1, so the whole path
        // becomes the title.
        item.setTitle(path.substring(path.lastIndexOf("/") + 1));
        item.setMimeType(type);
        return item;
    }

}
