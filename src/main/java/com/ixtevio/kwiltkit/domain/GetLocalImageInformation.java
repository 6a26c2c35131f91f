/*
 * Builds one ImageInformationResponseData for a local image from three sources, in this order: the
 * MediaStore row whose _ID equals the IndexItem's id, the item's own city, country and
 * coordinates, and EXIF tags read from the file at the item's source URL. If width or height is
 * still zero after that, a bounds-only bitmap decode of the same file supplies them. execute
 * returns an Observable that does all of this when subscribed, emits one response and completes.
 * stringToFloat, parseFraction and getExifTag turn raw EXIF text into numbers, giving null for
 * text that does not parse.
 */
package com.ixtevio.kwiltkit.domain;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.ixtevio.kwiltkit.index.IndexItem;
import com.ixtevio.kwiltkit.kwiltserver.providers.StorageProvider;

import java.io.IOException;
import java.util.Date;

import rx.Emitter;
import rx.Observable;
import rx.functions.Action1;

public class GetLocalImageInformation {
    public Observable<ImageInformationResponseData> execute(final Context context, final IndexItem indexItem) {

        return Observable.create(new Action1<Emitter<ImageInformationResponseData>>() {
            @Override
            public void call(Emitter<ImageInformationResponseData> emitter) {
                // Fields that no step sets keep the object's initial values. The width/height
                // check near the end depends on this when no MediaStore row is found.
                ImageInformationResponseData imageInformationResponseData = new ImageInformationResponseData();

                // Columns are read back by name through getColumnIndex, so their order in this
                // projection does not matter.
                final String[] files = new String[]{

                        MediaStore.MediaColumns.DISPLAY_NAME,
                        MediaStore.Images.ImageColumns.DESCRIPTION,
                        MediaStore.MediaColumns.DATA,
                        MediaStore.MediaColumns.DATE_TAKEN,
                        MediaStore.MediaColumns.SIZE,
                        MediaStore.MediaColumns.HEIGHT,
                        MediaStore.MediaColumns.WIDTH,
                };

                // The Files table of the "external" volume covers all media types, so the id
                // lookup is not limited to images.
                Uri collection = MediaStore.Files.getContentUri("external");

                ContentResolver resolver = context.getContentResolver();

                // The id is formatted straight into the selection with no selection args; an id of
                // 42 gives "_ID = 42".
                final Cursor cursor = resolver.query(collection,
                        files,
                        String.format("_ID = %s", indexItem.getId()),
                        null,
                        null
                );

                try {
                    // Only the first matching row is read. With no row, name, size, dimensions,
                    // storage provider and the IndexItem's city, country and coordinates are all
                    // left unset.
                    if (cursor != null && cursor.moveToNext()) {
                        StorageProvider storageProvider = new StorageProvider();
                        storageProvider.setFriendlyName(Build.DEVICE);
                        imageInformationResponseData.setStorageProvider(storageProvider);
                        imageInformationResponseData.setName(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
                        imageInformationResponseData.setDescription(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DESCRIPTION)));
                        imageInformationResponseData.setFolder(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA)));
                        // DATE_TAKEN holds milliseconds since the epoch. Date.toString renders it
                        // in the default time zone.
                        Date date = new Date(cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.DATE_TAKEN)));
                        imageInformationResponseData.setTimeTaken(date.toString());
                        imageInformationResponseData.setSize(cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)));
                        imageInformationResponseData.setWidth(cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns.WIDTH)));
                        imageInformationResponseData.setHeight(cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns.HEIGHT)));
                        imageInformationResponseData.setCity(indexItem.getCity());
                        imageInformationResponseData.setCountry(indexItem.getCountry());
                        // Coordinates are boxed, so a missing latitude or longitude stays null
                        // instead of becoming 0.
                        imageInformationResponseData.setLatitude(indexItem.getLatitude() != null ? indexItem.getLatitude().floatValue() : null);
                        imageInformationResponseData.setLongitude(indexItem.getLongitude() != null ? indexItem.getLongitude().floatValue() : null);
                    }
                } finally {
                    // Runs even if a column getter throws, so the cursor is closed on every path.
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                try {
                    // ExifInterface takes a filesystem path, so the "file:" prefix is stripped,
                    // turning "file:/sdcard/a.jpg" into "/sdcard/a.jpg". An unreadable file throws
                    // IOException, caught below, and all EXIF fields stay unset.
                    ExifInterface exif = new ExifInterface(indexItem.getSourceUrl().replace("file:", ""));

                    // A missing tag comes back as "N/A", which stringToFloat turns into null. An
                    // exposure of "1/250" becomes 0.004.
                    imageInformationResponseData.setExposure(stringToFloat(getExifTag(exif, ExifInterface.TAG_EXPOSURE_TIME)));
                    imageInformationResponseData.setFocalLength(stringToFloat(getExifTag(exif, ExifInterface.TAG_FOCAL_LENGTH)));

                    // From Android N on, aperture and ISO come from TAG_F_NUMBER and
                    // TAG_ISO_SPEED_RATINGS. Older versions read TAG_APERTURE and TAG_ISO.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        imageInformationResponseData.setAperture(stringToFloat(getExifTag(exif, ExifInterface.TAG_F_NUMBER)));
                        imageInformationResponseData.setIso(stringToFloat(getExifTag(exif, ExifInterface.TAG_ISO_SPEED_RATINGS)));
                    } else {
                        imageInformationResponseData.setAperture(stringToFloat(getExifTag(exif, ExifInterface.TAG_APERTURE)));
                        imageInformationResponseData.setIso(stringToFloat(getExifTag(exif, ExifInterface.TAG_ISO)));
                    }

                    // Make and model are stored as text, so a missing tag is kept as the literal
                    // "N/A" rather than null.
                    imageInformationResponseData.setCameraMake(getExifTag(exif, ExifInterface.TAG_MAKE));
                    imageInformationResponseData.setCameraModel(getExifTag(exif, ExifInterface.TAG_MODEL));

                    // Altitude is a single rational
                    String altitude = exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE);
                    // Integer division drops the fraction, so "1505/10" gives 150. A zero
                    // denominator throws ArithmeticException, which is caught below.
                    if (altitude != null) {
                        String[] splitAltitude = altitude.split("/");
                        imageInformationResponseData.setAltitude(Integer.valueOf(splitAltitude[0]) / Integer.valueOf(splitAltitude[1]));
                    }
                } catch (IOException | ArithmeticException e) {
                    // Fields already set before the failure are kept, and the response is still
                    // emitted.
                    e.printStackTrace();
                }

                // If we can't get the width/height from the media store, try to figure it out manually
                if(imageInformationResponseData.getWidth() == 0 || imageInformationResponseData.getHeight() == 0) {
                    // If the image is an HEIC file, don't try to decode it
                    if (imageInformationResponseData.getName() == null || !imageInformationResponseData.getName().toLowerCase().endsWith(".heic")) {
                        try {
                            BitmapFactory.Options bfo = new BitmapFactory.Options();
                            // With inJustDecodeBounds set, only the header is read for the
                            // dimensions and no pixels are allocated. When decoding fails,
                            // outWidth and outHeight are -1, and the next lines clamp that to 0.
                            bfo.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(indexItem.getSourceUrl().replace("file:", ""), bfo);
                            int width = bfo.outWidth;
                            int height = bfo.outHeight;
                            imageInformationResponseData.setHeight(height > 0 ? height : 0);
                            imageInformationResponseData.setWidth(width > 0 ? width : 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Emitted even when nothing was found, so subscribers always get one response.
                emitter.onNext(imageInformationResponseData);
                emitter.onCompleted();
            }
        }, Emitter.BackpressureMode.BUFFER);
    }

    /**
     * For "28/10" parseFraction returns 2.8. For "N/A" or null both attempts throw inside their
     * try blocks, and the result is null.
     */
    private Float stringToFloat(String input) {
        if (parseFraction(input) != null) {
            return parseFraction(input);
        }
        try {
            return Float.parseFloat(input);
        } catch (Exception e) {
            return null;
        }
    }


    // Check if input is a fraction; If it is return the value of the fraction
    private Float parseFraction(String input) {
        try {
            // Only the first two tokens are used, so "1/2/3" gives 0.5. Float division by zero
            // gives Infinity rather than throwing, so "1/0" yields Infinity.
            if (input.contains("/")) {
                String[] tokens = input.split("/");
                return Float.parseFloat(tokens[0]) / Float.parseFloat(tokens[1]);
            } else {
                return Float.parseFloat(input);
            }
        } catch (Exception e) {
            return null;
        }

    }

    private String getExifTag(ExifInterface exif, String tag) {
        return exif.getAttribute(tag) == null ? "N/A" : exif.getAttribute(tag);
    }
}
