/*
 * Maps product class names to small crumb icons and renders a grayscale, colour-inverted bitmap of
 * one of them. getInverted looks up the drawable by class name, draws it at its intrinsic size,
 * and then redraws that through a colour-matrix filter into a second bitmap. It returns that new
 * bitmap and keeps no reference to it.
 */
package com.ixtevio.kwiltkit.mediasources;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.ixtevio.kwiltkit.R;

import java.util.HashMap;
import java.util.Map;

public class MediaSourceToIconMapper {
    /**
     * Public and mutable, so entries added at runtime are also seen by getInverted; the
     * productClass passed there must be a key of this map.
     */
    public static Map<String, Integer> msMap = new HashMap<>();
    static {
        msMap.put(MediaSourceProduct.MSP_CLASS_LOCAL, R.drawable.crumb_android);
        msMap.put(MediaSourceProduct.MSP_CLASS_ONE_DRIVE, R.drawable.crumb_onedrive);
        msMap.put(MediaSourceProduct.MSP_CLASS_DROPBOX, R.drawable.crumb_dropbox);
        msMap.put(MediaSourceProduct.MSP_CLASS_DROPBOXV2, R.drawable.crumb_dropbox);
        msMap.put(MediaSourceProduct.MSP_CLASS_FACEBOOK, R.drawable.crumb_facebook);
        msMap.put(MediaSourceProduct.MSP_CLASS_TWITTER, R.drawable.crumb_twitter);
        msMap.put(MediaSourceProduct.MSP_CLASS_GOOGLE_DRIVE, R.drawable.crumb_googledrive);
        msMap.put(MediaSourceProduct.MSP_CLASS_KWILT_STREAMER, R.drawable.crumb_streamers);
        msMap.put(MediaSourceProduct.MSP_CLASS_INSTAGRAM, R.drawable.crumb_instagram);
        msMap.put(MediaSourceProduct.MSP_CLASS_FLICKR, R.drawable.crumb_flickr);
        msMap.put(MediaSourceProduct.MSP_CLASS_GOOGLE_PLUS, R.drawable.crumb_googlephotos);
        msMap.put(MediaSourceProduct.MSP_CLASS_PHOTOBUCKET, R.drawable.crumb_photobucket);
        msMap.put(MediaSourceProduct.MSP_CLASS_TUMBLR, R.drawable.crumb_tumblr);
        msMap.put(MediaSourceProduct.MSP_CLASS_AMAZON_CLOUD_DRIVE, R.drawable.crumb_amazon);
        msMap.put(MediaSourceProduct.MSP_CLASS_PETZI, R.drawable.crumb_petzi);
    }

    public static Bitmap getInverted(Context context, String productClass) {
        final Drawable localDrawable = (context.getResources().getDrawable(msMap.get(productClass)));

        // Draws the drawable at its intrinsic size onto an ARGB bitmap, so the colour filter can
        // then work on its pixels.
        Bitmap originalBitmap = Bitmap.createBitmap(localDrawable.getIntrinsicWidth(), localDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(originalBitmap); 
        localDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight()); 
        localDrawable.draw(canvas);

        Bitmap dest = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(dest); 
        Paint paint = new Paint(); 
        ColorMatrix MATRIX_MULTIPLY_BLACK_AND_INVERT = new ColorMatrix();

        // Saturation 0 turns each pixel grey, and the preConcat below makes this step run before
        // the inversion.
        MATRIX_MULTIPLY_BLACK_AND_INVERT.setSaturation(0);
        ColorMatrix temp = new ColorMatrix();
        // Each colour channel becomes 255 minus its value while alpha is kept. With the grey step
        // first, a white pixel ends up black and a black one white, and transparency is unchanged.
        temp.set(new float[] {-1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0});
        temp.preConcat(MATRIX_MULTIPLY_BLACK_AND_INVERT);
        paint.setColorFilter(new ColorMatrixColorFilter(temp));
        cv.drawBitmap(originalBitmap, 0, 0, paint);
        return dest;
    }

}
