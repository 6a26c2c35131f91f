/*
 * Changes the bounds a ChangeBounds transition records for views that have a transition name. In
 * zoom-in mode, a tagged view starts from a rectangle widened or heightened by a ratio taken from
 * its tag. In zoom-out mode, the view ends collapsed to its centre point. setMode must be called
 * before values are captured, because both capture methods call equals on the mode and throw if it
 * is null. Below Lollipop, only the inherited capture runs.
 */
package com.ixtevio.kwiltkit.util;

import android.graphics.Rect;
import android.os.Build;
import android.transition.ChangeBounds;
import android.transition.TransitionValues;

public class CustomChangeBounds extends ChangeBounds {
    /**
     * This must match the key the parent ChangeBounds fills in its capture methods; otherwise get
     * returns null and nothing is adjusted.
     */
    private static final String PROPNAME_BOUNDS = "android:changeBounds:bounds";

    public static String CUSTOM_CHANGEBOUNDS_ZOOMIN = "zoom_in";
    public static String CUSTOM_CHANGEBOUNDS_ZOOMOUT = "zoom_out";
    private String mMode;

    @Override
    public void captureStartValues(TransitionValues transitionValues) {
        super.captureStartValues(transitionValues);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
        if(mMode.equals(CUSTOM_CHANGEBOUNDS_ZOOMIN) && transitionValues.view.getTransitionName() != null && transitionValues.view.getTag() != null) {
            // The tag must hold a Float; any other tag type fails the cast, is caught, and leaves
            // the ratio at 1.
            float smallSide = 1;
            try {
                smallSide = (float) transitionValues.view.getTag();
            } catch (Exception e) {
                // Do nothing ... Keep the smallSide as 1
            }
            Rect r = (Rect) transitionValues.values.get(PROPNAME_BOUNDS);
            if (r == null) return;
            // For a ratio of 0.5 and a height of 200, bonus is 50, so top and bottom each move 60
            // and the height becomes 320. For a ratio of 2 and a width of 100, each side moves 60
            // and the width becomes 220. A ratio of exactly 1 still adds 10 on each side.
            if (smallSide < 1) {
                float bonus = (((1-smallSide) * r.height()) / 2 );
                r.bottom += (int) bonus + 10;
                r.top -= (int) bonus + 10;
            } else {
                float bonus = (((smallSide-1) * r.width()) / 2 );
                r.right += (int) bonus + 10;
                r.left -= (int) bonus + 10;
            }
            transitionValues.values.put(PROPNAME_BOUNDS, r);
        }
    }

    @Override
    public void captureEndValues(TransitionValues transitionValues) {
        super.captureEndValues(transitionValues);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
        if(mMode.equals(CUSTOM_CHANGEBOUNDS_ZOOMOUT) && transitionValues.view.getTransitionName() != null) {
            Rect r = (Rect) transitionValues.values.get(PROPNAME_BOUNDS);
            if( r != null ) {
                // Integer halves: top 100 and bottom 301 both become 200, giving a zero-size
                // rectangle at the centre.
                r.top = r.bottom = (r.bottom + r.top) /2;
                r.left = r.right = (r.right + r.left)/2;
                transitionValues.values.put(PROPNAME_BOUNDS, r);
            }
        }
    }

    public void setMode(String mode) {
        mMode = mode;
    }
}
