/*
 * Extends ViewPager to report each change in scroll position to a single registered listener,
 * along with the new and old offsets.
 */
package com.dordafen.metro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager with custom scroll-change listener.
 */
public class MyPager extends ViewPager {

    /**
     * scrollTo calls this whenever the position changes, so it must be set before the pager first
     * scrolls.
     */
    OnCustomScrollChangeListener scrollListener = null;
    /**
     * Holds the last position passed to scrollTo, which is used to detect a change.
     */
    private int scrollX;
    private int scrollY;

    public interface OnCustomScrollChangeListener {
        public void onCustomScrollChanged(View v, int l, int t, int oldl, int oldt);
    }

    public MyPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Intercept scrollTo to invoke the custom listener
    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
        int oldX = scrollX;
        int oldY = scrollY;
        // Notifies only on an actual move; for example, scrollTo(1080, 0) after (0, 0) reports
        // l=1080 and oldl=0.
        if (oldX != x || oldY != y) {
            scrollX = x;
            scrollY = y;
            invalidate();
            scrollListener.onCustomScrollChanged(this, x, y, oldX, oldY);
            if (!awakenScrollBars()) {
                postInvalidateOnAnimation();
            }
        }
    }

    public void setCustomScrollChangeListener(OnCustomScrollChangeListener listener) {
        scrollListener = listener;
    }

}
