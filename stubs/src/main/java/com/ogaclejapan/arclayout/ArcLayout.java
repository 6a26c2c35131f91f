/*
 * Stand-in for ArcLayout (com.ogaclejapan.arclayout:library), which no registry here serves:
 * lays its children out evenly on a quarter arc around its bottom-right corner.
 */
package com.ogaclejapan.arclayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Layout attributes such as arc origin and radius reach only ViewGroup; the real ArcLayout reads
 * them, while here the arc and its three-quarter radius are fixed.
 */
public class ArcLayout extends ViewGroup {
    public ArcLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int n = getChildCount();
        int cx = r - l;
        int cy = b - t;
        int radius = Math.min(cx, cy) * 3 / 4;
        for (int i = 0; i < n; i++) {
            View child = getChildAt(i);
            double angle = Math.toRadians(180 + 90.0 * (n == 1 ? 0.5 : i / (double) (n - 1)));
            int x = cx + (int) (radius * Math.cos(angle)) - child.getMeasuredWidth() / 2;
            int y = cy + (int) (radius * Math.sin(angle)) - child.getMeasuredHeight() / 2;
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        }
    }
}
