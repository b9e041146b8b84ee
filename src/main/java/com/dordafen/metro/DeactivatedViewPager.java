/*
 * Swipes are off by default and whenever paging is disabled. Both touch hooks then return false
 * before the pager sees the event, so only setCurrentItem calls move between pages.
 */
package com.dordafen.metro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

// ViewPager whose swipe paging can be switched off; setCurrentItem still works.
public class DeactivatedViewPager extends ViewPager {
    private boolean pagingEnabled = false;

    public DeactivatedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The short-circuit keeps super from seeing the gesture at all while paging is disabled,
        // so no drag ever starts.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }
}
