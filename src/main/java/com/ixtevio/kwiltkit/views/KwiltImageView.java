/*
 * An ImageView that adds no behaviour: both constructors and onMeasure pass straight through to
 * ImageView.
 */
package com.ixtevio.kwiltkit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class KwiltImageView extends ImageView {

    public KwiltImageView(Context context) {
        super(context);
    }

    public KwiltImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Measures exactly as ImageView does.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
