/*
 * Draws the drawable through its own Matrix. The drawable is scaled to fit the view, multiplied by
 * the zoom, then centered and moved by a pan offset. Pinch and double-tap change the zoom, drags
 * change the pan, and every change goes through apply, which recomputes the matrix and pulls the
 * pan back inside the image's bounds. canScrollHorizontally reports whether the image still has
 * room to move, which lets a parent pager decide whether to take a horizontal drag.
 */
package com.ixtevio.kwiltkit.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view the user can pinch to zoom (from fit-to-view up to a maximum), drag when zoomed
 * and double-tap to zoom in or back out. While zoomed it keeps horizontal drags from its pager.
 */
public class TouchImageView extends AppCompatImageView {

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private final Matrix matrix = new Matrix();
    /**
     * The largest zoom allowed. A maxZoom below 1 still leaves zoom at 1, because setZoom's lower
     * bound is applied last.
     */
    private float maxZoom = 3f;
    /**
     * A zoom of 1 means the whole image fits in the view.
     */
    private float zoom = 1f;
    /**
     * The pan is a pixel offset from the centered position.
     */
    private float panX;
    private float panY;
    /**
     * Cached by apply for canScrollHorizontally, and 0 until apply has run with a drawable and a
     * size.
     */
    private float contentWidth;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Scale factors compound, e.g. a zoom of 2 times a factor of 1.1 gives 2.2, which
                // setZoom then clamps.
                setZoom(zoom * detector.getScaleFactor());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // The scroll distances are the old position minus the new one, so subtracting them
                // moves the image with the finger.
                panX -= dx;
                panY -= dy;
                apply();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Anything above 1.01 counts as zoomed, which allows for float drift. Otherwise
                // the image zooms in to 3, or to maxZoom if that is smaller.
                setZoom(zoom > 1.01f ? 1f : Math.min(3f, maxZoom));
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    /** Zooms to the given factor of the fit-to-view size, kept between 1 and the maximum. */
    public void setZoom(float scale) {
        zoom = Math.max(1f, Math.min(scale, maxZoom));
        apply();
    }

    private void apply() {
        Drawable d = getDrawable();
        // Without a drawable size or a laid-out view there is nothing to fit, so the zoom and pan
        // are kept for a later apply.
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Example: a 1000x500 view and a 2000x2000 image give min(0.5, 0.25) = 0.25 to fit. At
        // zoom 2 that becomes 0.5, and the content is 1000x1000.
        float scale = zoom * Math.min(getWidth() / (float) d.getIntrinsicWidth(), getHeight() / (float) d.getIntrinsicHeight());
        contentWidth = d.getIntrinsicWidth() * scale;
        float contentHeight = d.getIntrinsicHeight() * scale;
        // Continuing the example, the horizontal limit is max(0, (1000-1000)/2) = 0, so panX is
        // forced to 0, while panY may range over ±250.
        panX = clamp(panX, contentWidth, getWidth());
        panY = clamp(panY, contentHeight, getHeight());
        matrix.setScale(scale, scale);
        // (view - content)/2 centers the image, and the pan is added on top of that.
        matrix.postTranslate((getWidth() - contentWidth) / 2 + panX, (getHeight() - contentHeight) / 2 + panY);
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(matrix);
    }

    private static float clamp(float pan, float content, int view) {
        float max = Math.max(0, (content - view) / 2);
        return Math.max(-max, Math.min(pan, max));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (getScaleType() == ScaleType.MATRIX) {
            apply();
        }
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        float max = (contentWidth - getWidth()) / 2;
        if (zoom <= 1f || max <= 0) {
            return false;
        }
        // There is a 1-pixel margin at each edge. With a limit of 250, a scroll in the positive
        // direction is refused once panX reaches -249 or lower.
        return direction > 0 ? panX > -max + 1 : panX < max - 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Every event is consumed, so the detectors see the whole gesture from down to up.
        return true;
    }
}
