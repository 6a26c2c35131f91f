/*
 * Positions a sheet child of a CoordinatorLayout between two tops: 0 when expanded and minOffset
 * when collapsed. minOffset is recomputed on each layout from the peek height and the child's
 * height. onLayoutChild places the child for the current state and creates the ViewDragHelper;
 * touch events go to that helper, whose callback clamps moves between the two tops, reports slide
 * fractions and picks a target on release. Animated moves, from a release or from setState, run
 * frame by frame in SettleRunnable and report the final state only when they end.
 */
package com.ixtevio.ui.top_sheet;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import java.lang.ref.WeakReference;

/**
 * CoordinatorLayout behavior for a sheet that slides down from the top edge. Collapsed, only
 * {@code behavior_peekHeight} of its bottom shows (none by default); expanded, its top is at the
 * parent's top. The sheet can be dragged or moved with {@link #setState(int)}.
 */
public class TopSheetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {
    public static final int STATE_DRAGGING = 1;
    public static final int STATE_SETTLING = 2;
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_COLLAPSED = 4;

    /** Told of state changes and of each move of the sheet. */
    public abstract static class TopSheetCallback {
        public abstract void onStateChanged(@NonNull View topSheet, int newState);

        /** slideOffset runs from 0 (collapsed) to 1 (expanded). */
        public abstract void onSlide(@NonNull View topSheet, float slideOffset);
    }

    private int peekHeight;
    private int state = STATE_COLLAPSED;
    /** Top of the sheet when collapsed (0 or less). */
    private int minOffset;
    private ViewDragHelper dragHelper;
    private WeakReference<V> viewRef;
    private TopSheetCallback callback;

    public TopSheetBehavior() {
    }

