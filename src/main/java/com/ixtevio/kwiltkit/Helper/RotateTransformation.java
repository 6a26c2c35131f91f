/*
 * Glide bitmap transformation that rotates a decoded image by a fixed angle, with a disk cache key
 * built from the image hash and the angle.
 */
package com.ixtevio.kwiltkit.Helper;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public class RotateTransformation extends BitmapTransformation {

    private float rotationAngle = 0f;
    private final String signature;

    public RotateTransformation(long hashUrl, float rotationAngle) {
        this.rotationAngle = rotationAngle;
        this.signature = "rotate"+Long.toString(hashUrl);
    }

    @Override public void updateDiskCacheKey(MessageDigest messageDigest) {
        try {
            // For hashUrl 42 and angle 90 the key text is "rotate42_90.0", so each angle of one
            // image is cached separately.
            messageDigest.update((signature + "_" + rotationAngle).getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        Matrix matrix = new Matrix();

        matrix.preRotate(rotationAngle);
        // Rotates the whole source and ignores outWidth and outHeight; a 90 degree turn of a
        // 400x300 bitmap yields a 300x400 bitmap.
        return Bitmap.createBitmap(toTransform, 0, 0, toTransform.getWidth(), toTransform.getHeight(), matrix, false);
    }
}
