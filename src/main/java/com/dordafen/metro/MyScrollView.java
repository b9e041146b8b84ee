/*
 * Extends ScrollView to track whether a finger is down and to forward two callbacks: over-scroll
 * at an edge while the view is being touched, and every scroll change.
 */
package com.dordafen.metro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {

    private OnOverScrolledListener overScrolledListener;
    private int lastOverScrollX;
    private int lastOverScrollY;
    private OnScrollChangedListener scrollChangedListener;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL, and used to ignore over-scroll
     * caused by flings.
     */
    boolean touching;

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchListener();
    }

    void initTouchListener() {
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touching = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        touching = false;
                        break;
                }
                // Returns false so the event still reaches ScrollView's own scrolling.
                return false;
            }
        });
    }

    public OnOverScrolledListener getOnOverScrolledListener() {
        return overScrolledListener;
    }

    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // Reports only while touched and only when an axis was clamped; the values passed on are
        // the last requested deltas, not the clamped position.
        if (touching) {
            if (overScrolledListener != null && (clampedX || clampedY)) {
                overScrolledListener.onOverScrollChanged(this, lastOverScrollX, lastOverScrollY, clampedX, clampedY);
            }
        }
    }

    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (this.scrollChangedListener != null) {
            this.scrollChangedListener.onScrolled(this, l, t, oldl, oldt);
        }
    }

    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Records the requested deltas before the superclass clamps them, so onOverScrolled can
        // report how far the drag pushed.
        lastOverScrollX = deltaX;
        lastOverScrollY = deltaY;
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    public void setOnOverScrolledListener(OnOverScrolledListener listener) {
        this.overScrolledListener = listener;
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        this.scrollChangedListener = listener;
    }

    public interface OnOverScrolledListener {
        /**
         * startX and startY receive the deltas stored by overScrollBy.
         */
        void onOverScrollChanged(ScrollView scrollView, int startX, int startY, boolean clampedX, boolean clampedY);
    }

    public interface OnScrollChangedListener {
        void onScrolled(ScrollView scrollView, int x, int y, int oldX, int oldY);
    }
}
