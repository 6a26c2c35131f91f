/*
 * Shows an image as a square whose height follows its measured width, and carries an arbitrary
 * object that callers can attach and read back.
 */
package com.ixtevio.kwiltkit.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ImageViewWithId extends AppCompatImageView {

    private Object tagId;

    public ImageViewWithId(Context context) {
        super(context);
    }

    public ImageViewWithId(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewWithId(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Object getTagId() {
        return tagId;
    }

    public void setTagId(Object tagId) {
        this.tagId = tagId;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Height is replaced by the measured width, so a view sized by its column width comes out
        // square.
        setMeasuredDimension(getMeasuredWidth(),getMeasuredWidth());
    }
}
