/*
 * Stand-in for CircleProgressBar (com.dinuscxj:circleprogressbar), which no registry here serves:
 * a ProgressBar that draws its progress as an arc with the percentage in the middle.
 */
package com.dinuscxj.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Uses fixed colours and stroke and ignores the layout's attributes, whereas the library reads
 * them for colours, stroke width and drawing style.
 */
public class CircleProgressBar extends ProgressBar {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setIndeterminate(false);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        float stroke = Math.max(4f, getWidth() / 12f);
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(0xFF2E7D32);
        canvas.drawArc(oval, -90, 360f * getProgress() / Math.max(1, getMax()), false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(getHeight() / 4f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(getProgress() * 100 / Math.max(1, getMax()) + "%", getWidth() / 2f,
                getHeight() / 2f + paint.getTextSize() / 3f, paint);
    }
}
