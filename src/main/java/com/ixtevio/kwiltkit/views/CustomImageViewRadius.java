/*
 * Fresco image view that paints a dark grey rounded rectangle over its full bounds before the
 * image is drawn, giving a rounded backdrop wherever the image leaves gaps. The corner radius
 * starts at 6 and is divided by a whole-number density factor when drawing.
 */
package com.ixtevio.kwiltkit.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;

public class CustomImageViewRadius extends SimpleDraweeView {

  private float radius = 6.0f;
  private Context context;

  public CustomImageViewRadius(Context context) {
    super(context);
    this.context = context;
  }

  public CustomImageViewRadius(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
  }

  public CustomImageViewRadius(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.context = context;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Integer division: 480 dpi gives a factor of 3 and a radius of 2, while 120 dpi gives 0,
    // which is raised to 1 and leaves the radius at 6.
    float scaledRadius = radius / Math.max(1, context.getResources().getDisplayMetrics().densityDpi / 160); // Scale the radius by the screen density bucket
    Paint paint = new Paint();
    RectF oval = new RectF(0, 0, getWidth(), getHeight());
    RectF oval2 = new RectF(oval);
    paint.setAntiAlias(true);
    canvas.drawARGB(0, 0, 0, 0);
    paint.setColor(0xFF424242);
    canvas.drawRoundRect(oval2, scaledRadius, scaledRadius, paint);
    super.onDraw(canvas);
  }

}
