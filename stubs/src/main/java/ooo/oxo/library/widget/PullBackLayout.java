/*
 * Stand-in for PullBackLayout (com.github.oxoooo:pull-back-layout), which no registry here serves:
 * a FrameLayout that reports a vertical pull of its content (start, progress 0..1, cancel, complete).
 */
package ooo.oxo.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class PullBackLayout extends FrameLayout {
    /** Told about a pull. */
    public interface Callback {
        void onPullStart();

        void onPull(float progress);

        void onPullCancel();

        void onPullComplete();
    }

    private Callback callback;
    private float downY;
    private boolean pulling;
    private final int touchSlop;

    public PullBackLayout(Context context) {
        this(context, null);
    }

    public PullBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            pulling = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && ev.getY() - downY > touchSlop) {
            return true;
        }
        return false;
    }

    /**
     * Unlike the library, which drags the child view with the finger and slides it back on cancel,
     * this stub only reports the pull; the content never moves.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float dy = Math.max(0f, ev.getY() - downY);
        float progress = getHeight() > 0 ? Math.min(1f, dy / getHeight()) : 0f;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!pulling) {
                    pulling = true;
                    if (callback != null) callback.onPullStart();
                }
                if (callback != null) callback.onPull(progress);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling && callback != null) {
                    if (progress > 0.25f) callback.onPullComplete();
                    else callback.onPullCancel();
                }
                pulling = false;
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }
}
