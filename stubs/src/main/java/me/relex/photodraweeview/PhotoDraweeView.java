/*
 * Stand-in for PhotoDraweeView (me.relex:photodraweeview), which no registry here serves:
 * a Fresco SimpleDraweeView that reports taps and keeps the image size and the maximum zoom scale.
 */
package me.relex.photodraweeview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.facebook.drawee.view.SimpleDraweeView;

public class PhotoDraweeView extends SimpleDraweeView {
    private OnPhotoTapListener photoTapListener;
    private float maximumScale = 3f;
    private int imageWidth;
    private int imageHeight;
    private float downX;
    private float downY;

    public PhotoDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        this.photoTapListener = listener;
    }

    /** Tells the view the size of the image it shows. */
    public void update(int imageWidth, int imageHeight) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        invalidate();
    }

    public float getMaximumScale() {
        return maximumScale;
    }

    public void setMaximumScale(float maximumScale) {
        this.maximumScale = maximumScale;
    }

    /**
     * Only single taps are handled here; the library's view also pans, pinch-zooms and double-tap
     * zooms, which this stub never does, so maximumScale has no effect.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (photoTapListener != null && Math.abs(event.getX() - downX) < slop
                        && Math.abs(event.getY() - downY) < slop) {
                    // The tap's fractions are of the view's size here, while the library divides
                    // by the bounds of the displayed image.
                    photoTapListener.onPhotoTap(this, event.getX() / Math.max(1, getWidth()),
                            event.getY() / Math.max(1, getHeight()));
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
