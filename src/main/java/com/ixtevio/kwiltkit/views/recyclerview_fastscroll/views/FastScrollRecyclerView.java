/*
 * Overlays a fast-scroll thumb and a section popup on a RecyclerView. handleTouch claims presses
 * in a strip at the right edge, maps the finger's height to an adapter position, scrolls there,
 * and records the touch height and section name. draw then uses these fields to place the thumb
 * under the finger and draw the popup beside it. When no drag is active, the thumb's place comes
 * from the normal scroll offset instead. The dragging flag links touch and drawing: it starts and
 * stops the listener calls and decides how the thumb is placed.
 */
package com.ixtevio.kwiltkit.views.recyclerview_fastscroll.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtevio.kwiltkit.views.recyclerview_fastscroll.interfaces.OnFastScrollStateChangeListener;
import com.ixtevio.kwiltkit.views.recyclerview_fastscroll.utils.Utils;

/**
 * A RecyclerView with a thumb on its right edge: dragging the thumb jumps through the list and
 * shows the section name of the item reached (from a {@link SectionedAdapter}) in a popup.
 */
public class FastScrollRecyclerView extends RecyclerView {

    /** An adapter that names the section of each position, for the popup. */
    public interface SectionedAdapter {
        /**
         * A null or empty name shows no popup.
         */
        String getSectionName(int position);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The thumb's width, its height, the width of the touch strip and the popup diameter are given
     * in dp (6, 48, 24 and 64) and converted to pixels once, at construction.
     */
    private final int thumbWidth;
    private final int thumbHeight;
    private final int touchWidth;
    private final int popupSize;
    private int popupBgColor = Color.BLACK;
    private OnFastScrollStateChangeListener stateChangeListener;
    private boolean dragging;
    /**
     * The last finger height, clamped to the view, which the thumb is centered on while dragging.
     */
    private float touchY;
    private String section;

    public FastScrollRecyclerView(Context context) {
        this(context, null);
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbWidth = Utils.toPixels(getResources(), 6);
        thumbHeight = Utils.toPixels(getResources(), 48);
        touchWidth = Utils.toPixels(getResources(), 24);
        popupSize = Utils.toPixels(getResources(), 64);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(Utils.toPixels(getResources(), 24));
    }

    public void setPopupBgColor(int color) {
        popupBgColor = color;
        invalidate();
    }

    public void setStateChangeListener(OnFastScrollStateChangeListener listener) {
        stateChangeListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Checked before the children see the event, so a press in the strip is taken even when it
        // lands on an item view.
        return handleTouch(e) || super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return handleTouch(e) || super.onTouchEvent(e);
    }

    private boolean handleTouch(MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The press must land within touchWidth of the right edge, and the content must be
                // taller than the view. Otherwise there is nothing to scroll and the list handles
                // the touch normally.
                if (e.getX() < getWidth() - touchWidth || computeVerticalScrollRange() <= computeVerticalScrollExtent()) {
                    return false;
                }
                // onFastScrollStart is called only when a drag begins, not again on a repeated
                // down.
                if (!dragging && stateChangeListener != null) {
                    stateChangeListener.onFastScrollStart();
                }
                dragging = true;
                // fall through: the press already moves the list
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    return false;
                }
                touchY = Math.max(0, Math.min(e.getY(), getHeight()));
                // Math.max(1, …) prevents a division by zero before layout, when the height is
                // still 0.
                scrollToFraction(touchY / Math.max(1, getHeight()));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    return false;
                }
                dragging = false;
                if (stateChangeListener != null) {
                    stateChangeListener.onFastScrollStop();
                }
                invalidate();
                return true;
            // During a drag, other actions, such as a second finger, are consumed so the list does
            // not react to them.
            default:
                return dragging;
        }
    }

    private void scrollToFraction(float fraction) {
        Adapter adapter = getAdapter();
        if (adapter == null || adapter.getItemCount() == 0) {
            return;
        }
        // Example: with 50 items, a fraction of 0.5 gives position 25. A fraction of 1.0 gives 50,
        // which is clamped to the last index, 49.
        int position = Math.min(adapter.getItemCount() - 1, (int) (fraction * adapter.getItemCount()));
        // With a LinearLayoutManager, the item is pinned to the top. scrollToPosition alone would
        // only bring it into view.
        if (getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, 0);
        } else {
            scrollToPosition(position);
        }
        section = adapter instanceof SectionedAdapter ? ((SectionedAdapter) adapter).getSectionName(position) : null;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The scrollable distance. When it is zero or less, the content fits and no thumb is
        // drawn.
        int range = computeVerticalScrollRange() - computeVerticalScrollExtent();
        if (range <= 0) {
            return;
        }
        // While dragging, the thumb is centered on the finger and kept inside the view. Otherwise
        // its place follows the scroll, e.g. a 1000 px view, a 100 px thumb, an offset of 300 and
        // a range of 600 give a top of 900 × 0.5 = 450.
        float top = dragging ? Math.max(0, Math.min(touchY - thumbHeight / 2f, getHeight() - thumbHeight))
                : (getHeight() - thumbHeight) * computeVerticalScrollOffset() / (float) range;
        // The thumb is a half-transparent black.
        paint.setColor(0x80000000);
        canvas.drawRect(getWidth() - thumbWidth, top, getWidth(), top + thumbHeight, paint);
        if (dragging && section != null && !section.isEmpty()) {
            // The popup sits just left of the touch strip, so the finger does not cover it.
            float cx = getWidth() - touchWidth - popupSize / 2f;
            // Stops the circle from being clipped at the top when the thumb is near the top edge.
            float cy = Math.max(popupSize / 2f, top + thumbHeight / 2f);
            paint.setColor(popupBgColor);
            canvas.drawCircle(cx, cy, popupSize / 2f, paint);
            paint.setColor(Color.WHITE);
            // Subtracting half of ascent plus descent moves the baseline so the text is centered
            // vertically on cy.
            canvas.drawText(section, cx, cy - (paint.descent() + paint.ascent()) / 2, paint);
        }
    }
}