    public TopSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The peek height is read with the Material bottom-sheet attribute set, so layouts use
        // behavior_peekHeight; without it the value is 0 and the collapsed sheet is fully hidden.
        TypedArray a = context.obtainStyledAttributes(attrs,
                com.google.android.material.R.styleable.BottomSheetBehavior_Layout);
        peekHeight = a.getDimensionPixelSize(
                com.google.android.material.R.styleable.BottomSheetBehavior_Layout_behavior_peekHeight, 0);
        a.recycle();
    }

    @Override
    public boolean onLayoutChild(@NonNull CoordinatorLayout parent, @NonNull V child, int layoutDirection) {
        // The top from before the parent's layout is kept, so a relayout while dragging or
        // settling leaves the sheet where it was.
        int savedTop = child.getTop();
        parent.onLayoutChild(child, layoutDirection);
        // Example: a 600 px sheet with a 100 px peek gives minOffset -500, so 100 px of its bottom
        // show; a peek of 600 px or more gives 0, and the sheet cannot move.
        minOffset = Math.min(0, peekHeight - child.getHeight());
        int top = state == STATE_EXPANDED ? 0
                : (state == STATE_COLLAPSED ? minOffset : savedTop);
        ViewCompat.offsetTopAndBottom(child, top - child.getTop());
        // The helper is created once and reused, while viewRef is refreshed on each layout. Both
        // are set here, so setState reaches the helper only after layout has run.
        if (dragHelper == null) {
            dragHelper = ViewDragHelper.create(parent, dragCallback);
        }
        viewRef = new WeakReference<>(child);
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull CoordinatorLayout parent, @NonNull V child, @NonNull MotionEvent event) {
        return child.isShown() && dragHelper != null && dragHelper.shouldInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(@NonNull CoordinatorLayout parent, @NonNull V child, @NonNull MotionEvent event) {
        if (!child.isShown() || dragHelper == null) return false;
        dragHelper.processTouchEvent(event);
        // Touches are consumed only while the sheet is being dragged.
        return state == STATE_DRAGGING;
    }

    public void setTopSheetCallback(TopSheetCallback callback) {
        this.callback = callback;
    }

    public int getState() {
        return state;
    }

    /** Moves the sheet to STATE_EXPANDED or STATE_COLLAPSED, animated once it is laid out. */
    public void setState(int newState) {
        // Before the first layout there is no child, so the state is only stored, and
        // onLayoutChild places the sheet for it.
        if (newState == state) return;
        V child = viewRef == null ? null : viewRef.get();
        if (child == null) {
            state = newState;
            return;
        }
        int top = newState == STATE_EXPANDED ? 0 : minOffset;
        // When the helper has distance to cover, the state is SETTLING until SettleRunnable
        // finishes; if the sheet is already in place, the new state is set at once.
        if (dragHelper.smoothSlideViewTo(child, child.getLeft(), top)) {
            setStateInternal(STATE_SETTLING);
            ViewCompat.postOnAnimation(child, new SettleRunnable(child, newState));
        } else {
            setStateInternal(newState);
        }
    }

    private void setStateInternal(int newState) {
        // The callback hears only real changes, and only while the view still exists.
        if (state == newState) return;
        state = newState;
        V child = viewRef == null ? null : viewRef.get();
        if (child != null && callback != null) callback.onStateChanged(child, newState);
    }

    private final ViewDragHelper.Callback dragCallback = new ViewDragHelper.Callback() {
        @Override
        public boolean tryCaptureView(@NonNull View child, int pointerId) {
            // No new capture starts during a settle animation, and only the sheet this behavior
            // laid out can be grabbed.
            return state != STATE_SETTLING && viewRef != null && viewRef.get() == child;
        }

        @Override
        public void onViewDragStateChanged(int dragState) {
            if (dragState == ViewDragHelper.STATE_DRAGGING) setStateInternal(STATE_DRAGGING);
        }

        @Override
        public void onViewPositionChanged(@NonNull View changedView, int left, int top, int dx, int dy) {
            // Example: with minOffset -500, top -250 gives 0.5. The report is skipped when
            // minOffset is 0, where the sheet can't move and the division would be by zero.
            if (callback != null && minOffset != 0) {
                callback.onSlide(changedView, (float) (top - minOffset) / -minOffset);
            }
        }

        @Override
        public void onViewReleased(@NonNull View releasedChild, float xvel, float yvel) {
            int target;
            // A downward fling expands and an upward one collapses. With no vertical speed the
            // nearer end wins: top -200 with minOffset -500 is 200 from expanded and 300 from
            // collapsed, so the sheet expands.
            if (yvel > 0) {
                target = STATE_EXPANDED;
            } else if (yvel < 0) {
                target = STATE_COLLAPSED;
            } else {
                int top = releasedChild.getTop();
                target = Math.abs(top) < Math.abs(top - minOffset) ? STATE_EXPANDED : STATE_COLLAPSED;
            }
            int top = target == STATE_EXPANDED ? 0 : minOffset;
            if (dragHelper.settleCapturedViewAt(releasedChild.getLeft(), top)) {
                setStateInternal(STATE_SETTLING);
                ViewCompat.postOnAnimation(releasedChild, new SettleRunnable(releasedChild, target));
            } else {
                setStateInternal(target);
            }
        }

        @Override
        public int clampViewPositionVertical(@NonNull View child, int top, int dy) {
            // Keeps the top between minOffset and 0, so the sheet cannot be dragged past either
            // end.
            return Math.max(minOffset, Math.min(top, 0));
        }

        @Override
        public int clampViewPositionHorizontal(@NonNull View child, int left, int dx) {
            // Horizontal moves are locked to the current left edge.
            return child.getLeft();
        }

        @Override
        public int getViewVerticalDragRange(@NonNull View child) {
            // The drag range is the collapsed-to-expanded distance, which is 0 when the sheet
            // can't move.
            return -minOffset;
        }
    };

    private class SettleRunnable implements Runnable {
        private final View view;
        private final int targetState;

        SettleRunnable(View view, int targetState) {
            this.view = view;
            this.targetState = targetState;
        }

        @Override
        public void run() {
            // Reposts itself on each animation frame until the helper stops settling, then reports
            // the target state.
            if (dragHelper != null && dragHelper.continueSettling(true)) {
                ViewCompat.postOnAnimation(view, this);
            } else {
                setStateInternal(targetState);
            }
        }
    }

    /**
     * The behavior of a direct child of a CoordinatorLayout; one is installed if the layout set
     * none.
     */
    @SuppressWarnings("unchecked")
    public static <V extends View> TopSheetBehavior<V> from(V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Throws for a view that isn't a direct CoordinatorLayout child. A view with no behavior,
        // or with a behavior of another type, gets a new TopSheetBehavior, which starts collapsed.
        if (!(params instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) params;
        if (!(lp.getBehavior() instanceof TopSheetBehavior)) {
            lp.setBehavior(new TopSheetBehavior<V>());
        }
        return (TopSheetBehavior<V>) lp.getBehavior();
    }
}
