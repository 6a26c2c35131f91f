/* Stand-in for PhotoDraweeView's tap listener (see PhotoDraweeView). */
package me.relex.photodraweeview;

import android.view.View;

public interface OnPhotoTapListener {
    /** x and y are the tap's place as fractions of the view's width and height. */
    void onPhotoTap(View view, float x, float y);
}
