/*
 * Scales and scrolls a content area of base size times scale. setScale clamps the scale between
 * maxScale and the larger of minScale and the view-to-base fit or fill ratio, once the view and
 * base have a width. It then lets subclasses react through onScaleChanged, reclamps the scroll and
 * tells the listeners. scrollTo keeps the scroll inside the scaled content, and scrollBy and
 * flings pass through it too. Drags, flings, pinches and the 400 ms slides report begin, update
 * and end to the listeners. The shared origin field marks which gesture is running, and it is null
 * during slides.
 */
package com.qozix.tileview.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.OverScroller;

import java.util.ArrayList;

/**
 * Stand-in for TileView's ZoomPanLayout (not served): a ViewGroup of content size × scale that pinch-zooms
 * within its scale limits, drags and flings within the content, slides animated and tells its listeners.
 */
public class ZoomPanLayout extends ViewGroup implements GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener {

    public enum MinimumScaleMode { FIT, FILL, NONE }

    public interface ZoomPanListener {
        enum Origination { DRAG, FLING, PINCH }
        void onPanBegin(int x, int y, Origination origin);
        void onPanUpdate(int x, int y, Origination origin);
        void onPanEnd(int x, int y, Origination origin);
        void onZoomBegin(float scale, Origination origin);
        void onZoomUpdate(float scale, Origination origin);
        void onZoomEnd(float scale, Origination origin);
    }

    private final ArrayList<ZoomPanListener> listeners = new ArrayList<>();
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private final OverScroller scroller;
    private ValueAnimator animator;
    private ZoomPanListener.Origination origin;
    private MinimumScaleMode minimumScaleMode = MinimumScaleMode.FIT;
    private int baseWidth, baseHeight;
    private float scale = 1, minScale = 0, maxScale = 1;

    public ZoomPanLayout(Context context) {
        super(context);
        gestureDetector = new GestureDetector(context, this);
        scaleDetector = new ScaleGestureDetector(context, this);
        scroller = new OverScroller(context);
    }

    public void setSize(int width, int height) {
        baseWidth = width;
        baseHeight = height;
        setScale(scale);
        requestLayout();
    }

    public void setScaleLimits(float min, float max) {
        minScale = min;
        maxScale = max;
        setScale(scale);
    }

    public void setMinimumScaleMode(MinimumScaleMode mode) {
        minimumScaleMode = mode;
        setScale(scale);
    }

    public void addZoomPanListener(ZoomPanListener listener) {
        listeners.add(listener);
    }

    public int getBaseWidth() {
        return baseWidth;
    }

    public int getBaseHeight() {
        return baseHeight;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float s) {
        float fitX = (float) getWidth() / baseWidth, fitY = (float) getHeight() / baseHeight;
        float min = minScale;
        if (getWidth() > 0 && baseWidth > 0 && minimumScaleMode != MinimumScaleMode.NONE) {
            min = Math.max(min, minimumScaleMode == MinimumScaleMode.FIT ? Math.min(fitX, fitY) : Math.max(fitX, fitY));
        }
        s = Math.max(min, Math.min(s, maxScale));
        if (s != scale) {
            float previous = scale;
            scale = s;
            onScaleChanged(s, previous);
            scrollTo(getScrollX(), getScrollY());
            requestLayout();
            for (ZoomPanListener l : listeners) l.onZoomUpdate(s, origin);
        }
    }

    protected void onScaleChanged(float scale, float previous) {
    }

    public void scrollToAndCenter(double x, double y) {
        scrollTo((int) (x * scale - getWidth() / 2d), (int) (y * scale - getHeight() / 2d));
    }

    public void slideToAndCenter(double x, double y) {
        slideToAndCenterWithScale(x, y, scale);
    }

    public void slideToAndCenterWithScale(final double x, final double y, final float s) {
        final float s0 = scale;
        final double x0 = (getScrollX() + getWidth() / 2d) / scale, y0 = (getScrollY() + getHeight() / 2d) / scale;
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(0f, 1f).setDuration(400);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                float f = a.getAnimatedFraction();
                setScale(s0 + (s - s0) * f);
                scrollToAndCenter(x0 + (x - x0) * f, y0 + (y - y0) * f);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator a) {
                panBegin(null);
                for (ZoomPanListener l : listeners) l.onZoomBegin(scale, null);
            }

            @Override
            public void onAnimationEnd(Animator a) {
                for (ZoomPanListener l : listeners) l.onZoomEnd(scale, null);
                panEnd();
            }
        });
        animator.start();
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(Math.max(0, Math.min(x, (int) (baseWidth * scale) - getWidth())),
                Math.max(0, Math.min(y, (int) (baseHeight * scale) - getHeight())));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        for (ZoomPanListener listener : listeners) listener.onPanUpdate(l, t, origin);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setScale(scale);
        scrollTo(getScrollX(), getScrollY());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.makeMeasureSpec((int) (baseWidth * scale), MeasureSpec.EXACTLY);
        int h = MeasureSpec.makeMeasureSpec((int) (baseHeight * scale), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).measure(w, h);
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && origin == ZoomPanListener.Origination.DRAG) panEnd();
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            if (scroller.isFinished()) panEnd();
            else postInvalidateOnAnimation();
        }
    }

    private void panBegin(ZoomPanListener.Origination o) {
        origin = o;
        for (ZoomPanListener l : listeners) l.onPanBegin(getScrollX(), getScrollY(), o);
    }

    private void panEnd() {
        for (ZoomPanListener l : listeners) l.onPanEnd(getScrollX(), getScrollY(), origin);
        origin = null;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        if (animator != null) animator.cancel();
        if (!scroller.isFinished()) {
            scroller.forceFinished(true);
            panEnd();
        }
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (scaleDetector.isInProgress()) return false;
        if (origin != ZoomPanListener.Origination.DRAG) panBegin(ZoomPanListener.Origination.DRAG);
        scrollBy((int) distanceX, (int) distanceY);
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        panBegin(ZoomPanListener.Origination.FLING);
        scroller.fling(getScrollX(), getScrollY(), (int) -velocityX, (int) -velocityY,
                0, Math.max(0, (int) (baseWidth * scale) - getWidth()), 0, Math.max(0, (int) (baseHeight * scale) - getHeight()));
        postInvalidateOnAnimation();
        return true;
    }

    /**
     * Taps do nothing here, and no double-tap zoom is wired up, unlike TileView's ZoomPanLayout,
     * which zooms in on a double tap.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        if (origin == ZoomPanListener.Origination.DRAG) panEnd();
        origin = ZoomPanListener.Origination.PINCH;
        for (ZoomPanListener l : listeners) l.onZoomBegin(scale, origin);
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float fx = detector.getFocusX(), fy = detector.getFocusY(), previous = scale;
        double x = (getScrollX() + fx) / previous, y = (getScrollY() + fy) / previous;
        setScale(scale * detector.getScaleFactor());
        scrollTo((int) (x * scale - fx), (int) (y * scale - fy));
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        for (ZoomPanListener l : listeners) l.onZoomEnd(scale, origin);
        origin = null;
    }
}
