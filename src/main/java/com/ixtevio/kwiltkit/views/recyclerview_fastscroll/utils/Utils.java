package com.ixtevio.kwiltkit.views.recyclerview_fastscroll.utils;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Unit conversion for the fast-scroll views.
 */
public class Utils {

    /** Converts density-independent pixels to whole pixels. */
    public static int toPixels(Resources res, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
    }
}
